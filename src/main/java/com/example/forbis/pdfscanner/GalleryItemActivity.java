/*
 * Shows the items of one gallery as swipeable full-size pages, one image per page. onCreate loads
 * every gallery from storage and picks the gallery and starting page from the static gallery index
 * and selected position held by GalleryDetailActivity, so those must be set before this activity
 * starts. A page-change listener keeps currentPosition on the visible page. The menu uses that
 * position to rename the item, which writes the whole gallery list back under the "galleries"
 * preference key, or to hand the item to the bottom sheet dialog through the view model.
 */
package com.example.forbis.pdfscanner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerAdapter;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.helpers.PreferenceStore;
import com.example.forbis.pdfscanner.models.Gallery;
import com.example.forbis.pdfscanner.models.GalleryItem;

import java.util.Collections;
import java.util.List;

public class GalleryItemActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * The gallery being shown. galleryItems is read from it in onCreate and set back on it after a
     * rename.
     */
    private Gallery gallery;
    /**
     * Index into galleryItems of the page on screen. It starts at the position chosen on the
     * detail screen and then follows onPageSelected.
     */
    private int currentPosition;
    private TextView pageIndicator;
    /**
     * Every gallery loaded from storage. After a rename the whole list is saved back, not just
     * this gallery.
     */
    private List<Gallery> galleries;
    private List<GalleryItem> galleryItems;
    private GalleryViewModel viewModel;

    /**
     * Hands the current gallery item to the bottom sheet dialog.
     *
     * @param type GalleryBottomSheetDialog.SAVE_MODE or SHARE_MODE
     */
    private void exportCurrentItem(int type) {
        // currentPosition only ever takes pager positions, so it stays within galleryItems.
        final GalleryItem item = galleryItems.get(currentPosition);
        // The view model takes a list, so the single item is wrapped. The dialog is titled with
        // the item's name.
        viewModel.setItems(Collections.singletonList(item));
        GalleryBottomSheetDialog.Companion.newInstance(item.getName(), type).show(getSupportFragmentManager(), null);
    }

    /**
     * Initializes the gallery item activity.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_item);
        AndroidApp.getInstance().loadBannerAd(findViewById(R.id.banner_ad_container),
                getWindowManager().getDefaultDisplay());
        if (AndroidApp.getInstance().shouldDisplayInterstitial(false))
            AndroidApp.getInstance().showInterstitial(this);
        // Scoped to this activity's view model store.
        viewModel = new ViewModelProvider(this).get(GalleryViewModel.class);
        galleries = Gallery.getGalleries();
        // The static index must be in range of the freshly loaded list, or get throws.
        gallery = galleries.get(GalleryDetailActivity.companion.getGalleryId());
        galleryItems = gallery.getItems();
        currentPosition = GalleryDetailActivity.companion.getSelectedPosition();
        pageIndicator = findViewById(R.id.pager_current);
        // Shown one-based: position 0 displays 1.
        pageIndicator.setText(String.valueOf(currentPosition + 1));
        ((TextView)findViewById(R.id.pager_all)).setText(String.valueOf(galleryItems.size()));
        ViewPager pager = findViewById(R.id.gallery_slider);
        pager.setPageTransformer(true, new DepthPageTransformer());
        // Updates the number while dragging, using the left-most visible page. Dragging from index
        // 2 toward 3 shows 3 until the scroll passes, then 4.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pageIndicator.setText(String.valueOf(position + 1));
            }
        });
        final ImagePagerAdapter adapter = new ImagePagerAdapter(this);
        pager.setAdapter(adapter);
        // Deferred until after onCreate returns. The false argument jumps to the starting page
        // without a scroll animation.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(currentPosition, false);
                // setCurrentItem reports no selection when the pager is already on that page (for
                // example page 0), so the title is set directly here.
                setTitle(galleryItems.get(currentPosition).getName());
                // Because getItemPosition returns POSITION_NONE, this rebuilds every page view.
                adapter.notifyDataSetChanged();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps currentPosition in step so the menu actions act on the visible item.
                setTitle(galleryItems.get(position).getName());
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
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
            case R.id.edit_name:
                // Inflated without a parent; it is attached to the dialog only through setView.
                final View view = View.inflate(this,R.layout.edit_name_dialog,null);
                final EditText editName = view.findViewById(R.id.edit_name);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.edit_name);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Renames the item in memory, puts the list back on the gallery and the
                        // gallery back at its index, then saves all galleries as JSON under the
                        // "galleries" key.
                        galleryItems.get(currentPosition).setName(editName.getText().toString());
                        gallery.setItems(galleryItems);
                        galleries.set(GalleryDetailActivity.companion.getGalleryId(), gallery);
                        PreferenceStore.getInstance().putJsonArray("galleries", Gallery.toJSONArray(galleries));
                        setTitle(editName.getText().toString());
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                // Prefills the field with the current name.
                editName.setText(galleryItems.get(currentPosition).getName());
                builder.setView(view);
                final Dialog dialog = builder.create();
                // Asks for the soft keyboard when the dialog opens. This is set on the created
                // dialog's window, before show.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
                return true;
            case R.id.share:
                exportCurrentItem(GalleryBottomSheetDialog.SHARE_MODE);
                return true;
            case R.id.save:
                exportCurrentItem(GalleryBottomSheetDialog.SAVE_MODE);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the option menu in the gallery item activity.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_item, menu);
        // Deleting is not offered on this screen.
        menu.findItem(R.id.delete).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A {@link ViewPager.PageTransformer} implementation for depth page transformation.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            final int pageWidth = view.getWidth();
            // Pages fully off-screen to the left are hidden.
            if (position < -1.0f) {
                view.setAlpha(0.0f);
            } else if (position <= 0.0f) {
                view.setAlpha(1.0f);
                view.setTranslationX(0.0f);
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
            } else if (position <= 1.0f) {
                view.setAlpha(1.0f - position);
                // Cancels the default slide so the page on the right stays in place while it fades
                // and grows. At position 1 it is transparent at 0.85 scale.
                view.setTranslationX(pageWidth * -position);
                // The scale goes from 1 at position 0 down to 0.85 at position 1. At 0.5 the scale
                // is 0.925 and alpha is 0.5.
                float scaleFactor = ((1.0f - Math.abs(position)) * (1.0f - 0.85f)) + 0.85f;
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else {
                view.setAlpha(0.0f);
            }
        }
    }

    /**
     * Builds one ImageView per page from galleryItems, fetching the item's bitmap with the
     * "quality_big" argument each time a page is created.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private Context context;

        public ImagePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return galleryItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the view itself, so identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(this.context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(galleryItems.get(position).getBitmap("quality_big"));
            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView)object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed, so notifyDataSetChanged destroys and recreates the
            // current pages instead of keeping them.
            return POSITION_NONE;
        }
    }
}
