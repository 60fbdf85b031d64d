/*
 * Models a named group of pages with a thumbnail, PDF path and creation time, and keeps all groups
 * as one JSON array under the preference key galleries. getGalleries parses fresh objects on each
 * call, so edits reach storage only when a caller writes the list back through toJSONArray.
 * tempPdfPath and the cached thumbnail are never serialized. ITEM_CALLBACK lets a list adapter
 * compare groups by id and displayed fields.
 */
package com.example.forbis.pdfscanner.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.recyclerview.widget.DiffUtil;

import com.example.forbis.pdfscanner.helpers.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gallery {
    private static final String LOG_TAG = "Gallery";
    private int id;
    private String name;
    private String thumbPath;
    /**
     * tempPdfPath lives in memory only; toJSONObject does not write it, so it is null after a
     * reload.
     */
    private String pdfPath, tempPdfPath;
    private long timeCreated;
    private List<GalleryItem> items;
    /**
     * Set from the items count when parsed, but setItems does not update it, so it can lag behind
     * items.size().
     */
    private int itemsCount;
    private Bitmap bitmapThumb = null;

    public Gallery(int id, String name, String thumbPath, String pdfPath,
                   long timeCreated, List<GalleryItem> items, int itemsCount) {
        this.id = id;
        this.name = name;
        this.thumbPath = thumbPath;
        this.pdfPath = pdfPath;
        this.timeCreated = timeCreated;
        this.items = items;
        this.itemsCount = itemsCount;
    }

    /**
     * Copies fields under a new name; the items list is shared by reference, and tempPdfPath is
     * not copied.
     */
    public Gallery(Gallery gallery, String name) {
        this.id = gallery.id;
        this.name = name;
        this.thumbPath = gallery.thumbPath;
        this.pdfPath = gallery.pdfPath;
        this.timeCreated = gallery.timeCreated;
        this.items = gallery.items;
        this.itemsCount = gallery.itemsCount;
    }

    /**
     * An entry that fails to parse is logged and skipped, so later galleries move up one position
     * in the returned list.
     */
    public static List<Gallery> getGalleries() {
        List<Gallery> galleries = new ArrayList<>();
        JSONArray jsonArray = PreferenceStore.getInstance().getJsonArray("galleries");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Gallery gallery = Gallery.parse(jsonArray.getJSONObject(i));
                galleries.add(gallery);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        return galleries;
    }

    /**
     * Every key is required; a missing one throws JSONException, which makes getGalleries drop
     * this gallery.
     */
    public static Gallery parse(JSONObject jsonObject) throws JSONException {
        List<GalleryItem> galleryItems = new ArrayList<>();
        JSONArray items = jsonObject.getJSONArray("items");
        for (int j = 0; j < items.length(); j++) {
            GalleryItem galleryItem = GalleryItem.parse(items.getJSONObject(j));
            galleryItems.add(j, galleryItem);
        }

        return new Gallery(jsonObject.getInt("id"), jsonObject.getString("name"),
                jsonObject.getString("image_thumb"), jsonObject.getString("pdf"),
                jsonObject.getLong("time_created"), galleryItems, galleryItems.size());
    }

    public static JSONArray toJSONArray(List<Gallery> galleries) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < galleries.size(); i++) {
            jsonArray.put(galleries.get(i).toJSONObject());
        }
        return jsonArray;
    }

    /**
     * Decodes the stored thumbnail file, or falls back to the first page's thumbnail when that
     * file is absent; a gallery with no pages then throws.
     */
    public Bitmap getBitmapThumb() {
        if (new File(thumbPath).exists()) {
            bitmapThumb = BitmapFactory.decodeFile(thumbPath);
        } else {
            bitmapThumb = getGalleryItem(0).getBitmap(FileItem.QUALITY_THUMB);
        }
        return bitmapThumb;
    }

    /**
     * -1 selects the last page; any other index goes straight to List.get and throws when out of
     * range.
     */
    public GalleryItem getGalleryItem(int index) {
        List<GalleryItem> items = getItems();
        if (index == -1) {
            index = items.size() - 1;
        }
        return items.get(index);
    }

    public int getId() {
        return id;
    }

    public List<GalleryItem> getItems() {
        return items;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public String getName() {
        return name;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public String getTempPdfPath() {
        return tempPdfPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setItems(List<GalleryItem> items) {
        this.items = items;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }

    public void setTempPdfPath(String tempPdfPath) {
        this.tempPdfPath = tempPdfPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setTimeCreated(long timeCreated) {
        this.timeCreated = timeCreated;
    }

    /**
     * A JSONException is swallowed, so a partly filled object can be returned. A null field is
     * dropped by put, and parse then fails on that gallery after a reload.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", getId());
            jsonObject.put("name", getName());
            jsonObject.put("image_thumb", getThumbPath());
            jsonObject.put("pdf", getPdfPath());
            jsonObject.put("time_created", getTimeCreated());

            JSONArray galleryItemsJSON = new JSONArray();
            for (int j = 0; j < items.size(); j++) {
                galleryItemsJSON.put(j, items.get(j).toJSONObject());
            }
            jsonObject.put("items", galleryItemsJSON);
        } catch (JSONException e) {
        }

        return jsonObject;
    }

    /**
     * Galleries match by id; contents compare name, thumbnail, PDF path, count and time, ignoring
     * items and tempPdfPath. A null name, thumbPath or pdfPath on oldItem throws
     * NullPointerException. The constant payload lets the adapter do a partial rebind.
     */
    public static DiffUtil.ItemCallback<Gallery> ITEM_CALLBACK = new DiffUtil.ItemCallback<Gallery>() {

        @Override
        public boolean areItemsTheSame(Gallery oldItem, Gallery newItem) {
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(Gallery oldItem, Gallery newItem) {
            return oldItem.name.equals(newItem.name) &&
                    oldItem.thumbPath.equals(newItem.thumbPath) &&
                    oldItem.pdfPath.equals(newItem.pdfPath) &&
                    oldItem.itemsCount == newItem.itemsCount &&
                    oldItem.timeCreated == newItem.timeCreated;
        }

        @Override
        public Object getChangePayload(Gallery oldItem, Gallery newItem) {
            return "payload_changed";
        }
    };
}
