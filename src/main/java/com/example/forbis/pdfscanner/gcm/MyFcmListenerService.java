/*
 * Receives Firebase Cloud Messaging data messages, turns them into system notifications, and
 * passes new registration tokens to ApiClient. onMessageReceived reads "type", "message" and
 * "data" from the payload and hands them to showNotification. That method parses data as JSON,
 * picks a tap action by type, and builds the notification. A large icon can come inline as base64
 * or from a URL. For a URL it is downloaded on a background task, which then posts the
 * notification itself. Failures are logged or ignored, so a malformed data field loses that
 * notification without crashing the service.
 */
package com.example.forbis.pdfscanner.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.AndroidApp;
import com.example.forbis.pdfscanner.SplashActivity;
import com.example.forbis.pdfscanner.api.ApiClient;
import com.example.forbis.pdfscanner.helpers.AppUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Type 1 opens the JSON "url" in a browser, type 2 opens SplashActivity with no extras, and
     * any other value, including the default 0, opens SplashActivity with title and message
     * extras.
     */
    public static void showNotification(int type, final String message, final String dataString, Context context) {

        try {
            // If dataString cannot be parsed, the outer catch logs the error and no notification
            // is posted.
            JSONObject data = new JSONObject(dataString);
            String title = AndroidApp.getInstance().getString(R.string.app_name);

            // The title stays the app name when the JSON has no "title" key.
            try {
                title = data.getString("title");
            } catch (Throwable e) {

            }

            PendingIntent pendingIntent;
            switch (type) {
                case 1:
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    // A type-1 payload without "url" throws here and ends in the outer catch, so
                    // nothing is shown.
                    browserIntent.setData(Uri.parse(data.getString("url")));
                    pendingIntent = PendingIntent.getActivity(context, 0, browserIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    break;

                case 2:
                    final Intent activityToStart2 = new Intent(context, SplashActivity.class);
                    activityToStart2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // FLAG_ONE_SHOT means this pending intent can be sent only once.
                    // Each notification gets its own request code, so it never shares a pending
                    // intent with an earlier one.
                    pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), activityToStart2, PendingIntent.FLAG_ONE_SHOT);
                    break;

                default:
                    // Only this branch carries title and message into SplashActivity.
                    final Intent activityToStart = new Intent(context, SplashActivity.class);
                    activityToStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityToStart.putExtra("title", title);
                    activityToStart.putExtra("message", message);
                    // The cast keeps the low 32 bits of the time, which still differ for
                    // notifications built in different milliseconds.
                    pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), activityToStart, PendingIntent.FLAG_ONE_SHOT);
                    break;
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(defaultSoundUri);
            notificationBuilder.setContentIntent(pendingIntent);

            // Held in a final local so the icon task below can post the notification later.
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Icon errors are swallowed here, so the code falls through to post the notification
            // without a large icon.
            try {
                // Base64 takes priority when both icon keys are present.
                if (data.has("large_icon_base64")) {
                    notificationBuilder.setLargeIcon(AppUtils.decodeBase64Image(data.getString("large_icon_base64")));
                } else if (data.has("large_icon_url")) {
                    final String largeIconUrl = data.getString("large_icon_url");

                    final AsyncTask<String, Void, Bitmap> image = new AsyncTask<String, Void, Bitmap>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Bitmap doInBackground(final String... url) {
                            final String urlToDisplay = url[0];
                            Bitmap icon = null;

                            // If decodeStream returns null, createScaledBitmap throws, which is
                            // caught below and leaves icon null. The stream is closed by
                            // try-with-resources.
                            try (InputStream inputStream = (InputStream) new URL(urlToDisplay).getContent()) {
                                icon = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(inputStream), 128, 128, false);
                            } catch (Exception e) {
                                // Log.e rejects a null message, so a null getMessage falls back to
                                // an empty string.
                                try {
                                    Log.e("Download image error", e.getMessage());
                                } catch (NullPointerException npe) {
                                    Log.e("Download image error", "");
                                }
                            }
                            return icon;
                        }

                        @Override
                        protected void onPostExecute(final Bitmap result) {
                            // A failed download still posts the notification, just without the
                            // large icon.
                            if (result != null) {
                                notificationBuilder.setLargeIcon(result);
                            }
                            // A random id from 0 to 9999 keeps most notifications from replacing
                            // one another.
                            notificationManager.notify((new Random()).nextInt(10000), notificationBuilder.build());
                        }
                    };
                    image.execute(largeIconUrl);
                    // Returning here leaves posting to onPostExecute, so the notification is not
                    // posted twice.
                    return;
                }
            } catch (Throwable e) {

            }

            notificationManager.notify((new Random()).nextInt(10000), notificationBuilder.build());
        } catch (Throwable e) {
            Log.e("MyFirebaseMsgService", "" + e.getMessage());
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        final String from = remoteMessage.getFrom();
        final Map<String, String> data = remoteMessage.getData();
        Log.d("MyFirebaseMsgService", "From: " + from);
        Log.d("MyFirebaseMsgService", "Data: " + data);

        int type = 0;

        // Parse the notification type, default is 0
        try {
            // A missing or non-numeric "type" makes parseInt throw, leaving type at 0 and the
            // default tap action.
            type = Integer.parseInt(data.get("type"));
        } catch (Throwable e) {

        }

        final String message = data.get("message");
        Log.d("MyFirebaseMsgService", "From: " + data.get("type"));

        final String dataJson = data.get("data");

        Log.d("MyFirebaseMsgService", "Message: " + message);
        showNotification(type, message, dataJson, this);
    }

    @Override
    public void onNewToken(final String token) {
        // Called when FCM issues or refreshes this device's token, so the server always gets the
        // current one.
        ApiClient.registerDevice(token);
    }
}
