/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves. A plain
 * replacement of an ad service: it shows no ads, and loads always hand over a test ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    /**
     * Starts nothing, unlike the SDK's initialize.
     */
    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
