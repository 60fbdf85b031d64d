/*
 * Opens the settings screen from the document list's menu and checks each row's effect: link rows
 * start ACTION_VIEW intents, support wraps a mailto ACTION_SENDTO intent in a chooser, cookies
 * opens a list dialog, and remove ads starts a purchase that fails on this device. Every test goes
 * through openSettings, which calls acceptPrivacy before launching.
 */
package com.example.forbis.pdfscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.document.pdfscanner.R;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class SettingsTest extends AppTest {

    private Activity openSettings() {
        acceptPrivacy();
        Activity list = AppHost.startFromLauncher();
        // The settings screen is the activity the list starts after this menu click, taken with
        // AppHost.next.
        shadowOf(list).clickMenuItem(R.id.settings);
        return AppHost.next(list);
    }

    @Test
    public void eachRowDoesWhatItSays() {
        Activity settings = openSettings();
        assertEquals(SettingsActivity.class, settings.getClass());

        click(settings, R.id.privacy);
        // getNextStartedActivity removes each intent as it returns it, so the later calls see the
        // terms and support intents in turn rather than this one again.
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(settings.getString(R.string.privacy_url), privacy.getDataString());

        click(settings, R.id.terms);
        assertEquals(settings.getString(R.string.terms_url), shadowOf(settings).getNextStartedActivity().getDataString());

        click(settings, R.id.support);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real email intent in EXTRA_INTENT; for mailto:address the
        // scheme-specific part is the address itself.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(settings.getString(R.string.support_email), email.getData().getSchemeSpecificPart());

        click(settings, R.id.cookies_settings);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AlertDialog cookies = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Analytical cookies", cookies.getListView().getAdapter().getItem(0));
    }

    @Test
    public void removeAdsStartsThePurchaseWhichThisDeviceCannotPay() {
        Activity settings = openSettings();
        View removeAds = settings.findViewById(R.id.remove_ads);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        // Setting an empty list first lets the null read below show that the purchase flow wrote
        // to purchases, instead of the value never having been set.
        app.purchases.setValue(Collections.emptyList());

        removeAds.performClick();
        AppHost.idle();

        // The purchase flow connects to Play billing, which this device lacks: its failure posts
        // no purchases, and the ads stay.
        assertNull(app.purchases.getValue());
        assertFalse(app.adsRemoved);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        // The banner container still holds exactly one child after the failed purchase.
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.banner_ad_container)).getChildCount());
    }
}
