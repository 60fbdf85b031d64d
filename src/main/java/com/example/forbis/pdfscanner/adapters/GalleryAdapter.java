/*
 * Shows a list of Gallery items in a RecyclerView, each row with a thumbnail, name, creation date
 * and page count, and sends row taps and popup-menu choices back to MainActivity. ListAdapter
 * diffs each submitted list, onCreateViewHolder inflates one binding per row, and onBindViewHolder
 * hands the item at that position to the holder's bind. The activity is reached only through a
 * WeakReference, so every callback fetches it first and does nothing if it has already been
 * collected.
 */
package com.example.forbis.pdfscanner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.MainActivity;
import com.example.forbis.pdfscanner.binding.GalleryItemBinding;
import com.example.forbis.pdfscanner.helpers.AppUtils;
import com.example.forbis.pdfscanner.models.Gallery;

import java.lang.ref.WeakReference;

public final class GalleryAdapter extends ListAdapter<Gallery, GalleryAdapter.GalleryViewHolder> {

    /**
     * Held weakly so the adapter does not keep the activity alive; every get() can return null and
     * is checked before use.
     */
    private final WeakReference<MainActivity> activityRef;

    public GalleryAdapter(MainActivity activity) {
        // Gallery.ITEM_CALLBACK decides which items in a newly submitted list are the same and
        // which have changed, so only those rows are rebound.
        super(Gallery.ITEM_CALLBACK);
        this.activityRef = new WeakReference<>(activity);
    }

    @NonNull
    @Override
    public GalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself; passing parent
        // still lets the layout params be applied.
        GalleryItemBinding binding = GalleryItemBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false
        );

        return new GalleryViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryViewHolder holder, int position) {
        Gallery item = getItem(position);
        holder.bind(item);
    }

    /**
     * An inner class rather than a static one, so bind can reach the adapter's activityRef through
     * GalleryAdapter.this.
     */
    public final class GalleryViewHolder extends RecyclerView.ViewHolder {
        private final GalleryItemBinding binding;
        private final Context context;

        public GalleryViewHolder(@NonNull GalleryItemBinding binding) {
            super(binding.getRoot());

            this.binding = binding;
            // The row's context is kept for Glide, the popup menu and plural resources.
            context = binding.getRoot().getContext();
        }

        /**
         * This runs again whenever a recycled holder gets a new item, so every listener is set
         * again here to capture the current gallery; otherwise a reused row would act on its
         * previous item.
         */
        public final void bind(@NonNull Gallery gallery) {
            GalleryItemBinding binding = this.binding;
            GalleryAdapter adapter = GalleryAdapter.this;

            // Glide shows default_image until the thumbnail loads, and a new load into the same
            // ImageView replaces the earlier request for that view.
            Glide.with(context)
                    .load(gallery.getBitmapThumb())
                    .placeholder(R.drawable.default_image)
                    .into(binding.imageView);
            binding.titleText.setText(gallery.getName());
            binding.dateText.setText(AppUtils.formatDate(gallery.getTimeCreated(), "yy-MM-dd HH:mm"));
            // The count is passed twice: the first chooses the plural form and the second is the
            // format argument; in English a count of 1 picks the "one" form and 3 picks the
            // "other" form.
            binding.pagesCountText.setText(context.getResources().getQuantityString(
                    R.plurals.n_pages,
                    gallery.getItemsCount(),
                    gallery.getItemsCount()
            ));

            binding.moreButton.setOnClickListener(v -> {
                // A new menu is built on each click and anchored to the button that was tapped.
                PopupMenu menu = new PopupMenu(context, binding.moreButton);
                menu.inflate(R.menu.gallery_item);

                // Each case looks up the activity at click time, because it may be gone since
                // bind; if it is, the choice is dropped. Returning true marks the click as handled
                // for every item id, including ones that match no case.
                menu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.save: {
                            MainActivity activity = adapter.activityRef.get();
                            if (activity == null) break;

                            activity.saveGallery(gallery);

                            break;
                        }
                        case R.id.share: {
                            MainActivity activity = adapter.activityRef.get();
                            if (activity == null) break;

                            activity.shareGallery(gallery);

                            break;
                        }
                        case R.id.edit_name: {
                            MainActivity activity = adapter.activityRef.get();
                            if (activity == null) break;

                            activity.renameGallery(gallery);

                            break;
                        }
                        case R.id.delete: {
                            MainActivity activity = adapter.activityRef.get();
                            if (activity == null) break;

                            activity.deleteGallery(gallery);

                            break;
                        }
                    }

                    return true;
                });
                menu.show();
            });
            // Unlike the menu actions, this passes the holder's getAdapterPosition() value, read when clicked,
            // rather than the gallery captured at bind.
            this.binding.getRoot().setOnClickListener(v -> {
                MainActivity activity = adapter.activityRef.get();
                if (activity == null) return;

                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the item's removal
                // is still waiting for layout; the value is passed on as is.
                activity.openGallery(this.getAdapterPosition());
            });
        }
    }
}
