/*
 * Static helpers shared across screens: they show dialogs, convert units and dates, decode Base64
 * images, and read resource strings and the device id through the application object returned by
 * AndroidApp.getInstance(). dpToPx and getAndroidId catch any failure and return 0 or an empty
 * string instead of throwing. The string helpers and createProgressDialog let exceptions reach the
 * caller.
 */
package com.example.forbis.pdfscanner.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.provider.Settings;
import android.util.Base64;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.AndroidApp;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtils
{
    /**
     * Shows a dialog only when the intent carries both the "title" and the "message" string
     * extras. Any exception while building or showing it is ignored, so a missing extra or an
     * unusable context makes the call do nothing.
     */
    public static void showAlert(Intent intent, Context context)
    {
        try {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            if ((title != null) && (message != null)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setMessage(message);
                alert.setTitle(title);
                alert.setPositiveButton("OK", null);
                alert.create().show();
            }
        } catch (Throwable ignored) {}
    }

    public static int dpToPx(int dp)
    {
        try {
            // Scales by the horizontal screen density against the 160 dpi baseline. On a 320 xdpi
            // screen, 9 dp gives round(9 * 2) = 18 px. Any failure, such as the application
            // instance not existing yet, yields 0.
            return Math.round((float) dp * (AndroidApp.getInstance().getResources().getDisplayMetrics().xdpi / 160));
        } catch (Throwable e) {
            return 0;
        }
    }

    public static String formatDate(long timestamp, String format)
    {
        // A new formatter is built on each call with the default locale. An invalid pattern makes
        // SimpleDateFormat throw IllegalArgumentException to the caller.
        return (new SimpleDateFormat(format)).format(new Date(timestamp));
    }

    public static Bitmap decodeBase64Image(String base64Image)
    {
        if ((base64Image != null) && !base64Image.equals("")) {
            // Null or empty input returns null, and BitmapFactory also returns null for bytes it
            // can't decode.
            byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
            if (decodedBytes != null) {
                return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            }
        }

        return null;
    }

    public static String getDefaultDocumentName()
    {
        return AndroidApp.getInstance().getString(R.string.default_document_name);
    }

    public static String getDefaultPageName()
    {
        return AndroidApp.getInstance().getString(R.string.default_page_name);
    }

    public static String getAndroidId()
    {
        try {
            return Settings.Secure.getString(AndroidApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getStringResource(int resourceId)
    {
        return AndroidApp.getInstance().getString(resourceId);
    }

    /**
     * setContentView runs after show(), which replaces the dialog's default layout with
     * progress_dialog, and the two ids below are then looked up in that layout. The dialog cannot
     * be cancelled by the user, so the caller must dismiss it.
     */
    public static ProgressDialog createProgressDialog(AppCompatActivity activity, String text)
    {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.show();
        progress.setContentView(R.layout.progress_dialog);
        TextView message = progress.findViewById(R.id.progress_message);
        message.setText(text);
        progress.setCancelable(false);
        ((ProgressBar) progress.findViewById(R.id.progressbar)).getIndeterminateDrawable().setColorFilter(Color.parseColor("#00b392"), PorterDuff.Mode.SRC_IN);
        return progress;
    }
}
