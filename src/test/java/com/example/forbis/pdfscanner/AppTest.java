/*
 * Gives every test a known starting point. resetApp clears the static singletons and static fields
 * that would otherwise carry over from one test to the next, then hands out fresh app and
 * preferences handles. The helpers build test data in the same shape the app uses. pagePhoto draws
 * a page picture, and storeDocument writes page files and the gallery JSON that
 * Gallery.getGalleries reads. click and shows drive and inspect views.
 */
package com.example.forbis.pdfscanner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.example.forbis.pdfscanner.billing.BillingManager;
import com.example.forbis.pdfscanner.helpers.PreferenceStore;
import com.example.forbis.pdfscanner.models.Gallery;
import com.example.forbis.pdfscanner.models.GalleryItem;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the tests: a fresh app state for each test, as after a new install, and stored documents
 * with real page files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AndroidApp app;
    protected PreferenceStore preferences;

    @Before
    public void resetApp() {
        app = (AndroidApp) RuntimeEnvironment.getApplication();
        // Static singletons outlive Robolectric's per-test application; a process start clears them.
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        BillingManager.setInstance(null);
        // FileProvider keeps resolved path settings in this static cache; clearing it stops one
        // test from reusing another's.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Reassigned after the reset above, so the app talks to the new BillingManager, not the
        // old one.
        app.adSettings = BillingManager.companion.getInstance();
        // Static fields of the camera and edit screens, restored to their starting values.
        CameraActivity.supportedSizes = new ArrayList<>();
        EditPreviewActivity.edgeDetection = true;
        EditPreviewActivity.fullBitmap = null;
        preferences = PreferenceStore.getInstance();
    }

    protected void acceptPrivacy() {
        preferences.putBoolean("privacy_accepted", true);
    }

    /** JPEG bytes of a dark picture with a light, four-cornered page drawn on it. */
    protected static byte[] pagePhoto(int width, int height, PointF... page) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A dark background and a light fill give the page a strong edge.
        canvas.drawColor(Color.rgb(30, 30, 30));
        Path path = new Path();
        // The first point starts the path, so at least one point is needed; close joins the last
        // point back to it.
        path.moveTo(page[0].x, page[0].y);
        for (int i = 1; i < page.length; i++) {
            path.lineTo(page[i].x, page[i].y);
        }
        path.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 240, 235));
        canvas.drawPath(path, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG quality 95 out of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Stores a document of small page pictures the way the app keeps them, and returns it. */
    protected Gallery storeDocument(String name, int pageCount) throws IOException {
        List<Gallery> galleries = Gallery.getGalleries();
        // Ids follow the stored count, so documents stored in order get 1, 2, 3.
        int id = galleries.size() + 1;
        List<GalleryItem> items = new ArrayList<>();
        for (int page = 1; page <= pageCount; page++) {
            // Each page gets five files holding the same picture, one per GalleryItem path, in
            // constructor order.
            String[] paths = new String[5];
            for (int quality = 0; quality < paths.length; quality++) {
                File file = new File(app.getFilesDir(), "doc" + id + "_page" + page + "_" + quality + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // A 60 by 80 picture with the page inset 5 pixels on every side.
                    out.write(pagePhoto(60, 80, new PointF(5, 5), new PointF(5, 75), new PointF(55, 75), new PointF(55, 5)));
                }
                paths[quality] = file.getPath();
            }
            // Page times count from a fixed base, one minute apart: page 1 is at base plus 60000
            // ms.
            items.add(new GalleryItem(page, "Page " + page, paths[0], paths[1], paths[2], paths[3], paths[4], "",
                    1700000000000L + page * 60000L));
        }
        // The first page's thumbnail path becomes the document's, so pageCount must be at least 1.
        Gallery gallery = new Gallery(id, name, items.get(0).getThumbPath(), "", 1700000000000L, items, items.size());
        galleries.add(gallery);
        // The whole list, with the new document last, is written back under the key the app reads.
        preferences.putJsonArray("galleries", Gallery.toJSONArray(galleries));
        return gallery;
    }

    protected static boolean shows(ImageView view, int drawable) {
        // Two views show the same drawable resource when both share one constant state.
        return view.getDrawable().getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles so that the click's posted work runs before the test checks.
        AppHost.idle();
    }
}
