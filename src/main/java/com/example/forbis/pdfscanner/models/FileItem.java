/*
 * Turns one capture's encoded bytes into JPEG files at several sizes, records them as a page in
 * the stored galleries, and writes a gallery's page images into a PDF. Callers run saveJPEG once
 * per quality, which downsamples with createBitmap and records each written path in imagesPath;
 * savePreferences then builds the page from those paths, so a quality never saved is left null.
 * Both savePDF methods scale each page's PDF-quality image to the page's inner width; the static
 * one writes to a content Uri. The static galleryName is shared by all instances.
 */
package com.example.forbis.pdfscanner.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.AndroidApp;
import com.example.forbis.pdfscanner.CameraActivity;
import com.example.forbis.pdfscanner.helpers.AppUtils;
import com.example.forbis.pdfscanner.helpers.PreferenceStore;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileItem {
    /**
     * Each quality key picks a size in createBitmap, a folder in getDir and a key in imagesPath,
     * and five of them equal the JSON keys GalleryItem uses for its paths; QUALITY_CUSTOM has no
     * folder or JSON key of its own.
     */
    public static final String QUALITY_THUMB = "image_thumb";
    public static final String QUALITY_BIG_THUMB = "image_big_thumb";
    public static final String QUALITY_FULL = "image_full";
    public static final String QUALITY_CUSTOM = "quality_custom";
    public static final String QUALITY_BIG = "quality_big";
    public static final String QUALITY_PDF = "quality_pdf";
    private static final String LOG_TAG = "FileItem";
    /**
     * getOutputMediaFile compares type to TYPE_JPEG with ==, so type must hold this very constant;
     * any other value takes the PDF branch.
     */
    private static final String TYPE_JPEG = "Image (JPG)";
    private static final String TYPE_PDF = "PDF";
    public static final String[] FILE_TYPES = {TYPE_JPEG, TYPE_PDF};

    private static final int THUMB_HEIGHT = AppUtils.dpToPx(192);
    private static final int THUMB_BIG_HEIGHT = AppUtils.dpToPx(384);

    private byte[] bytes;
    private Bitmap bitmap;
    private String quality;
    private String type;
    private Map<String, String> imagesPath = new HashMap<>();
    /**
     * Target height for QUALITY_CUSTOM; at 0, createBitmap keeps shifting until the shifted height
     * reaches 0.
     */
    private int customHeight = 0;
    private Context context = AndroidApp.getInstance();
    private Gallery gallery;
    /**
     * Static, so one value is shared by every instance; savePreferences uses it as the name of a
     * newly created gallery.
     */
    public static String galleryName;

    /**
     * Chooses the temp folder, with a file named after the gallery, over the PDFs folder, with a
     * file named after capture time and gallery id.
     */
    private boolean temp;

    public FileItem() {
    }

    public FileItem(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Decodes the bytes once at full size to read the height, picks a target height from quality,
     * then decodes again with a power-of-two sample size. quality must be set, since a switch on a
     * null String throws NullPointerException.
     */
    private Bitmap createBitmap() {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int desiredHeight = 0;
        switch (quality) {
            case QUALITY_THUMB:
                desiredHeight = THUMB_HEIGHT;
                break;
            case QUALITY_BIG_THUMB:
                desiredHeight = THUMB_BIG_HEIGHT;
                break;
            case QUALITY_FULL:
            default:
                // Full quality and any unlisted quality keep the source height, so the shift loop
                // stops at 0 and the sample size is 1.
                desiredHeight = bitmap.getHeight();
                break;
            case QUALITY_BIG:
                desiredHeight = context.getResources().getDisplayMetrics().heightPixels;
                break;
            case QUALITY_PDF:
                Document document = new Document();
                // The default page height of a new Document, in points, used here as a pixel
                // height.
                desiredHeight = (int) document.getPageSize().getHeight();
                break;
            case QUALITY_CUSTOM:
                desiredHeight = customHeight;
                break;
        }

        int inSampleSize = 0;
        // Finds the smallest shift that brings the height to or below the target. Example: a 4000
        // px source with a 576 px target gives 4000, 2000, 1000, then 500, so the shift is 3 and
        // the result is about 500 px tall.
        while (bitmap.getHeight() >> inSampleSize > desiredHeight) {
            inSampleSize++;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1 << inSampleSize;
        options.inPurgeable = true;

        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes == null ? 0 : bytes.length, options);

        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Maps quality to a folder string resource; QUALITY_CUSTOM and unlisted values fall through to
     * the full-image folder, so for one capture they resolve to the same file as QUALITY_FULL.
     */
    private int getDir() {
        int dir = R.string.dir_images;
        switch (quality) {
            case QUALITY_THUMB:
                dir = R.string.dir_thumb;
                break;
            case QUALITY_BIG_THUMB:
                dir = R.string.dir_big_thumb;
                break;
            case QUALITY_FULL:
                dir = R.string.dir_images;
                break;
            case QUALITY_BIG:
                dir = R.string.dir_big;
                break;
            case QUALITY_PDF:
                dir = R.string.dir_pdf;
                break;
        }
        return dir;
    }

    public static String getFileProviderName() {
        return AndroidApp.getInstance().getPackageName() + ".fileprovider";
    }

    /**
     * Builds the output path under the app's files directory from type, quality, temp and gallery.
     * Returns null when the folder is missing and cannot be made; saveJPEG then throws on
     * destination.getPath(), while savePDF's catch only logs.
     */
    private File getOutputMediaFile() {
        String dir_name = "";
        String file_ext = "";

        if (type == TYPE_JPEG) {
            int dir = getDir();
            dir_name = context.getString(R.string.main_dir) + "/" + context.getString(dir);
            file_ext = ".jpg";
        } else {
            dir_name = temp ? context.getString(R.string.main_dir) + "/" + context.getString(R.string.dir_temp)
                    : context.getString(R.string.main_dir) + "/" + context.getString(R.string.dir_pdfs);
            file_ext = ".pdf";
        }

        File mediaStorageDir = new File(context.getFilesDir(),
                dir_name);

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("MyCameraApp", "failed to create directory");
            return null;
        }

        // A non-temp file is named after the last capture time at one-second resolution. All
        // qualities of one capture therefore share a name and differ only by folder, and a second
        // save in the same second replaces the first. A non-temp PDF also carries its gallery's id,
        // so two galleries never share one. A temp file is named after the gallery, so gallery
        // must be set first.
        String filename = !temp ? new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(CameraActivity.lastCaptureTime))
                + (type == TYPE_PDF ? "_" + gallery.getId() : "")
                : gallery.getName();
        return new File(mediaStorageDir.getPath() + File.separator + filename + file_ext);
    }

    public static File getPdfShareFile(Context context) {
        File folder = getShareDir(context);
        return new File(folder, "document.pdf");
    }

    public static File getShareDir(Context context) {
        File folder = new File(context.getCacheDir(), "share");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Opens the Uri in write-and-truncate mode and closes the descriptor through
     * try-with-resources. Any failure prints the stack trace and returns false, and the target may
     * already be truncated or partly written.
     */
    public static boolean savePDF(List<GalleryItem> items, Uri uri) {
        try (ParcelFileDescriptor pfd = AndroidApp.getInstance().getContentResolver().
                openFileDescriptor(uri, "wt")) {
            Document document = new Document();
            PdfWriter.getInstance(document, new FileOutputStream(pfd.getFileDescriptor()));
            document.open();

            for (GalleryItem item : items) {
                Image image = Image.getInstance(item.getPdfPath());
                // Scales each image to the width between the margins: with 520 points of space and
                // a 1040 px wide image, the percent is 520 / 1040 * 100 = 50.
                image.scalePercent((document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin()) / image.getWidth() * 100);
                image.setAlignment(Image.ALIGN_MIDDLE);
                document.add(image);
            }

            document.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * quality and type must be set before getOutputMediaFile, because both choose the folder and
     * extension. A failed write throws, so the caller stores no page that points to it.
     */
    public void saveJPEG(String quality) {
        this.quality = quality;
        type = TYPE_JPEG;
        File destination = getOutputMediaFile();
        // The path is recorded before decoding and writing, keyed by this quality, so a later save
        // of the same quality replaces it.
        imagesPath.put(this.quality, destination.getPath());
        bitmap = createBitmap();
        try {
            FileOutputStream fo = new FileOutputStream(destination);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
            fo.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets type, temp and gallery before getOutputMediaFile, which reads all three. Returns the
     * same gallery instance, whose pdfPath now points to the new file, or, when writing fails,
     * still to the old one. In temp mode only checked items are included, and tempPdfPath is set
     * too.
     */
    public Gallery savePDF(Gallery gallery, boolean temp) {
        this.type = TYPE_PDF;
        this.temp = temp;
        this.gallery = gallery;
        FileOutputStream out = null;
        try {
            Document document = new Document();
            File file = getOutputMediaFile();
            out = new FileOutputStream(file.getPath());
            PdfWriter.getInstance(document, out);
            document.open();
            List<GalleryItem> items = gallery.getItems();
            for (int i = 0; i < items.size(); i++) {
                GalleryItem item = items.get(i);
                // Temp PDFs hold only the checked pages; the regular PDF holds every page.
                if (temp && !item.getIsChecked()) continue;
                Image image = Image.getInstance(item.getPdfPath());
                image.scalePercent((document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin()) / image.getWidth() * 100);
                image.setAlignment(Image.ALIGN_MIDDLE);
                document.add(image);
            }
            document.close();

            // удаляем старый файл, если таковой имеется
            // This runs once the new file is complete, and never deletes a file of the same path.
            if (!temp && !TextUtils.isEmpty(gallery.getPdfPath())) {
                File older = new File(gallery.getPdfPath());
                if (older.exists() && !older.equals(file)) {
                    older.delete();
                }
            }
            // pdfPath is updated only after writing, so a failed save leaves it unchanged.
            gallery.setPdfPath(file.getPath());
            if (temp) {
                gallery.setTempPdfPath(file.getPath());
            }
        } catch (Throwable e) {
            // Any Throwable, including a null file from getOutputMediaFile, is only logged; the
            // stream is closed and the gallery keeps its old paths, though a partly written file
            // can stay on disk.
            Log.e(LOG_TAG, "" + e.getMessage());
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }

        return gallery;
    }

    /**
     * Adds a page built from imagesPath to the gallery at the stored gallery_id, or makes a new
     * gallery for it when gallery_id is negative, then rewrites the whole galleries array.
     * gallery_id is used as a list position, not a gallery id. Any error is logged and nothing is
     * stored.
     */
    public void savePreferences() {
        PreferenceStore prefs = PreferenceStore.getInstance();
        int galleryId = prefs.getInt("gallery_id");
        try {
            long time_created = System.currentTimeMillis();
            String defaultPageName = AppUtils.getDefaultPageName();
            GalleryItem item = new GalleryItem();
            item.setId(1);
            item.setFullPath(imagesPath.get(FileItem.QUALITY_FULL));
            item.setThumbPath(imagesPath.get(FileItem.QUALITY_THUMB));
            item.setBigThumbPath(imagesPath.get(FileItem.QUALITY_BIG_THUMB));
            item.setBigPath(imagesPath.get(FileItem.QUALITY_BIG));
            item.setPdfPath(imagesPath.get(FileItem.QUALITY_PDF));
            item.setNote("");
            // The page time is the moment of this call, not the capture time used in the file
            // names.
            item.setTimeCreated(time_created);


            List<Gallery> galleries = Gallery.getGalleries();

            if (galleryId >= 0) {
                Gallery parentGallery = galleries.get(galleryId);
                List<GalleryItem> galleryItems = parentGallery.getItems();
                // The new page id is the last page's id plus one: ids 1, 2 and 5 give 6, and the
                // name ends in 4, the new count. An empty page list throws here and is caught
                // below.
                item.setId(galleryItems.get(galleryItems.size() - 1).getId() + 1);
                item.setName(defaultPageName + " " + (galleryItems.size() + 1));
                galleryItems.add(item);
                parentGallery.setItems(galleryItems);
                galleries.set(galleryId, parentGallery);
            } else {
                int id = 1;
                List<GalleryItem> galleryItems = new ArrayList<>();
                item.setName(defaultPageName + " " + 1);
                galleryItems.add(item);
                if (galleries.size() > 0) {
                    // A new gallery id is the last gallery's id plus one, or 1 when there is none;
                    // the first page's thumbnail becomes the gallery thumbnail and its PDF path
                    // starts empty.
                    id = galleries.get(galleries.size() - 1).getId() + 1;
                }

                Gallery gallery = new Gallery(id, galleryName, item.getThumbPath(),
                        "", item.getTimeCreated(), galleryItems, galleryItems.size());
                galleries.add(gallery);
            }

            prefs.putJsonArray("galleries", Gallery.toJSONArray(galleries));
        } catch (Throwable e) {
            Log.e(LOG_TAG, "" + e.getMessage());
        }

    }
}
