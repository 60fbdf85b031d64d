/*
 * A zero-argument Kotlin function object that, each time it is invoked, returns the default view
 * model provider factory of the activity it was built with.
 */
package com.example.forbis.pdfscanner;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the default view model factory of an activity.
 */
public final class DefaultViewModelFactory extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {
    final ComponentActivity activity;

    public DefaultViewModelFactory(ComponentActivity activity) {
        // Arity 0 matches the no-argument invoke of Function0.
        super(0);
        this.activity = activity;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        return this.activity.getDefaultViewModelProviderFactory();
    }
}
