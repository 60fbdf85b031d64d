package com.example.forbis.pdfscanner;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.b0;

import f.s.b.a;
import f.s.c.i;

/**
 * Supplies the default view model factory of an activity.
 */
public final class DefaultViewModelFactory extends i<b0.b_2> implements a<b0.b_2> {
    /**
     * The activity is kept so the factory is read from it at call time, not when this object is
     * built.
     */
    final ComponentActivity activity;

    public DefaultViewModelFactory(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final b0.b_2 a() {
        return this.activity.h();
    }
}
