/*
 * A zero-argument Kotlin function object that, each time it is invoked, returns the view model
 * store of the activity it was built with.
 */
package com.example.forbis.pdfscanner;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the view model store of an activity.
 */
public final class ViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {
    final ComponentActivity activity;

    public ViewModelStoreProvider(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final ViewModelStore invoke() {
        ViewModelStore it = this.activity.getViewModelStore();
        // Throws a NullPointerException if the activity returns no store, so invoke never hands
        // back null.
        Intrinsics.checkNotNullExpressionValue(it, "viewModelStore");
        return it;
    }
}
