/*
 * Stand-in for the app's backend (ApiConfig.getBaseUrl()), which is not to be had: a small HTTP
 * server on 127.0.0.1 that registers devices at POST <base URL>register-device and answers in the
 * envelope that ApiResponseHandler reads (status, data, message, status_code). Started by tests on
 * a free port, or by hand through main (see README).
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DeviceRegistrationServer implements AutoCloseable {
    private static final String[] DEVICE_FIELDS = {"token", "identifier", "dev_type", "ver", "app"};

    private final HttpServer server;
    /** Registered devices by identifier; a device that registers again replaces its entry. */
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();

    /**
     * @param port the port on 127.0.0.1, or 0 for a free one
     */
    public DeviceRegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/register-device", this::registerDevice);
        server.start();
    }

    /** The value for the app's api.base.url setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public synchronized List<JSONObject> getDevices() {
        return new ArrayList<>(devices.values());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void registerDevice(HttpExchange exchange) throws IOException {
        JSONObject envelope;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (request.optString("token").isEmpty()) {
                envelope = envelope("error", new JSONObject(), "The token is missing", "400");
            } else {
                JSONObject device = new JSONObject();
                for (String field : DEVICE_FIELDS) {
                    device.put(field, request.opt(field));
                }
                synchronized (this) {
                    devices.put(request.optString("identifier"), device);
                }
                envelope = envelope("ok", device, "The device is registered", "200");
            }
        } catch (JSONException e) {
            envelope = envelope("error", new JSONObject(), "The request is not JSON", "400");
        }
        byte[] body = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject envelope(String status, JSONObject data, String message, String statusCode) {
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("status", status);
            envelope.put("data", data);
            envelope.put("message", message);
            envelope.put("status_code", statusCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return envelope;
    }

    /**
     * Serves until the process ends; the first argument is the port, 8080 when absent.
     */
    public static void main(String[] args) throws IOException {
        DeviceRegistrationServer server = new DeviceRegistrationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in serving; point the app at it with -Dapi.base.url=" + server.getBaseUrl());
    }
}
