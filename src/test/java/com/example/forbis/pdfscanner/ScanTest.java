/*
 * Drives a scan from the camera screen through the editor's page detection to a saved document,
 * with PictureCamera handing the app a photo made by pagePhoto. backCamera runs before each test:
 * it registers one back camera mounted at 90 degrees with fixed size and flash lists, sets the
 * picture to PAGE and stores resolution index 1. capture clicks a camera button and then the
 * shutter, taking each new screen from AppHost.next, and save and detailOpenedBy then follow the
 * saving step. Expected corners come from onPreview, and the checks read static state in
 * CustomView, EditPreviewActivity and CameraActivity.
 */
package com.example.forbis.pdfscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.models.CustomView;
import com.example.forbis.pdfscanner.models.Gallery;
import com.example.forbis.pdfscanner.models.GalleryItem;

import org.junit.Before;
import org.junit.Test;
import org.opencv.core.Point;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@Config(shadows = ScanTest.PictureCamera.class)
public class ScanTest extends AppTest {

    /** The host's camera: takes the picture that the test holds in front of it. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Shared by all tests and read at each takePicture call; backCamera resets it before every
         * test, and a test may replace it before the capture it affects, as the first and third
         * tests do.
         */
        static byte[] picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter callback is optional, so null is skipped; the raw callback is never
            // called.
            if (shutter != null) {
                shutter.onShutter();
            }
            // The JPEG callback gets this same array object, which is why the first test can check
            // the editor's bytes with assertSame; a null jpeg callback would throw here.
            jpeg.onPictureTaken(picture, null);
        }
    }

    /** A page on a 1280x960 sensor picture; the back camera is mounted at 90 degrees. */
    private static final PointF[] PAGE = {new PointF(240, 160), new PointF(1080, 208), new PointF(1040, 800), new PointF(200, 760)};

    @Before
    public void backCamera() {
        // Robolectric's package manager reports the camera feature only once it is set here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // This 90-degree mounting is why the 1280x960 landscape picture becomes a portrait preview
        // and why onPreview swaps the axes.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // These lists are what the camera screen offers later: three picture sizes and four flash
        // modes. Index 1 of the size list is 1280x960, so the camera_resolution of 1 stored below
        // gives the width 1280 that the first test checks.
        parameters.set("picture-size-values", "1600x1200,1280x960,640x480");
        parameters.set("flash-mode-values", "auto,on,off,torch");
        camera.setParameters(parameters);
        camera.release();
        // Every test starts from the 1280x960 PAGE photo; a test needing another picture sets it
        // after this.
        PictureCamera.picture = pagePhoto(1280, 960, PAGE);
        preferences.putInt("camera_resolution", 1);
    }

    /** Opens the camera from a screen's camera button and takes the picture. */
    private static EditPreviewActivity capture(Activity from) {
        // Works from any screen with a camera button, the document list or a document's own
        // screen.
        click(from, R.id.button_camera);
        Activity camera = AppHost.next(from);
        click(camera, R.id.camera_btn);
        // The cast fails with ClassCastException if the shutter does not lead to the editor.
        return (EditPreviewActivity) AppHost.next(camera);
    }

    private static Camera.Parameters cameraParameters(Activity camera) {
        // The field is read by reflection under the name cameraPreview, so renaming it breaks this
        // helper; the parameters come from the open camera, so asserts see what the app applied
        // rather than the stored preference.
        CameraPreview preview = ReflectionHelpers.getField(camera, "cameraPreview");
        return preview.camera.getParameters();
    }

    @Test
    public void theCameraScreensControlsStoreTheirSettingsAndAPictureOpensTheEditor() {
        acceptPrivacy();
        Activity list = AppHost.startFromLauncher();
        click(list, R.id.button_camera);
        // From the list the stored gallery_id is -1 and a saved scan becomes a new document; from
        // a document's screen it is that document's id, 0 in the last test.
        assertEquals(-1, preferences.getInt("gallery_id"));
        CameraActivity camera = (CameraActivity) AppHost.next(list);

        // Labels follow the supported list's order; for example 1600*1200 = 1,920,000 pixels shows
        // as 2M and 640*480 = 307,200 as 300K.
        assertArrayEquals(new String[]{"2M (1600x1200)", "1M (1280x960)", "300K (640x480)"},
                Arrays.stream(camera.buildResolutionNames()).map(CharSequence::toString).toArray());
        assertEquals(1280, cameraParameters(camera).getPictureSize().width);
        click(camera, R.id.size_btn);
        ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choosing row 0 both stores index 0 and applies 1600x1200 to the open camera at once.
        sizes.performItemClick(sizes, 0, 0);
        assertEquals(0, preferences.getInt("camera_resolution"));
        assertEquals(1600, cameraParameters(camera).getPictureSize().width);

        ImageButton flash = camera.findViewById(R.id.flash_btn);
        assertTrue(shows(flash, R.drawable.ic_flash_auto));
        // Each tap moves to the next of four states and wraps: stored index 1 is on, 2 off, 3
        // torch with the light-mode icon, and the fourth tap stores (3 + 1) % 4 = 0, which is auto
        // again.
        int[] icons = {R.drawable.ic_flash_on, R.drawable.ic_flash_off, R.drawable.ic_light_mode, R.drawable.ic_flash_auto};
        String[] modes = {"on", "off", "torch", "auto"};
        for (int i = 0; i < icons.length; i++) {
            flash.performClick();
            assertTrue(shows(flash, icons[i]));
            assertEquals((i + 1) % 4, preferences.getInt("current_flash"));
            assertEquals(modes[i], cameraParameters(camera).getFlashMode());
        }

        click(camera, R.id.sound_btn);
        assertFalse(preferences.getBoolean("camera_sound_on", true));
        assertTrue(shows(camera.findViewById(R.id.sound_btn), R.drawable.ic_notifications_off));
        // One tap stores false and shows the landscape icon; a second tap brings the portrait icon
        // back.
        click(camera, R.id.direction_btn);
        assertFalse(preferences.getBoolean("camera_orientation", true));
        assertTrue(shows(camera.findViewById(R.id.direction_btn), R.drawable.ic_landscape));
        click(camera, R.id.direction_btn);
        assertTrue(shows(camera.findViewById(R.id.direction_btn), R.drawable.ic_portrait));

        // A 1600x1200 picture to match the size chosen above, with the page centred by 300-pixel
        // side margins and 200-pixel top and bottom margins; it is set just before the shutter
        // because takePicture reads the field at that moment.
        PictureCamera.picture = pagePhoto(1600, 1200, new PointF(300, 200), new PointF(1300, 200), new PointF(1300, 1000), new PointF(300, 1000));
        click(camera, R.id.camera_btn);

        assertSame(PictureCamera.picture, EditPreviewActivity.originalImageBytes);
        // Turned upright: the landscape sensor picture shows as a portrait preview.
        assertTrue(EditPreviewActivity.previewBitmap.getHeight() > EditPreviewActivity.previewBitmap.getWidth());
        // Taking a picture closes the camera screen as it opens the editor.
        assertTrue(camera.isFinishing());
        assertEquals(EditPreviewActivity.class, AppHost.next(camera).getClass());
    }

    /** Where a point of the sensor picture lands on the editor's upright preview. */
    private static Point onPreview(PointF sensor) {
        // CustomView.bitmap is the current preview, so this must be called after capture and after
        // any turn.
        Bitmap preview = CustomView.bitmap;
        // A clockwise quarter turn sends sensor (x, y) to upright (960 - y, x) on a 960x1280
        // frame, and both axes are then scaled to the preview: PAGE[0] (240, 160) becomes (800,
        // 240), or (400, 120) on a 480x640 preview. The constants fit only 1280x960 pictures.
        return new Point((960 - sensor.y) * preview.getWidth() / 960, sensor.x * preview.getHeight() / 1280);
    }

    private static void assertNear(Point expected, Point actual) {
        // Allows 6 pixels on each axis, since found corners need not fall exactly on the drawn
        // ones; the failure message prints both points.
        assertTrue(expected + " != " + actual, Math.abs(expected.x - actual.x) <= 6 && Math.abs(expected.y - actual.y) <= 6);
    }

    private static void assertPageCornersFound(PointF[] page) {
        // Top left, bottom left, bottom right, top right.
        List<Point> corners = CustomView.points;
        // Exactly four corners are required; any other count fails before a point is compared.
        assertEquals(4, corners.size());
        // Page arrays run from the sensor's top left, while the preview list starts at upright top
        // left, so the last sensor corner comes first: PAGE[3] (200, 760) maps to upright (200,
        // 200).
        assertNear(onPreview(page[3]), corners.get(0));
        assertNear(onPreview(page[2]), corners.get(1));
        assertNear(onPreview(page[1]), corners.get(2));
        assertNear(onPreview(page[0]), corners.get(3));
    }

    private static void touch(View view, int action, double x, double y) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are in the view's own pixels, not the bitmap's; callers subtract
        // CustomView.canvasShift to compare with corner points.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (float) x, (float) y, 0));
    }

    @Test
    public void theEditorFindsThePageCornersWhichCanBeMovedRotatedAndSwitchedOff() {
        acceptPrivacy();
        EditPreviewActivity edit = capture(AppHost.startFromLauncher());
        // Detection has already run when the editor opens on the default PAGE photo.
        assertPageCornersFound(PAGE);

        ImageButton edges = edit.findViewById(R.id.toggle_edges);
        // With edges off the corners become the bitmap's own four corners, in the same top left,
        // bottom left, bottom right, top right order, and the button shows the crop icon.
        edges.performClick();
        Bitmap preview = CustomView.bitmap;
        assertEquals(Arrays.asList(new Point(0, 0), new Point(0, preview.getHeight()),
                new Point(preview.getWidth(), preview.getHeight()), new Point(preview.getWidth(), 0)), CustomView.points);
        assertTrue(shows(edges, R.drawable.ic_crop));

        View canvas = edit.findViewById(R.id.custom_view);
        // Converts 9 dp to pixels with xdpi / 160, for example 9 at 160 dpi or 18 at 320 dpi;
        // pressing at (handle, handle) grabs the top-left corner, which sits at bitmap (0, 0).
        int handle = Math.round(9 * edit.getResources().getDisplayMetrics().xdpi / 160);
        touch(canvas, MotionEvent.ACTION_DOWN, handle, handle);
        touch(canvas, MotionEvent.ACTION_MOVE, 40, 50);
        touch(canvas, MotionEvent.ACTION_UP, 40, 50);
        // The picture is drawn CustomView.canvasShift in from the view's edge, and the handle under the finger.
        assertEquals(new Point(40 - CustomView.canvasShift, 50 - CustomView.canvasShift), CustomView.points.get(0));
        // Moving a corner turns edge detection back on.
        assertTrue(EditPreviewActivity.edgeDetection);
        assertTrue(shows(edges, R.drawable.ic_crop_free));

        // A left turn makes the portrait preview landscape and a right turn restores it;
        // afterwards the corners are those of detection again, not the one moved by hand.
        click(edit, R.id.rotate_left);
        assertTrue(CustomView.bitmap.getWidth() > CustomView.bitmap.getHeight());
        click(edit, R.id.rotate_right);
        assertTrue(CustomView.bitmap.getHeight() > CustomView.bitmap.getWidth());
        assertPageCornersFound(PAGE);
    }

    @Test
    public void aLargerRoundShapeBesideThePageLeavesThePageCornersFound() {
        // The page lies in the right half, x 640 to 1200, which leaves the left side for the oval.
        PointF[] page = {new PointF(640, 80), new PointF(1200, 100), new PointF(1180, 520), new PointF(660, 500)};
        byte[] pageOnly = pagePhoto(1280, 960, page);
        Bitmap photo = BitmapFactory.decodeByteArray(pageOnly, 0, pageOnly.length).copy(Bitmap.Config.ARGB_8888, true);
        Paint light = new Paint();
        light.setColor(Color.rgb(240, 240, 235));
        // The light oval is 560 by 880 pixels, larger than the page's roughly 560 by 430, so the
        // corners must still come from the page and not from the biggest light shape.
        new Canvas(photo).drawOval(new RectF(40, 40, 600, 920), light);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Re-encoded as JPEG at quality 95, since takePicture passes these bytes to the app's JPEG
        // callback.
        photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        PictureCamera.picture = jpeg.toByteArray();
        acceptPrivacy();

        capture(AppHost.startFromLauncher());

        assertPageCornersFound(page);
    }

    private static Activity save(EditPreviewActivity edit) {
        click(edit, R.id.save_file);
        // The mask is checked right after the click, before the naming dialog or the detail screen
        // appears; callers wait for those themselves.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.navigation_mask).getVisibility());
        return edit;
    }

    private static Activity detailOpenedBy(Activity edit) {
        // Saving finishes later, so this idles until the editor has started another activity; peek
        // leaves that intent queued for AppHost.next to take.
        AppHost.idleUntil(() -> shadowOf(edit).peekNextStartedActivity() != null);
        Intent detail = shadowOf(edit).peekNextStartedActivity();
        assertEquals(GalleryDetailActivity.class.getName(), detail.getComponent().getClassName());
        return AppHost.next(edit);
    }

    @Test
    public void savingANewScanCropsThePageAndStoresItAsANamedDocument() {
        acceptPrivacy();
        Activity edit = save(capture(AppHost.startFromLauncher()));

        // The latest dialog must be the one holding edit_name, not just any dialog.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edit_name) != null);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = nameDialog.findViewById(R.id.edit_name);
        // With no document stored, the proposed name is Document 1.
        assertEquals("Document 1", name.getText().toString());
        name.setText("Invoice");
        // Confirming stores the typed name, and the detail screen opened afterwards carries it as
        // its title.
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity detail = detailOpenedBy(edit);

        assertEquals("Invoice", detail.getTitle().toString());
        List<Gallery> galleries = Gallery.getGalleries();
        assertEquals(1, galleries.size());
        GalleryItem page = galleries.get(0).getItems().get(0);
        assertEquals("Page 1", page.getName());
        // All five renditions of the page must be written, and all of them under
        // filesDir/PdfScanner.
        for (String path : Arrays.asList(page.getFullPath(), page.getThumbPath(), page.getBigThumbPath(), page.getBigPath(), page.getPdfPath())) {
            assertTrue(path, new File(path).exists());
            assertTrue(path, path.startsWith(new File(app.getFilesDir(), "PdfScanner").getPath()));
        }

        // The page, turned upright, is about 600 by 840 pixels: the crop holds the page alone.
        Bitmap full = BitmapFactory.decodeFile(page.getFullPath());
        // PAGE spans about 840 sensor pixels across (240 to 1080) and 600 down (160 to 760); the
        // quarter turn swaps these to 600 wide by 840 tall, checked to within 40 pixels either
        // way.
        assertTrue(full.getWidth() + "x" + full.getHeight(), Math.abs(full.getWidth() - 600) < 40 && Math.abs(full.getHeight() - 840) < 40);
        // The centre and points at 5% and 95% from each side must read red above 200, so no dark
        // background stayed inside the crop.
        for (float[] at : new float[][]{{0.5f, 0.5f}, {0.05f, 0.05f}, {0.95f, 0.05f}, {0.05f, 0.95f}, {0.95f, 0.95f}}) {
            int pixel = full.getPixel((int) (at[0] * full.getWidth()), (int) (at[1] * full.getHeight()));
            assertTrue(Color.red(pixel) > 200);
        }
    }

    @Test
    public void withEdgeDetectionOffTheWholePhotoIsSavedAsTurned() {
        acceptPrivacy();
        EditPreviewActivity edit = capture(AppHost.startFromLauncher());
        // Turning left before switching edges off: the saved image keeps that turn, so it comes
        // back in the sensor's 1280x960 landscape shape rather than the 960x1280 upright preview.
        click(edit, R.id.rotate_left);
        click(edit, R.id.toggle_edges);
        save(edit);
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edit_name) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        detailOpenedBy(edit);

        List<Gallery> galleries = Gallery.getGalleries();
        assertEquals(1, galleries.size());
        assertEquals(1, galleries.get(0).getItems().size());
        // The whole 1280x960 sensor picture as the editor showed it, with the dark background at each corner.
        Bitmap full = BitmapFactory.decodeFile(galleries.get(0).getItems().get(0).getFullPath());
        assertEquals(1280, full.getWidth());
        assertEquals(960, full.getHeight());
        for (int[] at : new int[][]{{5, 5}, {1274, 5}, {5, 954}, {1274, 954}}) {
            assertTrue(Color.red(full.getPixel(at[0], at[1])) < 60);
        }
        // The centre (640, 480) lies inside PAGE's 240..1080 by 160..760, so it must be
        // page-coloured.
        assertTrue(Color.red(full.getPixel(640, 480)) > 200);
    }

    @Test
    public void aPageThatCannotBeWrittenIsReportedAndNoDocumentIsStored() {
        acceptPrivacy();
        EditPreviewActivity edit = capture(AppHost.startFromLauncher());
        // Builds the name the test expects the app to give the page, from
        // CameraActivity.lastCaptureTime in the pattern yyyyMMdd_HHmmss and the default time zone.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(CameraActivity.lastCaptureTime));
        // A directory at that path keeps the image file from being written; mkdirs also creates
        // PdfScanner/images and returns false, failing the test, if the path already exists.
        assertTrue(new File(app.getFilesDir(), "PdfScanner/images/" + name + ".jpg").mkdirs());
        save(edit);
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edit_name) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Even after the name is confirmed, the failure comes as this toast, the editor closes and
        // no document is kept.
        AppHost.idleUntil(() -> "Saving the page failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(edit.isFinishing());
        assertTrue(Gallery.getGalleries().isEmpty());
    }

    @Test
    public void aScanTakenFromADocumentIsAppendedToIt() throws Exception {
        // The stored Receipts document becomes the list's first row; the asserts below show it
        // held one page, since the scan becomes page 2.
        storeDocument("Receipts", 1);
        acceptPrivacy();
        Activity list = AppHost.startFromLauncher();
        ((RecyclerView) list.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        Activity document = AppHost.next(list);

        // No naming dialog is awaited: the scan goes into the open document.
        Activity edit = save(capture(document));
        // gallery_id is 0 here, the opened document's id, against -1 when the camera is opened
        // from the list.
        assertEquals(0, preferences.getInt("gallery_id"));
        detailOpenedBy(edit);

        List<GalleryItem> pages = Gallery.getGalleries().get(0).getItems();
        assertEquals(2, pages.size());
        // Name and id follow the existing page count: the second page is Page 2 with id 2.
        assertEquals("Page 2", pages.get(1).getName());
        assertEquals(2, pages.get(1).getId());
    }
}
