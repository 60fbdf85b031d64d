/*
 * Builds a settings screen with a banner ad, rows for cookie consent, privacy policy, terms and
 * support email, and a remove-ads row. onCreate inflates SettingsBinding, asks the app instance to
 * load a banner into bannerAdContainer, and wires each row's click to a static helper that
 * receives the activity. While ads are not removed, the remove-ads row is shown and the app's
 * purchases LiveData is observed. Each update reruns refreshPurchases and, once adsRemoved is
 * true, hides the row and empties the banner container. Subclasses supply launchPurchase, which
 * the remove-ads row triggers.
 */
package com.example.forbis.pdfscanner;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.binding.SettingsBinding;
import com.example.forbis.pdfscanner.helpers.CookiesSettingsDialog;

import java.util.List;

public abstract class BaseAdActivity extends AppCompatActivity {

    private SettingsBinding binding;
    /**
     * Created on the first cookies-settings click and reused afterwards, so repeated taps show the
     * same dialog instance.
     */
    private AlertDialog consentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = SettingsBinding.inflate(getLayoutInflater());
        // binding has to be assigned here, before any click or observer can fire, because the
        // static helpers read its fields.
        setContentView(binding.getRoot());
        // Initialize banner
        AndroidApp.getInstance().loadBannerAd(binding.bannerAdContainer, getWindowManager().getDefaultDisplay());
        // The lambdas pass this activity explicitly because the helpers are static and reach
        // instance state only through that argument.
        binding.cookiesSettings.setOnClickListener(v -> showConsentDialog(this, v));
        binding.privacy.setOnClickListener(v -> openPrivacyPolicy(this, v));
        binding.terms.setOnClickListener(v -> openTerms(this, v));
        binding.support.setOnClickListener(v -> sendSupportEmail(this, v));

        // Checked once at creation: if ads are already removed, no observer is registered and the
        // row keeps the visibility the layout gives it.
        if (!AndroidApp.getInstance().adsRemoved) {
            final LinearLayout removeAds = binding.removeAds;
            removeAds.setVisibility(View.VISIBLE);
            removeAds.setOnClickListener(v -> onRemoveAdsClick(this, v));

            // Create observer to check if purchase of ads has been made
            AndroidApp.getInstance().purchases.observe(this, purchases -> updateAdVisibility(this, purchases));
        }
    }

    private static final void showConsentDialog(BaseAdActivity activity, View view) {
        if (activity.consentDialog == null) {
            activity.consentDialog = new CookiesSettingsDialog(activity).create();
        }
        Dialog dialog = activity.consentDialog;
        if (dialog != null) {
            dialog.show();
        }
    }

    private static final void openPrivacyPolicy(BaseAdActivity activity, View view) {
        activity.openUrl(activity.getString(R.string.privacy_url));
    }

    private static final void openTerms(BaseAdActivity activity, View view) {
        activity.openUrl(activity.getString(R.string.terms_url));
    }

    private static final void sendSupportEmail(BaseAdActivity activity, View view) {
        // Builds a mailto URI from the support_email string; the chooser lets the user pick a mail
        // app.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", activity.getString(R.string.support_email), null));
        activity.startActivity(Intent.createChooser(emailIntent, ""));
    }

    private static final void onRemoveAdsClick(BaseAdActivity activity, View view) {
        activity.launchPurchase();
    }

    /**
     * When adsRemoved becomes true, the row is hidden and the banner view removed; the banner is
     * not loaded again, so the container stays empty for this activity.
     */
    private static final void updateAdVisibility(BaseAdActivity activity, List purchases) {
        // Purchase has been made, remove ads
        AndroidApp.getInstance().refreshPurchases();
        if (AndroidApp.getInstance().adsRemoved) {
            activity.binding.removeAds.setVisibility(View.GONE);
            activity.binding.bannerAdContainer.removeAllViews();
        }
    }

    /**
     * startActivity throws ActivityNotFoundException if no installed app can view the URL.
     */
    private final void openUrl(String url) {
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
    }

    // Called when the remove ads button is clicked
    public abstract void launchPurchase();
}
