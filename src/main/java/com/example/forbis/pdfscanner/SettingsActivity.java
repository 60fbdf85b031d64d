/*
 * Inherits its screen from BaseAdActivity and answers the remove-ads request by starting the
 * shared BillingManager's purchase flow for this activity.
 */
package com.example.forbis.pdfscanner;

import com.example.forbis.pdfscanner.billing.BillingManager;

/**
 * The settings screen; its remove-ads row starts the in-app purchase.
 */
public class SettingsActivity extends BaseAdActivity {

    @Override
    public void launchPurchase() {
        BillingManager.companion.getInstance().launchPurchaseFlow(this);
    }
}
