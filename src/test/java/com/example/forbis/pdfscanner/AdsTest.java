/*
 * Checks the ad rules through AndroidApp. The tests cover which screens get a banner, how the
 * interstitial is loaded, shown and reloaded, how often the boot and in-app counters allow one,
 * and how a remove-ads purchase switches all of it off. Most tests set app.adsRemoved and
 * preference values directly. The last two feed purchases in through the billing side instead.
 * Each test starts from AppTest's reset.
 */
package com.example.forbis.pdfscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.helpers.EmptyCallbacks;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdsTest extends AppTest {

    private static ViewGroup banner(Activity screen) {
        return screen.findViewById(R.id.banner_ad_container);
    }

    private static Purchase purchase(String sku, int state) throws JSONException {
        // Builds a store purchase from JSON with the given product and state; the signature text
        // is not a real signature.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"t-" + sku + "\"}", "signature");
    }

    @Test
    public void eachScreenWithABannerContainerGetsOneBannerAndNoneOnceAdsAreRemoved() throws Exception {
        storeDocument("Receipts", 2);
        List<Class<? extends Activity>> screens = Arrays.asList(MainActivity.class, SettingsActivity.class,
                GalleryDetailActivity.class, GalleryItemActivity.class);
        for (Class<? extends Activity> screen : screens) {
            // setup runs the activity through create, start and resume, so the banner is placed by
            // then.
            ViewGroup container = banner(Robolectric.buildActivity(screen).setup().get());
            assertEquals(screen.getSimpleName(), 1, container.getChildCount());
            assertTrue(container.getChildAt(0) instanceof AdView);
        }

        // Set directly; every screen built afterwards must leave its container empty.
        app.adsRemoved = true;
        for (Class<? extends Activity> screen : screens) {
            assertEquals(screen.getSimpleName(), 0, banner(Robolectric.buildActivity(screen).setup().get()).getChildCount());
        }
    }

    @Test
    public void interstitialIsShownOnceThenTheNextOneIsPreloaded() {
        List<String> events = new ArrayList<>();
        EmptyCallbacks callbacks = new EmptyCallbacks() {
            @Override public void onAdLoaded() { events.add("loaded"); }
            @Override public void onAdShown() { events.add("shown"); }
            @Override public void onAdDismissed() { events.add("dismissed"); }
        };
        app.loadInterstitialAd(callbacks);
        // Loading is asynchronous: nothing is ready until the main looper runs.
        assertFalse(app.isInterstitialLoaded());
        AppHost.idle();
        assertTrue(app.isInterstitialLoaded());

        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.showInterstitialWithCallback((MainActivity) screen, callbacks);
        // With a loaded ad, showing fires shown and dismissed at once in this environment, with no
        // idling in between.
        assertEquals(Arrays.asList("loaded", "shown", "dismissed"), events);
        // The shown ad is gone; the next one is on its way.
        assertFalse(app.isInterstitialLoaded());
        // A second show with nothing loaded must fire no callback, so the count stays at 3.
        app.showInterstitialWithCallback((MainActivity) screen, callbacks);
        assertEquals(3, events.size());
        AppHost.idle();
        assertTrue(app.isInterstitialLoaded());
    }

    @Test
    public void bootAdsShowOnTheFirstStartThenEveryNthStart() {
        preferences.putInt("adFrequency_boot", 3);
        // The very first boot call shows an ad. After it, with frequency 3, every third call does.
        assertTrue(app.shouldDisplayInterstitial(true));
        // Six further calls: the third and sixth return true.
        assertEquals(Arrays.asList(false, false, true, false, false, true), calls(6, true));
    }

    @Test
    public void inAppAdsShowOnEveryNthCallOnlyWhileSwitchedOn() {
        preferences.putInt("adFrequency", 2);
        // In-app ads stay off until displayInterstitialAd is set, whatever the frequency.
        assertEquals(Arrays.asList(false, false, false), calls(3, false));
        preferences.putBoolean("displayInterstitialAd", true);
        // With frequency 2, every second call shows.
        assertEquals(Arrays.asList(false, true, false, true), calls(4, false));
        preferences.putInt("adFrequency", 0);
        // A frequency of 0 shows none.
        assertEquals(Arrays.asList(false, false, false), calls(3, false));
    }

    @Test
    public void noInterstitialWithoutNetworkOrAfterRemoval() {
        preferences.putBoolean("displayInterstitialAd", true);
        preferences.putInt("adFrequency", 1);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, neither kind may show.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList(false, false), Arrays.asList(app.shouldDisplayInterstitial(true), app.shouldDisplayInterstitial(false)));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(app.shouldDisplayInterstitial(false));
        // Removed ads win over a working network and an enabled switch.
        app.adsRemoved = true;
        assertEquals(Arrays.asList(false, false), Arrays.asList(app.shouldDisplayInterstitial(true), app.shouldDisplayInterstitial(false)));
    }

    private List<Boolean> calls(int count, boolean fromAppBoot) {
        List<Boolean> answers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            answers.add(app.shouldDisplayInterstitial(fromAppBoot));
        }
        return answers;
    }

    @Test
    public void aPurchasedRemoveAdsHidesTheRowAndTheBannerOfTheSettingsScreen() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A remove_ads purchase in state 4 does not count.
        app.purchases.setValue(Arrays.asList(purchase("remove_ads", 4), purchase("other", 0)));
        assertFalse(app.adsRemoved);

        // Only a remove_ads purchase in state 0 removes ads, wherever it sits in the list.
        app.purchases.setValue(Arrays.asList(purchase("other", 0), purchase("remove_ads", 0)));

        assertTrue(app.adsRemoved);
        // The settings screen built before the purchase reacts to it: its remove-ads row hides and
        // its banner goes away.
        assertEquals(View.GONE, settings.findViewById(R.id.remove_ads).getVisibility());
        assertEquals(0, banner(settings).getChildCount());
    }

    @Test
    public void purchasesFromTheStoreAreRefusedWithoutTheAppsKey() throws Exception {
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // Feeds the billing callback directly, as the store would report a new purchase.
        app.adSettings.onPurchasesUpdated(ok, Arrays.asList(purchase("remove_ads", 0)));
        AppHost.idle();

        // The unverified purchase never reaches the observed list, and a refresh does not remove
        // ads either.
        assertEquals(0, app.purchases.getValue().size());
        app.refreshPurchases();
        assertFalse(app.adsRemoved);
    }
}
