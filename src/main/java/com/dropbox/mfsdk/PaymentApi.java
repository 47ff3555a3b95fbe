/*
 * dealPay and uploadPayLog each pack their arguments into a fastjson object and pass it to post,
 * which starts one new thread per request, writes the JSON as UTF-8 and reads the reply. Both
 * outcomes return through mainHandler, so PaymentCallback runs on the main looper: a 200 gives
 * onSuccess with the body, and anything else gives onFaild. AppConfig.serverUrl is read only when
 * the thread runs, so it must be set before that point.
 */
package com.dropbox.mfsdk;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.dropbox.mfsdk.net.PaymentCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The payment server's API: each call is a JSON POST to AppConfig.serverUrl, made off the main thread. */
public class PaymentApi {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Asks the server to verify the purchase and deliver the order. */
    public static void dealPay(String purchaseJson, String signature, String orderId, PaymentCallback callback) {
        JSONObject body = new JSONObject();
        body.put("purchaseData", purchaseJson);
        body.put("signature", signature);
        body.put("orderId", orderId);
        post("/dealPay", body, callback);
    }

    /** Reports a purchase that was not delivered. */
    public static void uploadPayLog(String purchaseJson, String signature, String orderId, long purchaseTime,
                                    String errorMessage, PaymentCallback callback) {
        JSONObject body = new JSONObject();
        body.put("purchaseData", purchaseJson);
        body.put("signature", signature);
        body.put("orderId", orderId);
        body.put("purchaseTime", purchaseTime);
        body.put("errorMessage", errorMessage);
        post("/uploadPayLog", body, callback);
    }

    private static void post(final String path, final JSONObject body, final PaymentCallback callback) {
        new Thread(() -> {
            // Stays -1 when the request fails before any status arrives, so onFaild then gets -1
            // with the exception text; paymentServerErrorsReachOnFaild expects exactly that once
            // the server is stopped.
            int code = -1;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.serverUrl + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
                code = connection.getResponseCode();
                // Any status but 200, other 2xx codes included, goes to onFaild with the error
                // stream's text; a missing path, for example, gives onFaild(404, body).
                if (code != HttpURLConnection.HTTP_OK) {
                    fail(callback, code, read(connection.getErrorStream()));
                    return;
                }
                final String answer = read(connection.getInputStream());
                mainHandler.post(() -> callback.onSuccess(answer));
            } catch (IOException e) {
                fail(callback, code, String.valueOf(e));
            }
        }).start();
    }

    private static void fail(final PaymentCallback callback, final int code, final String message) {
        mainHandler.post(() -> callback.onFaild(code, message));
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            // getErrorStream can give null when the server sent no body, so that case becomes an
            // empty message.
            return "";
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
