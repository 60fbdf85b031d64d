package com.example.forbis.pdfscanner;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.c0;

import f.s.b.a;
import f.s.c.h;
import f.s.c.i;

/**
 * Supplies the view model store of an activity.
 */
public final class ViewModelStoreProvider extends i<c0> implements a<c0> {
    /**
     * The activity is kept so its store is read at call time, not when this provider is built.
     */
    final ComponentActivity activity;

    public ViewModelStoreProvider(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final c0 a() {
        c0 it = this.activity.k();
        h.c(it, "viewModelStore");
        return it;
    }
}
