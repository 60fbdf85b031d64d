package com.example.forbis.pdfscanner;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;

import androidx.multidex.MultiDexApplication;

import com.android.billingclient.api.Purchase;
import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.billing.BillingManager;
import com.example.forbis.pdfscanner.helpers.EmptyCallbacks;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Collections;
import java.util.List;

/**
 * The class creates and displays banner and interstitial ads
 */

public abstract class AdApplication extends MultiDexApplication {

    /**
     * Is display of ads disabled
     */
    public boolean adsRemoved;
    /**
     * In-app purchase billing manager.
     */
    public BillingManager adSettings;
    /**
     * AdMob interstitial ad
     */
    private InterstitialAd interstitialAd;
    /**
     * Observable field. List of purchases
     */
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();

    /**
     * The callbacks argument may be null. Each call replaces the full-screen callback that was set
     * before on this ad.
     */
    private void setInterstitialCallback(final InterstitialAd ad, final EmptyCallbacks callbacks) {
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Preload next ad
                preloadInterstitial();

                if (callbacks != null) {
                    callbacks.onAdDismissed();
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Clearing the field makes isInterstitialLoaded false and
                // showInterstitialWithCallback a no-op until another ad loads, so the same ad is
                // never shown twice.
                interstitialAd = null;
                if (callbacks != null) {
                    callbacks.onAdShown();
                }
            }
        });
    }

    /**
     * Initialize Google AdMob.
     */
    public void initializeAds() {
        // With ads removed, the SDK set-up below is skipped entirely.
        if (adsRemoved)
            return;

        //
        // This configuration adds test device
        //
        RequestConfiguration.Builder configurationBuilder = new RequestConfiguration.Builder();
        // Add test device id here
        configurationBuilder.setTestDeviceIds(Collections.singletonList("0EF8533683649A558B7DF244F8B9C1E2"));
        RequestConfiguration configuration = configurationBuilder.build();
        // This is a global setting, so it applies to every AdRequest built later in this class.
        MobileAds.setRequestConfiguration(configuration);

        MobileAds.initialize(this);
    }

    /**
     * Is interstitial ad loaded
     * @return True if app can display interstitial ad
     */
    public boolean isInterstitialLoaded() {
        // Check interstitial ad has been loaded
        return interstitialAd != null;
    }

    /**
     * Loads banner.
     *
     * @param bannerAdContainer ViewGroup container where banner is shown
     * @param defaultDisplay    Default display getWindowManager().getDefaultDisplay();
     */
    public void loadBannerAd(ViewGroup bannerAdContainer, Display defaultDisplay) {
        // Clears any banner left in the container, so a screen recreated after removal shows none.
        if (adsRemoved) {
            // Remove child views
            bannerAdContainer.removeAllViews();
            return;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        // Width in dp, for example 1080 px at density 2.625 gives 411.43.
        float bannerAdWidth = (displayMetrics.widthPixels / displayMetrics.density);

        // The cast truncates toward zero, so 411.43 becomes 411.
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) bannerAdWidth);

        // Create a container for AdMob banner
        BaseAdView adView = new AdView(this);
        adView.setAdSize(adSize);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        // Load the adView with an AdRequest.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Clearing first means repeated calls leave exactly one banner in the container.
        bannerAdContainer.removeAllViews();
        bannerAdContainer.addView(adView);
    }

    /**
     * Load interstitial ad and ignore callback
     */
    public void preloadInterstitial() {
        // With no callbacks, a successful load is only stored for a later show.
        loadInterstitialAd(null);
    }

    /**
     * Load interstitial ad
     */
    public void loadInterstitialAd(final EmptyCallbacks callbacks) {
        // Create AdMob request object
        AdRequest adRequest = new AdRequest
                .Builder()
                .build();

        // Register ad loading listener
        InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // Storing the ad makes isInterstitialLoaded return true.
                interstitialAd = ad;

                // Attached with no callbacks here. showInterstitialWithCallback swaps in the
                // caller's callbacks just before showing.
                setInterstitialCallback(ad, null);

                if (callbacks != null) {
                    callbacks.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // A failed load leaves interstitialAd unchanged, and no retry is made here.
                if (callbacks != null) {
                    callbacks.onAdFailedToLoad();
                }
            }
        };

        // Load AdMob ad
        InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id), adRequest, interstitialAdLoadCallback);
    }

    /**
     * Check for purchases of "remove ads".
     */
    public void refreshPurchases() {
        // The value is null until a purchase list is first posted; then nothing changes.
        List<Purchase> purchaseList = purchases.getValue();
        if (purchaseList == null)
            return;

        // Loop through the purchases
        for (Purchase purchase : purchaseList) {
            // adSettings must be set before any non-empty list is posted.
            if (adSettings.hasRemoveAds(purchase)) {
                // This is an "remove ads" purchase
                adsRemoved = true;
                break;
            }
        }
    }

    /**
     * Shows loaded interstitial ad
     *
     * @param activity Interstitial is shown in the activity
     */
    public void showInterstitial(FragmentActivity activity) {
        showInterstitialWithCallback(activity, new EmptyCallbacks());
    }

    /**
     * Show loaded interstitial ad
     *
     * @param activity  Interstitial is shown in the activity
     * @param callbacks Notify caller after ad is closed
     */
    public void showInterstitialWithCallback(FragmentActivity activity, EmptyCallbacks callbacks) {
        // Nothing is shown if no ad has loaded yet or the last one was already shown. In that case
        // the caller gets no callback.
        if (interstitialAd == null) {
            return;
        }

        // Set callback
        setInterstitialCallback(interstitialAd, callbacks);

        // Show loaded ad
        interstitialAd.show(activity);
    }
}
