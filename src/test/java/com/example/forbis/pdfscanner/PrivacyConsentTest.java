/*
 * Checks the first-run privacy consent screen and its cookie-settings dialog. Next records consent
 * and the two cookie flags in the app preferences, finishes the consent screen and opens
 * MainActivity; from then on the launcher goes straight to MainActivity. The dialog, opened from
 * the single link in the second privacy text, writes each choice to the preferences as soon as it
 * is made and ties the two choices together. Those choices survive the activity being recreated
 * and are not overwritten by Next.
 */
package com.example.forbis.pdfscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.document.pdfscanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class PrivacyConsentTest extends AppTest {

    @Test
    public void firstStartAsksForConsentAndNextOpensTheDocumentList() {
        Activity consent = AppHost.startFromLauncher();
        assertEquals(AcceptPrivacyActivity.class, consent.getClass());

        click(consent, R.id.button_next);

        // With the dialog never opened, Next turns on both cookie flags together with the consent
        // flag.
        assertTrue(preferences.getBoolean("privacy_accepted"));
        assertTrue(preferences.getBoolean("analytical_cookies_enabled"));
        assertTrue(preferences.getBoolean("marketing_cookies_enabled"));
        assertTrue(consent.isFinishing());
        assertEquals(MainActivity.class, AppHost.follow(consent).getClass());
        // Once consent is stored, a fresh launch from the launcher skips the consent screen.
        assertEquals(MainActivity.class, AppHost.startFromLauncher().getClass());
    }

    @Test
    public void cookieSettingsLinkOpensTheDialogWhoseChoicesAreKeptWhenTheScreenTurns() {
        ActivityController<AcceptPrivacyActivity> screen = Robolectric.buildActivity(AcceptPrivacyActivity.class).setup();
        Activity consent = screen.get();
        TextView text = consent.findViewById(R.id.privacy_text_2);
        // The second privacy text is expected to contain exactly one clickable span, which opens
        // the cookie-settings dialog.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);

        links[0].onClick(text);
        AppHost.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView choices = dialog.getListView();
        // Passing true as the default means this holds only if false is already stored when the
        // dialog shows, so opening the dialog writes analytical cookies as off.
        assertFalse(preferences.getBoolean("analytical_cookies_enabled", true));
        // Marketing needs analytical cookies, so checking it checks both.
        choices.performItemClick(choices, 1, 0);
        assertTrue(preferences.getBoolean("analytical_cookies_enabled"));
        assertTrue(preferences.getBoolean("marketing_cookies_enabled"));
        assertTrue(choices.isItemChecked(0));
        // Unchecking analytical cookies unchecks marketing too.
        choices.performItemClick(choices, 0, 0);
        assertFalse(preferences.getBoolean("analytical_cookies_enabled"));
        assertFalse(preferences.getBoolean("marketing_cookies_enabled"));
        assertFalse(choices.isItemChecked(1));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Recreating the activity, as a rotation does, must not reset the stored choices, so Next
        // afterwards still finds both cookie flags off.
        consent = screen.recreate().get();
        click(consent, R.id.button_next);

        // After the dialog was dismissed, Next keeps the user's choices, also on a recreated screen.
        assertTrue(preferences.getBoolean("privacy_accepted"));
        assertFalse(preferences.getBoolean("analytical_cookies_enabled"));
        assertFalse(preferences.getBoolean("marketing_cookies_enabled"));
    }
}
