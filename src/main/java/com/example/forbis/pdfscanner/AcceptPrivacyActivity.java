/*
 * Shows the privacy consent screen and records the user's cookie choice before opening
 * MainActivity. On creation it may show an interstitial that is already loaded. It then rewrites
 * the second privacy text so its "cookies_settings" link opens a cookie settings dialog instead of
 * acting as a URL. Pressing next turns on both cookie preferences and analytics collection unless
 * that dialog has been dismissed, then marks privacy as accepted and replaces this screen with
 * MainActivity.
 */
package com.example.forbis.pdfscanner;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.binding.AcceptPrivacyBinding;
import com.example.forbis.pdfscanner.helpers.CookiesSettingsDialog;
import com.example.forbis.pdfscanner.helpers.PreferenceStore;
import com.google.firebase.analytics.FirebaseAnalytics;

public final class AcceptPrivacyActivity extends AppCompatActivity {

    private AcceptPrivacyBinding binding;
    private FirebaseAnalytics firebaseAnalytics;

    private AlertDialog cookiesDialog;
    /**
     * Set once the cookie settings dialog is dismissed, and kept in the saved state; while it is
     * true, the next button leaves the choices made in the dialog untouched.
     */
    private boolean cookieDialogDismissed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dismissal before the screen was recreated, e.g. on rotation, still counts.
        cookieDialogDismissed = savedInstanceState != null && savedInstanceState.getBoolean("cookie_dialog_dismissed");
        binding = AcceptPrivacyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Glide.with(this).load(R.drawable.bg_accept_privacy).into(binding.backgroundImage);

        if (AndroidApp.getInstance().isInterstitialLoaded()) {
            AndroidApp.getInstance().showInterstitial(this);
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Create spannable text
        CharSequence text = getText(R.string.privacy_policy_text_2);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int length = text.length();
        // Scans the whole text for URL spans; only a span whose URL is exactly "cookies_settings"
        // is replaced, and other links keep their normal behaviour.
        URLSpan[] urlSpans = builder.getSpans(0, length, URLSpan.class);
        for (URLSpan span : urlSpans) {
            if ("cookies_settings".equals(span.getURL())) {
                builder.setSpan(
                        new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // The dialog is built once and reused on later clicks. Both cookie
                                // preferences are cleared only on the first click, before the
                                // dialog is built.
                                if (cookiesDialog == null) {
                                    PreferenceStore.getInstance().putBoolean("analytical_cookies_enabled", false);
                                    PreferenceStore.getInstance().putBoolean("marketing_cookies_enabled", false);
                                    cookiesDialog = new CookiesSettingsDialog(AcceptPrivacyActivity.this).create();
                                    // Any dismissal, however the dialog is closed, sets the flag
                                    // that the next button checks.
                                    cookiesDialog.setOnDismissListener(di -> cookieDialogDismissed = true);
                                }
                                if (cookiesDialog != null) {
                                    cookiesDialog.show();
                                }
                            }
                        },
                        builder.getSpanStart(span),
                        builder.getSpanEnd(span),
                        builder.getSpanFlags(span));
                // The original URLSpan is removed after its range and flags are copied, so a tap
                // runs only the ClickableSpan above and not a URL action.
                builder.removeSpan(span);
            }
        }
        binding.secondPrivacyText.setText(builder);
        // LinkMovementMethod is needed for taps on the spans to reach their onClick.
        binding.secondPrivacyText.setMovementMethod(LinkMovementMethod.getInstance());

        binding.privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        binding.nextButton.setOnClickListener(v -> {

            // When the dialog was never dismissed, both cookie kinds, personalised ads and
            // analytics collection are switched on.
            if (!cookieDialogDismissed) {
                PreferenceStore.getInstance().putBoolean("analytical_cookies_enabled", true);
                PreferenceStore.getInstance().putBoolean("marketing_cookies_enabled", true);
                firebaseAnalytics.setUserProperty("allow_personalized_ads", "true");
                firebaseAnalytics.setAnalyticsCollectionEnabled(true);
            }

            PreferenceStore.getInstance().putBoolean("privacy_accepted", true);

            Intent i = new Intent(AcceptPrivacyActivity.this, MainActivity.class);
            i.putExtra("privacy_accepted", true);
            startActivity(i);
            // Finishing removes this screen from the back stack, so going back from MainActivity
            // does not return here.
            finish();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("cookie_dialog_dismissed", cookieDialogDismissed);
    }
}
