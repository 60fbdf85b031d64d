/*
 * Covers the push-message service and the device-registration backend. receive passes a message
 * with a type, text and JSON data to MyFcmListenerService.onMessageReceived and returns every
 * notification posted, whose content intents show where each type of message leads. A new token is
 * posted to a local DeviceRegistrationServer whose base URL is supplied through the api.base.url
 * system property. ApiResponseHandler's routing of the backend's status envelope is recorded by
 * Routes. The property is cleared and the server closed after each test.
 */
package com.example.forbis.pdfscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import com.example.forbis.pdfscanner.api.ApiClient;
import com.example.forbis.pdfscanner.api.ApiResponseHandler;
import com.example.forbis.pdfscanner.gcm.MyFcmListenerService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import appserver.DeviceRegistrationServer;

public class PushAndRegistrationTest extends AppTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets a service freshly set up
     * by Robolectric.
     */
    private final MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
    private DeviceRegistrationServer server;

    @After
    public void stopServer() {
        // The base-URL property is cleared so a later test does not reach a server that has
        // already been closed.
        System.clearProperty("api.base.url");
        if (server != null) {
            server.close();
        }
    }

    /**
     * Every message carries the same text, so only type and data vary between tests. The returned
     * list holds every notification posted so far.
     */
    private List<Notification> receive(String type, String data) {
        Map<String, String> message = new HashMap<>();
        message.put("type", type);
        message.put("message", "Scan your receipts");
        message.put("data", data);
        service.onMessageReceived(new RemoteMessage("sender", message));
        AppHost.idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent opens(Notification notification) {
        // The saved intent is the one the notification's PendingIntent would start when tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aUrlNotificationOpensItsAddress() {
        // Type "1" takes its title and the address to open from the JSON data and opens that
        // address with ACTION_VIEW.
        Notification notification = receive("1", "{\"title\":\"New\",\"url\":\"https://appserver.example/news\"}").get(0);
        assertEquals("New", shadowOf(notification).getContentTitle().toString());
        assertEquals("Scan your receipts", shadowOf(notification).getContentText().toString());
        assertEquals(Intent.ACTION_VIEW, opens(notification).getAction());
        assertEquals("https://appserver.example/news", opens(notification).getDataString());
    }

    @Test
    public void anAppNotificationOpensTheAppUnderTheAppsNameWhenUntitled() {
        // Type "2" with empty data falls back to the app's name as the title, opens
        // SplashActivity, and adds no title extra.
        Notification notification = receive("2", "{}").get(0);
        assertEquals("PDF Scanner", shadowOf(notification).getContentTitle().toString());
        assertEquals(SplashActivity.class.getName(), opens(notification).getComponent().getClassName());
        assertNull(opens(notification).getStringExtra("title"));
    }

    @Test
    public void aMessageNotificationOpensTheAppWhichShowsTheMessage() {
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
        // The large icon arrives as Base64 PNG text in the data, and the notification carries it
        // as a decoded bitmap.
        String data = "{\"title\":\"Hello\",\"large_icon_base64\":\"" + Base64.encodeToString(icon.toByteArray(), Base64.NO_WRAP) + "\"}";
        Notification notification = receive("7", data).get(0);
        assertNotNull(notification.getLargeIcon());

        acceptPrivacy();
        // Starting the notification's intent with consent already stored leads through to
        // MainActivity, which shows the message in an alert.
        Activity shown = AppHost.follow(AppHost.start(opens(notification)));
        assertEquals(MainActivity.class, shown.getClass());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
    }

    @Test
    public void dataThatIsNotJsonPostsNothing() {
        // Data that is not JSON makes the service post no notification.
        assertTrue(receive("2", "not json").isEmpty());
    }

    @Test
    public void aNewTokenRegistersTheDeviceWithTheBackend() throws Exception {
        server = new DeviceRegistrationServer(0);
        System.setProperty("api.base.url", server.getBaseUrl());

        // The identifier the backend receives is the device's ANDROID_ID, so it is set to a known
        // value first.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        service.onNewToken("token-1");
        // Registration finishes after the call returns, so the test waits until the "API" log tag
        // reports that the request has finished.
        AppHost.idleUntil(() -> ShadowLog.getLogsForTag("API").stream().anyMatch(log -> log.msg.equals("Http Request Finished")));

        // The first registered device carries the token, the fixed dev_type and ver values, the
        // app's package name, and the ANDROID_ID as its identifier.
        JSONObject device = server.getDevices().get(0);
        assertEquals("token-1", device.getString("token"));
        assertEquals(0, device.getInt("dev_type"));
        assertEquals(2, device.getInt("ver"));
        assertEquals("com.document.pdfscanner", device.getString("app"));
        assertEquals("device-1", device.getString("identifier"));
    }

    /** Records where ApiResponseHandler routes a response. */
    private static final class Routes extends ApiResponseHandler {
        /**
         * Each callback records one entry, so the list shows both the order and the kind of every
         * route taken.
         */
        final List<String> routes = new ArrayList<>();

        @Override
        public void onOkResponse(String statusCode, String message, JSONObject data) {
            routes.add("ok " + data.optString("token"));
        }

        @Override
        public void onErrorResponse(String statusCode, String error, JSONObject data) {
            routes.add("error " + statusCode);
        }

        @Override
        public void showFailure(int statusCode, String message) {
            routes.add("failure " + statusCode);
        }
    }

    @Test
    public void theBackendsEnvelopeIsRoutedByItsStatus() throws Exception {
        server = new DeviceRegistrationServer(0);
        System.setProperty("api.base.url", server.getBaseUrl());
        Routes handler = new Routes();

        ApiClient.post("register-device", new JSONObject().put("token", "token-2"), handler);
        AppHost.idleUntil(() -> handler.routes.size() == 1);
        // The server answers an empty token with an error envelope, which reaches onErrorResponse
        // with status 400.
        ApiClient.post("register-device", new JSONObject().put("token", ""), handler);
        AppHost.idleUntil(() -> handler.routes.size() == 2);
        assertEquals(List.of("ok token-2", "error 400"), handler.routes);

        // A status other than ok or error, or a missing field, is a failure; text that is not JSON is only logged.
        handler.parseResponse("{\"status\":\"maybe\",\"data\":{},\"message\":\"\",\"status_code\":\"200\"}");
        handler.parseResponse("{\"status\":\"ok\"}");
        // Text that is not JSON calls no callback, which is why the list has four entries and not
        // five.
        handler.parseResponse("<html>");
        assertEquals(List.of("ok token-2", "error 400", "failure 200", "failure 200"), handler.routes);
    }
}
