package com.example.forbis.pdfscanner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelLazy;
import androidx.recyclerview.widget.GridLayoutManager;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.adapters.GalleryDetailAdapter;
import com.example.forbis.pdfscanner.binding.GalleryDetailBinding;
import com.example.forbis.pdfscanner.helpers.PreferenceStore;
import com.example.forbis.pdfscanner.models.FileItem;
import com.example.forbis.pdfscanner.models.Gallery;
import com.example.forbis.pdfscanner.models.GalleryItem;

import kotlin.Lazy;
import kotlin.jvm.internal.Reflection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the items of one gallery in a two-column grid. galleryId and selectedPosition are static
 * so that GalleryItemActivity can read them through companion after this screen starts it.
 */
public final class GalleryDetailActivity extends AppCompatActivity {
    /**
     * The binding for this activity.
     */
    private GalleryDetailBinding binding;

    /**
     * The view model for galleries.
     */
    private final Lazy viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(GalleryViewModel.class),
            new ViewModelStoreProvider(this), new DefaultViewModelFactory(this));

    /**
     * The galleries in storage.
     */
    private final List<Gallery> galleries = new ArrayList<>();

    /**
     * The adapter used to manage gallery items.
     */
    private GalleryDetailAdapter itemsAdapter;

    /**
     * The index of the current gallery.
     */
    private static int galleryId;

    /**
     * The index of the selected item.
     */
    private static int selectedPosition;

    /**
     * The name of the current gallery.
     */
    private String galleryName = "";

    /**
     * The number of items selected.
     */
    private int selectedCount;

    /**
     * The menu item for selecting all items.
     */
    private MenuItem selectAllItem;

    /**
     * The menu item for sharing selected items.
     */
    private MenuItem shareItem;

    /**
     * The menu item for saving selected items.
     */
    private MenuItem saveItem;

    /**
     * The menu item for deleting selected items.
     */
    private MenuItem deleteItem;

    /**
     * The companion object instance.
     */
    public static final Companion companion = new Companion();

    /**
     * @return the selected position
     */
    public static final int getSelectedPosition() {
        // Set only by openItem. Holds the last opened position, even after this activity is gone.
        return selectedPosition;
    }

    /**
     * @return the gallery ID
     */
    public static final int getGalleryId() {
        // Taken from the "gallery_id" extra in onCreate, default 0. It indexes galleries, so it
        // has to stay below galleries.size().
        return galleryId;
    }

    /**
     * @param id the gallery ID
     */
    public static final void setGalleryId(int id) {
        galleryId = id;
    }

    /**
     * The companion object for {@link GalleryDetailActivity}.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * @return the selected position
         */
        public final int getSelectedPosition() {
            return GalleryDetailActivity.getSelectedPosition();
        }

        /**
         * @return the gallery ID
         */
        public final int getGalleryId() {
            return GalleryDetailActivity.getGalleryId();
        }

        /**
         * @param galleryId the gallery ID
         */
        public final void setGalleryId(int galleryId) {
            GalleryDetailActivity.setGalleryId(galleryId);
        }
    }

    /**
     * Sets the selection state of all the gallery items.
     * @param selected {@code true} to set all the gallery items as selected or {@code false}
     *                               otherwise
     */
    private void setAllSelected(boolean selected) {
        // Items are copied with the new state instead of being changed in place. The adapter then
        // gets a new list.
        final List<GalleryItem> items = new ArrayList<>();
        for (GalleryItem item : itemsAdapter.getCurrentList())
            items.add(new GalleryItem(item, selected));
        // Must match the real number of checked items, because updateMenuState and the select-all
        // toggle compare it with the adapter size.
        selectedCount = selected ? items.size() : 0;
        itemsAdapter.submitList(items);
        updateMenuState();
    }

    /**
     * Prompts the user with a confirmation dialog for gallery item deletion.
     */
    private void showDeleteConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_page_msg);
        builder.setTitle(R.string.delete_pages);
        // Checked items lose their files and are dropped. Unchecked ones are kept as unchecked
        // copies with selectionModeChanged flipped.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            final List<GalleryItem> items = new ArrayList<>();
            for (GalleryItem item : itemsAdapter.getCurrentList()) {
                if (item.getIsChecked())
                    item.deleteFiles();
                else {
                    GalleryItem newItem = new GalleryItem(item, false);
                    newItem.selectionModeChanged = !item.selectionModeChanged;
                    items.add(newItem);
                }
            }

            // Remove the gallery when no items are left
            if (items.isEmpty()) {
                // This is remove(int), so it removes by index. Every later gallery shifts down by
                // one.
                galleries.remove(galleryId);
            } else {
                galleries.get(galleryId).setItems(items);
                itemsAdapter.submitList(items);
                itemsAdapter.setSelectionMode(false);
                updateMenuState();
                hideSelectionBars();
            }
            // Saved in both branches, so storage no longer holds the deleted pages or the emptied
            // gallery.
            PreferenceStore.getInstance().putJsonArray("galleries",
                    Gallery.toJSONArray(galleries));
            // Closes only after saving, because a gallery with no items has nothing left to show.
            if (items.isEmpty())
                finish();
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * @return the view model for galleries
     */
    private GalleryViewModel getViewModel() {
        return (GalleryViewModel)viewModel.getValue();
    }

    /**
     * Invoked when the user taps on the floating action button for sharing all the images as a PDF
     * document. The images are first converted to a PDF document which is then opened with a
     * viewing app.
     *
     * @param view the view that was clicked
     */
    private void sharePdf(View view) {
        // Builds the PDF from every item in the adapter, not only the selected ones.
        final File file = FileItem.getPdfShareFile(this);
        final Uri fileUri = FileProvider.getUriForFile(this, FileItem.getFileProviderName(), file);

        if (FileItem.savePDF(itemsAdapter.getCurrentList(), fileUri)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Without this grant the viewer app cannot read the FileProvider URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileUri, getContentResolver().getType(fileUri));
            startActivity(intent);
        } else
            Toast.makeText(this, "An error has occurred while creating PDF",
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Invoked when the user taps on the floating action button for launching {@link CameraActivity}.
     *
     * @param view the view that was clicked
     */
    private void openCamera(View view) {
        // The target gallery goes through the preference store, not through an intent extra.
        PreferenceStore.getInstance().putInt("gallery_id", galleryId);
        startActivity(new Intent(this, CameraActivity.class));
    }

    /**
     * Hands the selected gallery items to the bottom sheet dialog.
     *
     * @param type GalleryBottomSheetDialog.SAVE_MODE or SHARE_MODE
     */
    private void exportSelected(int type) {
        itemsAdapter.setSelectionMode(false);
        setAllSelected(false);
        hideSelectionBars();

        // Put all selected items in the view model
        final List<GalleryItem> items = new ArrayList<>();
        for (GalleryItem item : itemsAdapter.getCurrentList()) {
            if (item.getIsChecked())
                items.add(item);
        }
        // Items go into the activity-scoped view model before the dialog is created.
        getViewModel().setItems(items);

        // Show the gallery bottom sheet dialog
        GalleryBottomSheetDialog.Companion.newInstance(galleryName, type).show(getSupportFragmentManager(), null);
    }

    /**
     * Resets the floating action buttons when selection mode ends.
     */
    private void hideSelectionBars() {
        binding.pdfButton.show();
        binding.cameraButton.show();
    }

    /**
     * Updates the menu items state according to the selection state.
     */
    private void updateMenuState() {
        // The menu fields stay null until onCreateOptionsMenu runs, so each one is checked before
        // use.
        if (itemsAdapter.isSelectionMode()) {
            setTitle(getString(R.string.n_selected, selectedCount));
            if (shareItem != null)
                shareItem.setVisible(selectedCount > 0);
            if (saveItem != null)
                saveItem.setVisible(selectedCount > 0);
            if (deleteItem != null)
                deleteItem.setVisible(selectedCount > 0);
            if (selectAllItem != null) {
                selectAllItem.setVisible(true);
                // Shows the "remove all" icon only when every item is checked. For example, with 4
                // items and 4 selected.
                selectAllItem.setIcon(selectedCount == itemsAdapter.getCurrentList().size()
                        ? R.drawable.ic_remove_done : R.drawable.ic_done_all);
            }
        } else {
            setTitle(galleryName);
            if (shareItem != null)
                shareItem.setVisible(false);
            if (saveItem != null)
                saveItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
            if (selectAllItem != null)
                selectAllItem.setVisible(false);
        }
    }

    /**
     * Opens the selected item in {@link GalleryItemActivity}.
     *
     * @param position the position of the item to be opened
     */
    public final void openItem(int position) {
        selectedPosition = position;
        startActivity(new Intent(this, GalleryItemActivity.class));
    }

    /**
     * Invoked when the selection state of a gallery item is changed.
     *
     * @param item the changed gallery item
     */
    public final void onItemCheckedChanged(GalleryItem item) {
        // There is no clamp. The count stays right only if this is called once for each real
        // toggle.
        selectedCount += item.getIsChecked() ? 1 : -1;
        updateMenuState();
    }

    /**
     * Enters selection mode with the given item selected.
     *
     * @param item the selected gallery item
     */
    public final void startSelectionMode(GalleryItem item) {
        selectedCount = 1;
        List<GalleryItem> items = new ArrayList<>();
        for (GalleryItem galleryItem : itemsAdapter.getCurrentList()) {
            // The pressed item is matched by id, not by position.
            GalleryItem selectedItem = new GalleryItem(galleryItem, galleryItem.getId() == item.getId());
            // Every copy is marked, not only the pressed one.
            selectedItem.selectionModeChanged = true;
            items.add(selectedItem);
        }
        itemsAdapter.submitList(items);
        updateMenuState();
        binding.pdfButton.hide();
        binding.cameraButton.hide();
    }

    /**
     * Leaves selection mode if it is active, otherwise closes the activity.
     *
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        if (itemsAdapter.isSelectionMode()) {
            itemsAdapter.setSelectionMode(false);
            setAllSelected(false);
            hideSelectionBars();
        } else
            super.onBackPressed();
    }

    /**
     * Initializes the gallery detail activity.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = GalleryDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // A missing extra counts as true, so the interstitial is considered unless the caller
        // passes false.
        if (getIntent().getBooleanExtra("display_interstitial_ad", true)
                && AndroidApp.getInstance().shouldDisplayInterstitial(false))
            AndroidApp.getInstance().showInterstitial(this);
        AndroidApp.getInstance().loadBannerAd(binding.bannerAdContainer, getWindowManager().getDefaultDisplay());
        galleryId = getIntent().getIntExtra("gallery_id", 0);
        itemsAdapter = new GalleryDetailAdapter(this);
        binding.recyclerView.setAdapter(itemsAdapter);
        binding.recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        galleries.addAll(Gallery.getGalleries());
        // Loads the gallery only when the index is in range. With 3 galleries, id 2 loads and id 3
        // leaves the title empty and the grid empty. A negative id still throws.
        if (galleries.size() >= galleryId + 1) {
            galleryName = galleries.get(galleryId).getName();
            setTitle(galleryName);
            itemsAdapter.submitList(galleries.get(galleryId).getItems());
        }
        binding.pdfButton.setOnClickListener(this::sharePdf);
        binding.cameraButton.setOnClickListener(this::openCamera);
    }

    /**
     * Creates the option menu used in the specific gallery.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery_detail, menu);
        if (menu != null) {
            selectAllItem = menu.findItem(R.id.select_all);
            shareItem = menu.findItem(R.id.share);
            saveItem = menu.findItem(R.id.save);
            deleteItem = menu.findItem(R.id.delete);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when a menu item is clicked.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.select_all:
                // Toggles all items: it selects all unless all are already selected. With 5 items
                // and 5 selected, it clears all of them.
                setAllSelected(selectedCount != itemsAdapter.getCurrentList().size());
                return true;
            case R.id.share:
                exportSelected(GalleryBottomSheetDialog.SHARE_MODE);
                return true;
            case R.id.save:
                exportSelected(GalleryBottomSheetDialog.SAVE_MODE);
                return true;
            case R.id.delete:
                showDeleteConfirmation();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
