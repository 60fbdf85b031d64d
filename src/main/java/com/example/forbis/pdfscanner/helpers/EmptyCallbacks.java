package com.example.forbis.pdfscanner.helpers;

/**
 * No-op callbacks. Subclasses override only the events they need.
 */
public class EmptyCallbacks {
    public void onLoadStarted() {}
    public void onLoadFinished() {}
    public void onError() {}
    public void onCancel() {}
}
