/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves. A plain
 * replacement of an ad service: it shows no ads, and loads always hand over a test ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /** Height in dp of the stand-in's anchored banner. */
    private static final int BANNER_HEIGHT = 50;

    /** In dp. */
    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The height is always 50 dp here, while the SDK picks it from the device's screen.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, BANNER_HEIGHT);
    }
}
