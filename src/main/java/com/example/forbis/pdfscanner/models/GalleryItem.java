/*
 * Models one page: the paths of a capture saved at several qualities, plus name, note, creation
 * time and selection state. Bitmaps are decoded from those paths on each request, and getBitmap
 * falls back through the other qualities when a file is missing. The JSON keys for the paths equal
 * FileItem's quality constants. isChecked and selectionModeChanged are not serialized, and
 * ITEM_CALLBACK compares them so selection changes reach the list.
 */
package com.example.forbis.pdfscanner.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.recyclerview.widget.DiffUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryItem {
    private int id;
    private String name, fullPath;
    private String thumbPath, bigThumbPath, bigPath, pdfPath, note;
    /**
     * Last decoded bitmaps; each getter overwrites its own when the file exists and otherwise
     * returns the previous one, which can be null or an image of a since-deleted file.
     */
    private Bitmap bitmapFull = null, bitmapThumb = null, bitmapBigThumb = null,
            bitmapBig = null;
    private long timeCreated;
    private boolean isChecked;
    /**
     * Public flag compared by ITEM_CALLBACK; the copy constructor leaves it false.
     */
    public boolean selectionModeChanged;

    public GalleryItem() {
    }

    public GalleryItem(int id, String name, String fullPath, String thumbPath,
                       String bigThumbPath, String bigPath, String pdfPath, String note, long timeCreated) {
        this.id = id;
        this.name = name;
        this.fullPath = fullPath;
        this.thumbPath = thumbPath;
        this.bigThumbPath = bigThumbPath;
        this.bigPath = bigPath;
        this.pdfPath = pdfPath;
        this.note = note;
        this.timeCreated = timeCreated;
    }

    /**
     * Copies all stored fields with a new selection state; cached bitmaps are not copied and
     * selectionModeChanged starts false.
     */
    public GalleryItem(GalleryItem galleryItem, Boolean isChecked) {
        this.id = galleryItem.id;
        this.name = galleryItem.name;
        this.fullPath = galleryItem.fullPath;
        this.thumbPath = galleryItem.thumbPath;
        this.bigThumbPath = galleryItem.bigThumbPath;
        this.bigPath = galleryItem.bigPath;
        this.pdfPath = galleryItem.pdfPath;
        this.note = galleryItem.note;
        this.timeCreated = galleryItem.timeCreated;
        this.isChecked = isChecked;
    }

    /**
     * All nine keys are required. Because toJSONObject drops null fields, a page saved without,
     * for example, a PDF path cannot be parsed back, and getGalleries then skips its whole
     * gallery.
     */
    public static GalleryItem parse(JSONObject jsonObject) throws JSONException {
        return new GalleryItem(jsonObject.getInt("id"), jsonObject.getString("name"),
                jsonObject.getString("image_full"), jsonObject.getString("image_thumb"),
                jsonObject.getString("image_big_thumb"), jsonObject.getString("quality_big"),
                jsonObject.getString("quality_pdf"), jsonObject.getString("note"),
                jsonObject.getLong("time_created"));
    }

    /**
     * Deletes the four image files; the PDF-quality file is left, and delete results are ignored.
     * A null path throws NullPointerException from the File constructor.
     */
    public void deleteFiles() {
        File file = new File(getFullPath());
        if (file.exists()) file.delete();

        file = new File(getThumbPath());
        if (file.exists()) file.delete();

        file = new File(getBigThumbPath());
        if (file.exists()) file.delete();

        file = new File(getBigPath());
        if (file.exists()) file.delete();
    }

    public String getBigPath() {
        return bigPath;
    }

    public String getBigThumbPath() {
        return bigThumbPath;
    }

    /**
     * Tries the requested quality first, then the others in a fixed order: thumb falls back to big
     * thumb then full, and big falls back to full then big thumb. QUALITY_PDF, QUALITY_CUSTOM and
     * any other value return null, and a null quality throws.
     */
    public Bitmap getBitmap(String quality) {
        Bitmap bitmap = null;
        switch (quality) {
            case FileItem.QUALITY_FULL:
                bitmap = getBitmapFull();
                if (bitmap == null) {
                    bitmap = getBitmapBigThumb();
                    if (bitmap == null) {
                        bitmap = getBitmapThumb();
                    }
                }
                break;
            case FileItem.QUALITY_BIG_THUMB:
                bitmap = getBitmapBigThumb();
                if (bitmap == null) {
                    bitmap = getBitmapThumb();
                    if (bitmap == null) {
                        bitmap = getBitmapFull();
                    }
                }
                break;
            case FileItem.QUALITY_BIG:
                bitmap = getBitmapBig();
                if (bitmap == null) {
                    bitmap = getBitmapFull();
                    if (bitmap == null) {
                        bitmap = getBitmapBigThumb();
                    }
                }
                break;
            case FileItem.QUALITY_THUMB:
                bitmap = getBitmapThumb();
                if (bitmap == null) {
                    bitmap = getBitmapBigThumb();
                    if (bitmap == null) {
                        bitmap = getBitmapFull();
                    }
                }
                break;
        }

        return bitmap;
    }

    /**
     * Decodes again on every call while the file exists, so each call returns a new bitmap.
     */
    public Bitmap getBitmapBig() {
        if (new File(bigPath).exists()) {
            bitmapBig = BitmapFactory.decodeFile(bigPath);
        }
        return bitmapBig;
    }

    public Bitmap getBitmapBigThumb() {
        if (new File(bigThumbPath).exists()) {
            bitmapBigThumb = BitmapFactory.decodeFile(bigThumbPath);
        }
        return bitmapBigThumb;
    }

    public Bitmap getBitmapFull() {
        if (new File(fullPath).exists()) {
            bitmapFull = BitmapFactory.decodeFile(fullPath);
        }
        return bitmapFull;
    }

    public Bitmap getBitmapThumb() {
        if (new File(thumbPath).exists()) {
            bitmapThumb = BitmapFactory.decodeFile(thumbPath);
        }
        return bitmapThumb;
    }

    public String getFullPath() {
        return fullPath;
    }

    public int getId() {
        return id;
    }

    public boolean getIsChecked() {
        return isChecked;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    /**
     * Two-digit year, then hour and minute in 24-hour form, using the default locale and the
     * device time zone.
     */
    public String getTimeCreatedFormatted() {
        SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH:mm", Locale.getDefault());
        return formatter.format(new Date(timeCreated));
    }

    public void setBigPath(String bigPath) {
        this.bigPath = bigPath;
    }

    public void setBigThumbPath(String bigThumbPath) {
        this.bigThumbPath = bigThumbPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setTimeCreated(long timeCreated) {
        this.timeCreated = timeCreated;
    }

    /**
     * Writes the nine keys parse reads; a JSONException is swallowed and a null value leaves its
     * key out.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", getId());
            jsonObject.put("name", getName());
            jsonObject.put("image_full", getFullPath());
            jsonObject.put("image_thumb", getThumbPath());
            jsonObject.put("image_big_thumb", getBigThumbPath());
            jsonObject.put("quality_big", getBigPath());
            jsonObject.put("quality_pdf", getPdfPath());
            jsonObject.put("note", getNote());
            jsonObject.put("time_created", getTimeCreated());
        } catch (JSONException e) {
        }

        return jsonObject;
    }

    /**
     * Pages match by id. Contents compare name, full path, both selection flags and time, so
     * toggling isChecked or selectionModeChanged triggers a rebind, while a changed note or other
     * path does not. A null name or fullPath on oldItem throws. The constant payload asks the
     * adapter for a partial bind.
     */
    public static DiffUtil.ItemCallback<GalleryItem> ITEM_CALLBACK = new DiffUtil.ItemCallback<GalleryItem>() {

        @Override
        public boolean areItemsTheSame(GalleryItem oldItem, GalleryItem newItem) {
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(GalleryItem oldItem, GalleryItem newItem) {
            return oldItem.name.equals(newItem.name) &&
                    oldItem.fullPath.equals(newItem.fullPath) &&
                    oldItem.isChecked == newItem.isChecked &&
                    oldItem.timeCreated == newItem.timeCreated &&
                    oldItem.selectionModeChanged == newItem.selectionModeChanged;
        }

        @Override
        public Object getChangePayload(GalleryItem oldItem, GalleryItem newItem) {
            return "payload_changed";
        }
    };
}
