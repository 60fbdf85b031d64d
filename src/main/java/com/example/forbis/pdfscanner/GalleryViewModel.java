/*
 * Holds the gallery's list of GalleryItem for the screen across configuration changes, starting
 * with an empty list.
 */
package com.example.forbis.pdfscanner;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.example.forbis.pdfscanner.models.GalleryItem;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class GalleryViewModel extends AndroidViewModel {

    private List<GalleryItem> items;

    public GalleryViewModel (final Application application) {
        super(application);
        setItems(CollectionsKt.emptyList());
    }
    public final List<GalleryItem> getItems() {
        return items;
    }
    public final void setItems(List<? extends GalleryItem> list) {
        // Stores the caller's list reference itself, so later changes to that list show through
        // getItems.
        items = (List<GalleryItem>) list;
    }
}
