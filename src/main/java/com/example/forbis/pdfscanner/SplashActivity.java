/*
 * Shows no screen of its own. Navigation waits for the interstitial load to end either way, so a
 * failed load never blocks startup.
 */
package com.example.forbis.pdfscanner;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.forbis.pdfscanner.helpers.EmptyCallbacks;
import com.example.forbis.pdfscanner.helpers.PreferenceStore;

/**
 * Launcher screen. Starts the ads and waits until the first interstitial has loaded or failed, then
 * opens the consent screen until privacy is accepted, and the document list after that. Extras,
 * such as a notification's title and message, are passed on.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidApp.getInstance().initializeAds();
        // Both outcomes lead on, since only the next screen matters here.
        AndroidApp.getInstance().loadInterstitialAd(new EmptyCallbacks() {
            @Override
            public void onAdLoaded() {
                openNextScreen();
            }

            @Override
            public void onAdFailedToLoad() {
                openNextScreen();
            }
        });
    }

    private void openNextScreen() {
        // Once finish has run, a later callback finds the activity finishing and starts nothing
        // more.
        if (isFinishing()) {
            return;
        }
        boolean privacyAccepted = PreferenceStore.getInstance().getBoolean("privacy_accepted");
        Intent intent = new Intent(this, privacyAccepted ? MainActivity.class : AcceptPrivacyActivity.class);
        // Copies every extra, so whatever the launch intent carried reaches the next screen.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finished so that Back from the next screen does not return here.
        finish();
    }
}
