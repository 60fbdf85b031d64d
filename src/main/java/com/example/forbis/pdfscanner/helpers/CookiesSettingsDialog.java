/*
 * Builds a consent dialog with two checkboxes, analytical and marketing. Their starting state is
 * read from PreferenceStore when the object is constructed. Each toggle is saved at once and
 * mirrored into Firebase Analytics, and the listener keeps the two boxes consistent by
 * programmatically clicking the other row. The list view is captured only after super.create(), so
 * the listener relies on create() having run before any click.
 */
package com.example.forbis.pdfscanner.helpers;

import android.content.Context;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.document.pdfscanner.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public final class CookiesSettingsDialog extends AlertDialog.Builder
{
    /**
     * Labels come from the cookies_settings array. Index 0 is analytical and index 1 is marketing,
     * matching the order of the checked-state array and the which argument.
     */
    private final String[] cookieOptions;
    private final Boolean analyticalCookiesEnabled;
    private final Boolean marketingCookiesEnabled;
    private final FirebaseAnalytics analytics;
    private ListView listView;

    public CookiesSettingsDialog(Context context)
    {
        super(context);
        this.analyticalCookiesEnabled = PreferenceStore.getInstance().getBoolean("analytical_cookies_enabled");
        this.marketingCookiesEnabled = PreferenceStore.getInstance().getBoolean("marketing_cookies_enabled");
        this.cookieOptions = context.getResources().getStringArray(R.array.cookies_settings);
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public AlertDialog create() {
        setTitle(R.string.cookies_settings);
        setCancelable(false);
        setPositiveButton(R.string.save, null);

        // The Save button has no listener because every change is already stored when a box
        // toggles. Since the dialog is not cancellable, only that button closes it.
        setMultiChoiceItems(cookieOptions,
                new boolean[] { analyticalCookiesEnabled, marketingCookiesEnabled },
                (dialog, which, isChecked) -> {
                    if (which == 0) {
                        PreferenceStore.getInstance().putBoolean("analytical_cookies_enabled", isChecked);
                        if (!isChecked) {
                            // Marketing cookies cannot stay enabled without analytical ones
                            PreferenceStore.getInstance().putBoolean("marketing_cookies_enabled", Boolean.FALSE);
                            if (listView.isItemChecked(1)) {
                                // performItemClick toggles row 1 and runs this listener again with
                                // which 1 and false, which stores false again and clears the ad
                                // property. The isItemChecked test keeps an already cleared box
                                // from being ticked back on.
                                listView.performItemClick(listView, 1, 0L);
                            }

                            analytics.setUserProperty("allow_personalized_ads", "false");
                        }
                        // Analytics collection follows the analytical box in both directions.
                        analytics.setAnalyticsCollectionEnabled(isChecked);
                    } else {
                        PreferenceStore.getInstance().putBoolean("marketing_cookies_enabled", isChecked);
                        if (isChecked) {
                            // Enabling marketing cookies also enables analytical ones
                            analytics.setUserProperty("allow_personalized_ads", "true");
                            analytics.setAnalyticsCollectionEnabled(true);
                            PreferenceStore.getInstance().putBoolean("analytical_cookies_enabled", Boolean.TRUE);
                            if (!listView.isItemChecked(0)) {
                                // Clicking row 0 re-enters the listener with which 0 and true,
                                // which stores true and enables collection again. The check keeps
                                // it from unticking a box that was already set.
                                listView.performItemClick(listView, 0, 0L);
                            }
                        } else {
                            analytics.setUserProperty("allow_personalized_ads", "false");
                        }
                    }
                }
        );

        AlertDialog dialog = super.create();
        // Assigned after super.create() because the list view exists only once the dialog is
        // built. The listener above reads and clicks rows through this field.
        this.listView = dialog.getListView();
        return dialog;
    }
}
