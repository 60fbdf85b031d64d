/*
 * Sends JSON POST requests to the server and registers a device token. post checks connectivity,
 * builds the URL from ApiConfig's base URL plus a method name, and stamps the payload with the
 * app's package name. It then sends the JSON as UTF-8 bytes asynchronously, with a 30-second
 * timeout, and the caller's handler receives the result. registerDevice builds its payload and
 * routes it through post with a plain ApiResponseHandler.
 */
package com.example.forbis.pdfscanner.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.AndroidApp;
import com.example.forbis.pdfscanner.helpers.ApiConfig;
import com.example.forbis.pdfscanner.helpers.AppUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Any active network counts as available; any throwable during the lookup gives false instead
     * of propagating.
     */
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) AndroidApp.getInstance()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo() != null;
        } catch (Throwable t) {
            Log.e("ApiClient", "error in isNetworkAvailable");
            return false;
        }
    }


    public static void post(String method, JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {

        Context context = AndroidApp.getInstance();

        // The toast only warns: the method does not return here, so the request is still built and
        // sent.
        if (!isNetworkAvailable()) {
            Toast.makeText(context, R.string.internet_connection_problem, Toast.LENGTH_LONG).show();
        }
        String baseUrl = ApiConfig.getBaseUrl();
        // Plain concatenation with no separator added, so post("register-device", ...) yields the
        // base URL immediately followed by "register-device".
        String url = baseUrl + method;
        try {
            // This changes the caller's JSONObject, and put replaces any "app" value the caller
            // already set.
            jsonObject.put("app", context.getPackageName());

        } catch (JSONException e) {
            Log.e("ApiClient", "error in add token");
        }

        AsyncHttpClient client = new AsyncHttpClient();

        // 30000 ms is 30 seconds.
        client.setTimeout(30000);

        try {
            // The body is the JSON text encoded as UTF-8 and sent with content type
            // application/json.
            ByteArrayEntity postParams = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            client.post(context, url, postParams, "application/json", responseHandler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }


    /**
     * The payload carries the token, the device identifier, dev_type 0 and ver 2; any throwable is
     * swallowed, so callers get no signal of failure.
     */
    public static void registerDevice(String token) {
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("token", token);
            jObject.put("identifier", AppUtils.getAndroidId());
            jObject.put("dev_type", 0);
            jObject.put("ver", 2);

            post("register-device", jObject, new ApiResponseHandler());
        } catch (Throwable t) {

        }

    }

}
