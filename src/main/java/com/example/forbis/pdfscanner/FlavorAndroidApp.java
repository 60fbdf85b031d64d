/*
 * Runs the app's ad and purchase state: it sets up the ads SDK, loads and shows banner, app-open
 * and interstitial ads, and records whether a stored purchase removes ads. The SDK setup in
 * initialize ends in onConsentFormLoaded, which sets the initialized flag, refreshes ads and then
 * runs the caller's completion. loadBanner and loadInterstitial re-enter themselves through that
 * completion when called too early. Loaded full-screen ads are kept in two fields, which their
 * full-screen callbacks and releaseAds set back to null.
 */
package com.example.forbis.pdfscanner;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.billingclient.api.Purchase;
import com.document.pdfscanner.R;
import com.google.android.gms.ads.MobileAds;

import common.AdCallback;
import common.AdModule;
import common.PreferenceStore;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import m8.l_2;

import t3.f_2;
import t3.g_2;
import t3.h_2;
import t3.j_2;
import t3.s_2;

import x8.k_2;

/**
 * PDF Scanner Android app.
 */
public final class FlavorAndroidApp extends AdManagerBase {

    /**
     * Set by the app-open load callback and cleared by the full-screen callback installed in
     * showAppOpenAd, so a shown ad is not shown again.
     */
    private v3.a_2 appOpenAd;
    /**
     * Set by the interstitial load callback and cleared by attachFullScreenCallback's e() or by
     * releaseAds; read only through getInterstitialAd.
     */
    private e4.a_2 interstitialAd;

    private List purchases = l_2.f();

    /**
     * Hides a stored interstitial while the app is ad-free, so canShowInterstitial returns false
     * and showInterstitial does nothing even if an ad was loaded earlier.
     */
    private final e4.a_2 getInterstitialAd() {
        if (AdManagerBase.Companion.isAdFree()) {
            return null;
        }
        return this.interstitialAd;
    }

    /**
     * Replacing the list re-runs updatePurchaseState, so acknowledgement and the stored remove-ads
     * flag follow every new list.
     */
    public final void setPurchases(List value) {
        k_2.e(value, "value");
        this.purchases = value;
        updatePurchaseState();
    }

    private final void updatePurchaseState() {
        // Acknowledge pending purchases, then record whether any of them removes ads.
        for (Purchase purchase : (List<Purchase>) this.purchases) {
            // Only purchases whose g() is false are sent to acknowledgePurchase; the rest are left
            // alone.
            if (!purchase.g()) {
                this.getBillingRepository().acknowledgePurchase(purchase);
            }
        }
        PreferenceStore prefs = PreferenceStore.getInstance();
        Iterable purchaseList = this.purchases;
        boolean any = false;
        // An empty collection skips the scan and stores false. Otherwise the scan stops at the
        // first match: with three purchases where the second removes ads, the third is never
        // checked and true is stored.
        if (!(purchaseList instanceof Collection) || !((Collection) purchaseList).isEmpty()) {
            Iterator iterator = purchaseList.iterator();
            while (iterator.hasNext()) {
                Purchase element = (Purchase) iterator.next();
                if (this.getBillingRepository().isRemoveAdsPurchase(element)) {
                    any = true;
                    break;
                }
            }
        }
        prefs.putBoolean("remove_ads_purchased", any);
        this.getAdFreeLiveData().i(Boolean.TRUE);
    }

    /**
     * The callback passed in below runs onConsentFormLoaded, which calls onCompletion only after
     * the app is marked initialized.
     */
    @Override
    public void initialize(final w8.a_2 onCompletion) {
        k_2.e(onCompletion, "onCompletion");
        s_2.a_2 builder = new s_2.a_2();
        // The two ID strings are handed to the configuration builder, and the built configuration
        // is passed to MobileAds before the second MobileAds call that starts the SDK.
        final List testDeviceIds = l_2.h(new String[]{"0E3A428C74A3E0841106291C5134E0A6", "1E6C6FE557A18EF6E22952DD14695F88"});
        final s_2 configuration = builder.b(testDeviceIds).a();
        k_2.d(configuration, "build(...)");
        MobileAds.b(configuration);
        MobileAds.a(this, status -> onConsentFormLoaded(this, onCompletion, status));
    }

    @Override
    public boolean canShowInterstitial() {
        return this.getInterstitialAd() != null;
    }

    /**
     * The listener may be null; the load callback checks it before each call.
     */
    @Override
    public void loadAppOpenAd(final AdCallback listener) {
        final String string = this.getString(R.string.app_open_ad_unit_id);
        final f_2 c = new f_2.a_2().c();
        final v3.a_2.a_3 loadCallback = new v3.a_2.a_3() {
            // b receives the loaded ad as Object and casts it before storing it through
            // onAdLoaded.
            @Override
            public void b(final Object loadedAd) {
                this.onAdLoaded((v3.a_2) loadedAd);
            }

            public void onAdLoaded(final v3.a_2 ad) {
                k_2.e(ad, "ad");
                FlavorAndroidApp.this.appOpenAd = ad;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            // On failure the stored appOpenAd is left as it was; only the listener is told.
            @Override
            public void a(final t3.l_2 loadAdError) {
                k_2.e(loadAdError, "loadAdError");
                if (listener != null) {
                    listener.onAdFailedToLoad();
                }
            }
        };
        v3.a_2.c(this, string, c, loadCallback);
    }

    @Override
    public void loadBanner(final ViewGroup adViewContainer, final WindowManager windowManager) {
        k_2.e(adViewContainer, "adViewContainer");
        k_2.e(windowManager, "windowManager");
        // Old views are removed before any early return, so an ad-free app or a pending retry
        // leaves the container empty.
        adViewContainer.removeAllViews();
        if (AdManagerBase.Companion.isAdFree()) {
            return;
        }
        if (!this.isInitialized()) {
            // Load the banner again once the ads SDK has finished initializing.
            final class LoadBannerRetry extends x8.l_2 implements w8.a_2 {
                LoadBannerRetry() {
                    super(0);
                }

                public final void retry() {
                    FlavorAndroidApp.this.loadBanner(adViewContainer, windowManager);
                }

                @Override
                public Object b() {
                    retry();
                    return l8.s_2.a;
                }
            }
            this.initialize(new LoadBannerRetry());
            return;
        }

        int actualWidth;
        // From API 30 the width comes from the container, or from the window bounds while the
        // container is not laid out yet. Example: container width 0, bounds 1080 px, density 2.625
        // gives 1080 / 2.625 = 411.4, cut to 411.
        if (Build.VERSION.SDK_INT >= 30) {
            final Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
            k_2.d(bounds, "getBounds(...)");
            final int adWidth = adViewContainer.getWidth();
            if (adWidth == 0) {
                actualWidth = bounds.width();
            }
            else {
                actualWidth = adWidth;
            }
            final float density = this.getResources().getDisplayMetrics().density;
            actualWidth = (int)(actualWidth / density);
        }
        else {
            // Before API 30 the whole display width is used, not the container width, divided by
            // density in the same way.
            final DisplayMetrics outMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(outMetrics);
            final float widthPixels = outMetrics.widthPixels;
            final float density = outMetrics.density;
            actualWidth = (int)(widthPixels / density);
        }
        // The size is worked out from the width in density units found above.
        final g_2 currentOrientationAnchoredAdaptiveBannerAdSize = g_2.a(this, actualWidth);
        k_2.d(currentOrientationAnchoredAdaptiveBannerAdSize, "getCurrentOrientationAnc\u2026AdaptiveBannerAdSize(...)");
        final j_2 adView = new h_2(this);
        adView.setAdSize(currentOrientationAnchoredAdaptiveBannerAdSize);
        adView.setAdUnitId(this.getString(R.string.banner_ad_unit_id));
        adView.b(new f_2.a_2().c());
        adViewContainer.addView(adView);
    }


    /**
     * Like loadBanner, an early call starts initialize with a completion that calls this method
     * again after the flag is set.
     */
    @Override
    public void loadInterstitial(final AdCallback listener) {
        if (!this.isInitialized()) {
            // Load the interstitial again once the ads SDK has finished initializing.
            final class LoadInterstitialRetry extends x8.l_2 implements w8.a_2 {
                LoadInterstitialRetry() {
                    super(0);
                }

                public final void retry() {
                    FlavorAndroidApp.this.loadInterstitial(listener);
                }

                @Override
                public Object b() {
                    retry();
                    return l8.s_2.a;
                }
            }
            this.initialize(new LoadInterstitialRetry());
            return;
        }
        // A later successful load replaces any interstitial still stored.
        final e4.b_2 loadCallback = new e4.b_2() {
            @Override
            public void b(final Object loadedAd) {
                this.onAdLoaded((e4.a_2) loadedAd);
            }

            public void onAdLoaded(final e4.a_2 ad) {
                k_2.e(ad, "ad");
                FlavorAndroidApp.this.interstitialAd = ad;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void a(final t3.l_2 error) {
                k_2.e(error, "error");
                if (listener != null) {
                    listener.onAdFailedToLoad();
                }
            }
        };
        e4.a_2.b(this, this.getString(R.string.interstitial_ad_unit_id), new f_2.a_2().c(), loadCallback);
    }

    @Override
    public void showAppOpenAd(final Activity activity) {
        k_2.e(activity, "activity");
        final v3.a_2 appOpenAd = this.appOpenAd;
        // With no stored ad nothing happens; the callback is set before e(activity) so it is
        // already attached when the show starts.
        if (appOpenAd != null) {
            appOpenAd.d(new t3.k_2() {
                @Override
                public void e() {
                    FlavorAndroidApp.this.appOpenAd = null;
                }
            });
            appOpenAd.e(activity);
        }
    }

    @Override
    public void showInterstitial(final androidx.fragment.app.j_2 activity, final AdCallback listener) {
        k_2.e(activity, "activity");
        final e4.a_2 interstitialAd = this.getInterstitialAd();
        // Does nothing when the app is ad-free or no ad is stored, and the listener then gets no
        // call.
        if (interstitialAd != null) {
            this.attachFullScreenCallback(interstitialAd, listener);
            interstitialAd.e(activity);
        }
    }

    /**
     * Both callbacks are installed before the ad is shown by showInterstitial.
     */
    private final void attachFullScreenCallback(final e4.a_2 ad, final AdCallback listener) {
        ad.c(new t3.k_2() {
            @Override
            public void e() {
                // Clearing the field here means canShowInterstitial stays false until
                // loadInterstitial stores a new ad.
                FlavorAndroidApp.this.interstitialAd = null;
                if (listener != null) {
                    listener.onAdShown();
                }
            }

            @Override
            public void b() {
                AdManagerBase.refreshAds$default(FlavorAndroidApp.this, null, 1, null);
                if (listener != null) {
                    listener.onAdDismissed();
                }
            }
        });
    }

    /**
     * The SDK and the purchase state are left as they are.
     */
    @Override
    public void releaseAds() {
        this.appOpenAd = null;
        this.interstitialAd = null;
    }

    @Override
    public void onCreate() {
        // The ad module is installed only after the base class has finished its own onCreate.
        super.onCreate();
        this.installAdModule(new AdModule());
    }

    /**
     * The order matters: setting the flag first lets the retry completions pass their
     * isInitialized checks instead of calling initialize again.
     */
    private static final void onConsentFormLoaded(final FlavorAndroidApp app, final w8.a_2 onCompletion, final z3.b_2 status) {
        k_2.e(app, "this$0");
        k_2.e(onCompletion, "$onCompletion");
        k_2.e(status, "it");
        app.setInitialized(true);
        AdManagerBase.refreshAds$default(app, null, 1, null);
        onCompletion.b();
    }
}
