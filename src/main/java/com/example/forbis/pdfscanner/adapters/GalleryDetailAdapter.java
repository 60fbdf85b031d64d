/*
 * Lists the GalleryItem pages of one gallery, each row with an image, name, date and a checkbox,
 * and supports choosing several rows. Outside selection mode, a long press turns the adapter's
 * selectionMode flag on and tells GalleryDetailActivity which item started it. While the flag is
 * on, taps toggle an item's checked state and report it; otherwise taps open the item by its
 * adapter position. The flag is read at bind time for checkbox visibility and at click time for
 * behaviour, so rows already on screen keep their old checkbox visibility until they are rebound.
 */
package com.example.forbis.pdfscanner.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.GalleryDetailActivity;
import com.example.forbis.pdfscanner.binding.ItemGalleryItemBinding;
import com.example.forbis.pdfscanner.models.GalleryItem;

import java.lang.ref.WeakReference;

public final class GalleryDetailAdapter extends ListAdapter<GalleryItem, GalleryDetailAdapter.GalleryItemViewHolder> {
    private final GalleryDetailActivity activity;
    private final WeakReference<GalleryDetailActivity> activityRef;

    /**
     * One flag shared by all rows; setSelectionMode only stores the value and redraws nothing.
     */
    private boolean selectionMode = false;

    public final boolean isSelectionMode() {
        return selectionMode;
    }

    public final void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public GalleryDetailAdapter(GalleryDetailActivity activity) {
        // GalleryItem.ITEM_CALLBACK drives the diffing of submitted lists, so only rows whose
        // items changed are rebound.
        super(GalleryItem.ITEM_CALLBACK);

        this.activity = activity;
        activityRef = new WeakReference<>(activity);
    }

    public final class GalleryItemViewHolder extends RecyclerView.ViewHolder {
        private final ItemGalleryItemBinding binding;

        public GalleryItemViewHolder(@NonNull ItemGalleryItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public final void bind(final GalleryItem item) {
            ItemGalleryItemBinding binding = this.binding;
            GalleryDetailAdapter adapter = GalleryDetailAdapter.this;

            // The image is loaded from the item's file path, with default_image shown until it is
            // ready.
            Glide.with(itemView.getContext())
                    .load(item.getFullPath())
                    .placeholder(R.drawable.default_image)
                    .into(binding.imageView);
            binding.nameText.setText(item.getName());
            binding.dateText.setText(item.getTimeCreatedFormatted());
            // Visibility and checked state are set on every bind because holders are recycled; the
            // checked state comes from the item model, so it survives scrolling.
            binding.checkbox.setVisibility(adapter.isSelectionMode() ? View.VISIBLE : View.GONE);
            binding.checkbox.setChecked(item.getIsChecked());
            this.binding.getRoot().setOnClickListener(v -> {
                // if selection mode enabled
                if(adapter.isSelectionMode()) {
                    // The model is flipped first and the checkbox mirrors it, so the item stays
                    // the source of truth; this happens even when the activity is gone.
                    item.setIsChecked(!item.getIsChecked());
                    binding.checkbox.setChecked(item.getIsChecked());

                    final GalleryDetailActivity activity = adapter.activityRef.get();
                    if(activity == null) return;

                    activity.onItemCheckedChanged(item);
                } else {
                    final GalleryDetailActivity activity = adapter.activityRef.get();
                    if(activity == null) return;

                    activity.openItem(this.getAdapterPosition());
                }
            });
            // Returning true consumes the long press so no click follows it. A long press while
            // already selecting does nothing. The mode is turned on before the activity lookup, so
            // it stays on even if the activity has been collected.
            this.binding.getRoot().setOnLongClickListener(v -> {
                // enabling selection mode
                if(!adapter.isSelectionMode()) {
                    adapter.setSelectionMode(true);
                    final GalleryDetailActivity activity = adapter.activityRef.get();
                    if(activity == null) return true;

                    activity.startSelectionMode(item);
                }

                return true;
            });
        }
    }

    @NonNull
    @Override
    public GalleryItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        ItemGalleryItemBinding binding = ItemGalleryItemBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false
        );

        return new GalleryItemViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryItemViewHolder holder, int position) {
        GalleryItem item = getItem(position);
        holder.bind(item);
    }
}
