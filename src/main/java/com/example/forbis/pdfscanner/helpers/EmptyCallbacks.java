/*
 * No-op load, error, cancel and ad lifecycle hooks; subclasses override only the events they need.
 */
package com.example.forbis.pdfscanner.helpers;

public class EmptyCallbacks {
    public void onLoadStarted() {}
    public void onLoadFinished() {}
    public void onError() {}
    public void onCancel() {}
    public void onAdLoaded() {}
    public void onAdFailedToLoad() {}
    public void onAdShown() {}
    public void onAdDismissed() {}
}
