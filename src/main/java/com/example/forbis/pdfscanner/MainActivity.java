/*
 * Lists the stored documents and carries out the row actions that call back into it. The list is
 * always read from and written back to the "galleries" preference as a whole. storeGalleries
 * writes the edited copy, and refreshGalleries hands a fresh read to the adapter; refreshGalleries
 * also runs on every resume, so changes made on other screens appear. Exports go through the
 * activity-scoped GalleryViewModel, which must be filled before the bottom sheet is shown.
 */
package com.example.forbis.pdfscanner;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.adapters.GalleryAdapter;
import com.example.forbis.pdfscanner.helpers.AppUtils;
import com.example.forbis.pdfscanner.helpers.PreferenceStore;
import com.example.forbis.pdfscanner.models.Gallery;
import com.example.forbis.pdfscanner.models.GalleryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The document list. Each row opens its document; its popup saves, shares, renames or deletes it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Its current list is the copy that rename and delete edit.
     */
    private GalleryAdapter adapter;
    private GalleryViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewModel = new ViewModelProvider(this).get(GalleryViewModel.class);

        adapter = new GalleryAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.button_camera).setOnClickListener(v -> scanNewDocument());

        // The banner, the notification alert and the boot interstitial are set up once per
        // creation, not on resume.
        AndroidApp.getInstance().loadBannerAd(findViewById(R.id.banner_ad_container), getWindowManager().getDefaultDisplay());
        // A notification's title and message, passed on by SplashActivity.
        AppUtils.showAlert(getIntent(), this);
        // true counts this start as an app boot, which the boot frequency applies to.
        if (AndroidApp.getInstance().shouldDisplayInterstitial(true)) {
            AndroidApp.getInstance().showInterstitial(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshGalleries();
    }

    private void refreshGalleries() {
        // Reads the galleries again on every call instead of keeping a copy, so the list reflects
        // whatever was stored last.
        adapter.submitList(Gallery.getGalleries());
    }

    /**
     * A gallery_id of -1 tells EditPreviewActivity to create a new document.
     */
    private void scanNewDocument() {
        // Stored in preferences rather than passed as an extra, unlike openGallery.
        PreferenceStore.getInstance().putInt("gallery_id", -1);
        startActivity(new Intent(this, CameraActivity.class));
    }

    private void storeGalleries(List<Gallery> galleries) {
        // Replaces the whole stored list; any gallery absent from the argument is gone afterwards.
        PreferenceStore.getInstance().putJsonArray("galleries", Gallery.toJSONArray(galleries));
        refreshGalleries();
    }

    /**
     * @param position an index into the stored gallery list
     */
    public void openGallery(int position) {
        Intent intent = new Intent(this, GalleryDetailActivity.class);
        // The extra carries the row position, not gallery.getId().
        intent.putExtra("gallery_id", position);
        startActivity(intent);
    }

    public void saveGallery(Gallery gallery) {
        export(gallery, GalleryBottomSheetDialog.SAVE_MODE);
    }

    public void shareGallery(Gallery gallery) {
        export(gallery, GalleryBottomSheetDialog.SHARE_MODE);
    }

    private void export(Gallery gallery, int mode) {
        // The sheet reads the pages from this same ViewModel, so they are set before it is shown.
        viewModel.setItems(gallery.getItems());
        // mode picks whether the sheet saves or shares, and the sheet gets the document's name.
        GalleryBottomSheetDialog.Companion.newInstance(gallery.getName(), mode).show(getSupportFragmentManager(), null);
    }

    public void renameGallery(Gallery gallery) {
        final View view = View.inflate(this, R.layout.edit_name_dialog, null);
        final EditText editName = view.findViewById(R.id.edit_name);
        editName.setText(gallery.getName());
        new AlertDialog.Builder(this)
                .setTitle(R.string.edit_name)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // getCurrentList is read-only, so edits go to a copy.
                    List<Gallery> galleries = new ArrayList<>(adapter.getCurrentList());
                    for (int i = 0; i < galleries.size(); i++) {
                        // The match is by id rather than position. The new name is read when OK is
                        // pressed, and an empty name is stored as it is.
                        if (galleries.get(i).getId() == gallery.getId()) {
                            galleries.set(i, new Gallery(galleries.get(i), editName.getText().toString()));
                        }
                    }
                    storeGalleries(galleries);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void deleteGallery(Gallery gallery) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_document)
                .setMessage(R.string.delete_document_msg)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Page files are deleted before the entry is removed, and only after the user
                    // confirms.
                    for (GalleryItem item : gallery.getItems()) {
                        item.deleteFiles();
                    }
                    List<Gallery> galleries = new ArrayList<>(adapter.getCurrentList());
                    // Removes every stored entry with this id.
                    galleries.removeIf(stored -> stored.getId() == gallery.getId());
                    storeGalleries(galleries);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
