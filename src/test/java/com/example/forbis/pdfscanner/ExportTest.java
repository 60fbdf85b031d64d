/*
 * Exercises the bottom-sheet export flows: saving as PDF through the system file picker, saving
 * JPG pages to the media store or, before Android 10, to the public Pictures folder, and sharing
 * as JPG or PDF through a chooser. openSheet stores a document, starts MainActivity, fills its
 * GalleryViewModel with the pages, and shows the sheet over it; the sheet exports whatever that
 * ViewModel holds. JPG work finishes later than the button click, so those tests wait on a toast
 * or a started activity with AppHost.idleUntil. The last test calls FileItem.savePDF directly to
 * show how document and temporary PDF paths are chosen and replaced.
 */
package com.example.forbis.pdfscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.models.FileItem;
import com.example.forbis.pdfscanner.models.Gallery;
import com.example.forbis.pdfscanner.models.GalleryItem;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ExportTest extends AppTest {

    /**
     * These fields are set by openSheet and read by the tests and helpers that follow it, so
     * openSheet must run first in each test.
     */
    private Gallery document;
    private FragmentActivity list;
    private GalleryBottomSheetDialog sheet;

    /** Opens the export sheet for a stored document of the given pages. */
    private void openSheet(int pages, int mode) throws Exception {
        // The sheet exports the activity's ViewModel items rather than the stored document, so the
        // pages are placed there before it is shown.
        document = storeDocument("Receipts", pages);
        list = Robolectric.buildActivity(MainActivity.class).setup().get();
        new ViewModelProvider(list).get(GalleryViewModel.class).setItems(document.getItems());
        // GalleryBottomSheetDialog is a Kotlin class, so its factory is reached through Companion
        // from Java.
        sheet = (GalleryBottomSheetDialog) GalleryBottomSheetDialog.Companion.newInstance("Receipts", mode);
        sheet.show(list.getSupportFragmentManager(), null);
        AppHost.idle();
    }

    private Button actionButton() {
        return sheet.requireView().findViewById(R.id.button);
    }

    /**
     * The radios are clicked in the given order, so a later choice in the same group replaces an
     * earlier one; choosing max and then medium leaves medium.
     */
    private void choose(int... radios) {
        for (int radio : radios) {
            sheet.requireView().findViewById(radio).performClick();
        }
    }

    /**
     * The expected bytes come from re-encoding the page's full image at the given quality. This
     * depends on the same bitmap and quality always compressing to the same bytes.
     */
    private static byte[] jpeg(GalleryItem page, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitmapFactory.decodeFile(page.getFullPath()).compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    @Test
    public void saveAsPdfWritesTheFileThatThePickerChose() throws Exception {
        openSheet(2, GalleryBottomSheetDialog.SAVE_MODE);
        actionButton().performClick();

        // Peeking leaves the picker intent queued; its action, type and the suggested title
        // "Receipts" show which picker the sheet asked for.
        Intent picker = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        assertEquals("Receipts", picker.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = new File(app.getCacheDir(), "chosen.pdf");
        // Returning RESULT_OK with a file URI makes the sheet write the PDF to that file, which
        // then holds one page for each of the 2 pages.
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        AppHost.idle();

        assertEquals(2, new PdfReader(chosen.getPath()).getNumberOfPages());
        assertEquals("Document has been saved successfully", ShadowToast.getTextOfLatestToast());
        // A successful save dismisses the sheet.
        assertFalse(sheet.isAdded());
    }

    @Test
    public void aFailedSaveSaysSo() throws Exception {
        openSheet(1, GalleryBottomSheetDialog.SAVE_MODE);
        actionButton().performClick();
        Intent picker = shadowOf(list).getNextStartedActivityForResult().intent;

        // The cache directory is a directory, so writing the PDF to it fails. The sheet reports
        // the error, stays open and re-enables its button so the user can retry.
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(app.getCacheDir())));
        AppHost.idle();
        assertEquals("Error while saving document", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isAdded());
        assertTrue(actionButton().isEnabled());

        // A result with no data URI is reported with a separate message.
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent());
        AppHost.idle();
        assertEquals("Saving file failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAsJpgWritesEachPageAtTheChosenQualityThroughTheMediaStore() throws Exception {
        openSheet(2, GalleryBottomSheetDialog.SAVE_MODE);
        // Choosing low quality encodes each page at quality 25, which is what the byte comparison
        // below expects.
        choose(R.id.radio_button_jpg, R.id.radio_button_low);

        actionButton().performClick();
        AppHost.idleUntil(() -> "Images has been saved successfully".equals(ShadowToast.getTextOfLatestToast()));

        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH};
        // Sorting by _ID lists the rows in insertion order, so row i can be checked against page i
        // for its name "Page i+1.jpg", its folder and its bytes.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media._ID)) {
            assertEquals(2, rows.getCount());
            for (int i = 0; rows.moveToNext(); i++) {
                assertEquals("Page " + (i + 1) + ".jpg", rows.getString(1));
                assertTrue(rows.getString(2).startsWith("Pictures/PDF Scanner"));
                Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0));
                try (InputStream in = app.getContentResolver().openInputStream(saved)) {
                    assertArrayEquals(jpeg(document.getItems().get(i), 25), in.readAllBytes());
                }
            }
        }
    }

    @Test
    public void closingTheSheetWhileJpgPagesAreSavedStillSavesThemAndSaysSo() throws Exception {
        openSheet(2, GalleryBottomSheetDialog.SAVE_MODE);
        choose(R.id.radio_button_jpg);
        actionButton().performClick();
        // The sheet is dismissed right after the click, and the pending transaction is run so it
        // is really removed. The save still finishes and still shows its toast.
        sheet.dismiss();
        list.getSupportFragmentManager().executePendingTransactions();

        AppHost.idleUntil(() -> "Images has been saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(2, rows.getCount());
        }
    }

    @Test
    public void aPageWhoseImageIsGoneIsLeftOutOfAJpgShareAndFailsAJpgSave() throws Exception {
        openSheet(2, GalleryBottomSheetDialog.SHARE_MODE);
        // Removing page 1's image file before a JPG share leaves only page 2's URI in the chooser,
        // named after page 2's creation time.
        assertTrue(new File(document.getItems().get(0).getFullPath()).delete());
        choose(R.id.radio_button_jpg);
        actionButton().performClick();
        AppHost.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> pages = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, pages.size());
        assertTrue(pages.get(0).toString().endsWith(document.getItems().get(1).getTimeCreated() + ".jpg"));

        // A new save-mode sheet is shown for the same pages. With one image missing the JPG save
        // fails as a whole, and the sheet stays open with its button enabled.
        sheet = (GalleryBottomSheetDialog) GalleryBottomSheetDialog.Companion.newInstance("Receipts", GalleryBottomSheetDialog.SAVE_MODE);
        sheet.show(list.getSupportFragmentManager(), null);
        AppHost.idle();
        choose(R.id.radio_button_jpg);
        actionButton().performClick();
        AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Saving images failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isAdded());
        assertTrue(actionButton().isEnabled());
    }

    @Test
    public void beforeAndroid10JpgPagesGoToThePicturesFolderOnceStorageIsGranted() throws Exception {
        openSheet(1, GalleryBottomSheetDialog.SAVE_MODE);
        // Max followed by medium leaves medium selected, and the saved file matches a quality-50
        // encoding.
        choose(R.id.radio_button_jpg, R.id.radio_button_max, R.id.radio_button_medium);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to P to take the pre-Android 10 path that writes files under the
        // public Pictures directory. The finally block restores it so later tests see the real
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            actionButton().performClick();
            AppHost.idleUntil(() -> "Images has been saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PDF Scanner/Page 1.jpg");
        assertArrayEquals(jpeg(document.getItems().get(0), 50), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void shareAsJpgWaitsThenOffersThePagesToOtherApps() throws Exception {
        openSheet(2, GalleryBottomSheetDialog.SHARE_MODE);
        choose(R.id.radio_button_jpg);
        actionButton().performClick();
        // While pages are being prepared, the button reads "Please wait…" and is disabled; once
        // the chooser is started it reads "Share" again and is enabled.
        assertEquals("Please wait…", actionButton().getText().toString());
        assertFalse(actionButton().isEnabled());

        AppHost.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        ArrayList<Uri> pages = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Shared JPGs are copied into the share directory as <timeCreated>.jpg and offered through
        // the file provider. With no quality chosen the copy matches a quality-75 encoding.
        assertEquals(Uri.parse("content://com.document.pdfscanner.fileprovider/share/" + document.getItems().get(1).getTimeCreated() + ".jpg"), pages.get(1));
        assertArrayEquals(jpeg(document.getItems().get(1), 75),
                Files.readAllBytes(new File(FileItem.getShareDir(app), document.getItems().get(1).getTimeCreated() + ".jpg").toPath()));
        assertEquals("Share", actionButton().getText().toString());
        assertTrue(actionButton().isEnabled());
    }

    @Test
    public void shareAsPdfOffersOnePdfOfThePagesInPlaceOfAnEarlierLongerOne() throws Exception {
        openSheet(3, GalleryBottomSheetDialog.SHARE_MODE);
        actionButton().performClick();
        // The first share's chooser intent is taken off the queue so the next read returns the
        // second share's intent.
        shadowOf(list).getNextStartedActivity();
        List<GalleryItem> onePage = document.getItems().subList(0, 1);
        // Replacing the ViewModel's items with one page makes the second share build its PDF from
        // that page alone.
        new ViewModelProvider(list).get(GalleryViewModel.class).setItems(onePage);
        actionButton().performClick();

        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://com.document.pdfscanner.fileprovider/share/document.pdf"), files.get(0));
        File shared = FileItem.getPdfShareFile(app);
        assertEquals(1, new PdfReader(shared.getPath()).getNumberOfPages());
        File alone = new File(app.getCacheDir(), "alone.pdf");
        FileItem.savePDF(onePage, Uri.fromFile(alone));
        // Writing the same single page to a separate file gives a file of the same length. This
        // shows that the shared document.pdf was rewritten for one page, not left at three.
        assertEquals(alone.length(), shared.length());
    }

    @Test
    public void aDocumentPdfReplacesTheEarlierOneAndATemporaryPdfHoldsTheCheckedPages() throws Exception {
        Gallery gallery = storeDocument("Receipts", 3);
        // savePDF names the document's PDF using CameraActivity.lastCaptureTime, so each save here
        // sets a new value first; the first save writes all 3 pages and sets no temporary path.
        CameraActivity.lastCaptureTime = 1700000000000L;
        new FileItem().savePDF(gallery, false);
        File first = new File(gallery.getPdfPath());
        assertEquals(3, new PdfReader(first.getPath()).getNumberOfPages());
        assertNull(gallery.getTempPdfPath());

        CameraActivity.lastCaptureTime = 1700000100000L;
        // Saving with a new capture time writes a new PDF and deletes the one from the previous
        // save.
        new FileItem().savePDF(gallery, false);
        assertFalse(first.exists());
        assertEquals(3, new PdfReader(gallery.getPdfPath()).getNumberOfPages());

        // Another document saved with no capture in between gets a file of its own.
        Gallery other = storeDocument("Letters", 1);
        new FileItem().savePDF(other, false);
        assertEquals(3, new PdfReader(gallery.getPdfPath()).getNumberOfPages());
        assertEquals(1, new PdfReader(other.getPdfPath()).getNumberOfPages());

        // A PDF that cannot be written leaves the document's earlier one in place.
        String saved = gallery.getPdfPath();
        // Deleting page 2's per-page PDF makes the next save fail. The document keeps its earlier
        // path, and that file still has 3 pages.
        assertTrue(new File(gallery.getItems().get(1).getPdfPath()).delete());
        CameraActivity.lastCaptureTime = 1700000200000L;
        new FileItem().savePDF(gallery, false);
        assertEquals(saved, gallery.getPdfPath());
        assertEquals(3, new PdfReader(saved).getNumberOfPages());

        gallery.getItems().get(0).setIsChecked(true);
        gallery.getItems().get(2).setIsChecked(true);
        new FileItem().savePDF(gallery, true);
        assertEquals(gallery.getPdfPath(), gallery.getTempPdfPath());
        assertTrue(gallery.getTempPdfPath().endsWith("PdfScanner/temp/Receipts.pdf"));
        assertEquals(2, new PdfReader(gallery.getTempPdfPath()).getNumberOfPages());
    }
}
