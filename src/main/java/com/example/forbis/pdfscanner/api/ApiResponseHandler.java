/*
 * Turns HTTP responses into callbacks. A successful response body is parsed as a JSON envelope
 * with status, data, message and status_code. A status of "ok" or "error", in any letter case,
 * goes to onOkResponse or onErrorResponse, which subclasses override. HTTP failures, malformed
 * envelopes and unknown statuses go to showFailure, which logs and shows a generic error toast.
 * The context comes from the application instance when the handler is constructed.
 */
package com.example.forbis.pdfscanner.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.AndroidApp;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseHandler extends AsyncHttpResponseHandler {
    /**
     * Application context, used for toasts and string lookups.
     */
    private Context context;

    /**
     * Logs the given code and message, but the toast always shows the generic error text, never
     * message; a failing toast is ignored.
     */
    public void showFailure(int statusCode, String message) {
        Log.e("API", "statusCode " + statusCode);
        Log.e("API", message);

        try {
            Toast.makeText(context, R.string.error_server_communication_error, Toast.LENGTH_LONG).show();
        } catch (Throwable ignore) {
        }
    }

    public ApiResponseHandler() {
        super();
        context = AndroidApp.getInstance();
    }

    // Does nothing by default; subclasses handle the parsed response.
    public void onOkResponse(String statusCode, String message, JSONObject data) {
    }

    // Does nothing by default; subclasses handle the parsed response.
    public void onErrorResponse(String statusCode, String error, JSONObject data) {
    }

    @Override
    public void onFinish() {
        Log.v("API", "Http Request Finished");
    }

    @Override
    public void onStart() {
        Log.v("API", "Http Request Started");

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        try {
            // new String(bytes) decodes with the platform default charset; exceptions from parsing
            // or from subclass callbacks are only logged.
            parseResponse(new String(bytes));
        } catch (Throwable t) {
            Log.e("API", "onSuccess");
        }

    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
        try {
            String message;
            // With no response body, the generic error text is used so the log still gets a
            // message.
            if (bytes == null) {
                message = context.getString(R.string.error_server_communication_error);
            } else {
                message = new String(bytes);
            }
            showFailure(statusCode, message);
        } catch (Throwable t) {
            Log.e("API", "onFailure");
        }

    }

    /**
     * Text that is not JSON is only logged and shows no toast, unlike a bad envelope in
     * handleJsonResponse.
     */
    public void parseResponse(String content) {

        try {
            JSONObject json = new JSONObject(content);
            handleJsonResponse(json);

        } catch (JSONException e) {
            Log.e("API", e.getMessage());
            Log.e("API", content);

        }
    }

    public void handleJsonResponse(JSONObject response) {

        try {
            // All four keys are required, and data must be an object, or JSONException leads to
            // showFailure. Example: {"status":"OK","data":{},"message":"","status_code":"200"}
            // reaches onOkResponse with "200", "" and an empty object.
            String status = response.getString("status");
            JSONObject data = response.getJSONObject("data");
            String message = response.getString("message");
            String statusCode = response.getString("status_code");

            if (status.toLowerCase().equals("ok")) {
                onOkResponse(statusCode, message, data);
            } else if (status.toLowerCase().equals("error")) {
                onErrorResponse(statusCode, message, data);
            } else {
                // invalid response
                showFailure(200, context.getString(R.string.error_server_communication_error));
            }

        } catch (JSONException e) {
            Log.e("API", e.getMessage());
            showFailure(200, context.getString(R.string.error_server_communication_error));
        }

    }
}
