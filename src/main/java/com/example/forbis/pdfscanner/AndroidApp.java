/*
 * Application singleton that decides when an interstitial ad may be shown, using counters kept in
 * PreferenceStore. onCreate stores the instance for getInstance and sets the inherited adSettings
 * from BillingManager. shouldDisplayInterstitial then sends boot requests and in-app requests to
 * separate counters, and returns false offline or when ads are removed.
 */
package com.example.forbis.pdfscanner;

import com.example.forbis.pdfscanner.api.ApiClient;
import com.example.forbis.pdfscanner.billing.BillingManager;
import com.example.forbis.pdfscanner.helpers.PreferenceStore;

public class AndroidApp extends AdApplication {

    private static AndroidApp instance;

    public static AndroidApp getInstance() {
        return instance;
    }

    /**
     * Every call that passes the network and ads check advances a persisted counter, even when it
     * returns false.
     */
    public boolean shouldDisplayInterstitial(boolean fromAppBoot) {
        if (ApiClient.isNetworkAvailable() && !adsRemoved) {
           if (fromAppBoot) {
               return shouldShowBootAd();
           }
            return shouldShowFrequencyAd();
        }
        return false;
    }

    private static boolean shouldShowFrequencyAd() {
        PreferenceStore ps = PreferenceStore.getInstance();
        // Here the display flag defaults to false, unlike the boot path where it defaults to true.
        // With adFrequency 3 the counter goes 1, then 2, then 3, which returns true and resets it
        // to 0. A frequency of 0 never shows an ad, though the counter still grows.
        if (ps.getBoolean("displayInterstitialAd", false)) {
            int freq = ps.getInt("adFrequency");
            int currentFreq = ps.getInt("adFrequency_counter");
            currentFreq++;
            ps.putInt("adFrequency_counter", currentFreq);
            if (freq != 0 && freq <= currentFreq) {
                ps.putInt("adFrequency_counter", 0);
                return true;
            }
        }
        return false;
    }

    private static boolean shouldShowBootAd() {
        PreferenceStore ps = PreferenceStore.getInstance();
        if (ps.getBoolean("displayInterstitialAd", true)) {
            // The first boot always shows an ad and clears the flag without touching the boot
            // counter.
            if (ps.getBoolean("first_app_start", true)) {
                ps.putBoolean("first_app_start", false);
                return true;
            }
            int freq = ps.getInt("adFrequency_boot");
            int currentFreq = ps.getInt("adFrequency_boot_counter");
            currentFreq++;
            ps.putInt("adFrequency_boot_counter", currentFreq);
            if (freq != 0 && freq <= currentFreq) {
                ps.putInt("adFrequency_boot_counter", 0);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        adSettings = BillingManager.companion.getInstance();
    }
}
