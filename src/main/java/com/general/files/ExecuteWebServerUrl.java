/*
 * Posts a map of form parameters to the server_url resource on a background thread and hands the
 * raw response text to a listener on the main thread. Callers set the optional loader, push-token
 * key and listener before execute. The loader is shown before the thread starts and dismissed in
 * the same main-thread callback that delivers the answer. Any I/O failure is delivered as an empty
 * string, not an exception.
 */
package com.general.files;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.goov.driver.R;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ExecuteWebServerUrl {
    public interface SetDataResponse {
        void setResponse(String responseString);
    }

    private final Context context;
    /**
     * Held by reference, so setIsDeviceTokenGenerate writes into the caller's own map, and the
     * body is built from whatever the map holds when post runs.
     */
    private final HashMap<String, String> parameters;
    private SetDataResponse listener;
    private KProgressHUD loader;

    public ExecuteWebServerUrl(Context context, HashMap<String, String> parameters) {
        this.context = context;
        this.parameters = parameters;
    }

    public void setLoaderConfig(Context context, boolean show, GeneralFunctions generalFunctions) {
        // Passing false also clears a loader set earlier, so execute then shows nothing.
        loader = show ? KProgressHUD.create(context) : null;
    }

    public void setIsDeviceTokenGenerate(boolean generate, String key, GeneralFunctions generalFunctions) {
        if (generate) {
            // There is no push service here: a plain stand-in token.
            parameters.put(key, "no-push-service");
        }
    }

    public void setDataResponseListener(SetDataResponse listener) {
        this.listener = listener;
    }

    public void execute() {
        if (loader != null) {
            loader.show();
        }
        String url = context.getString(R.string.server_url);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String response = post(url);
            // Posting through the main looper lets the listener touch views; with no listener the
            // answer is dropped.
            main.post(() -> {
                if (loader != null) {
                    loader.dismiss();
                }
                if (listener != null) {
                    listener.setResponse(response);
                }
            });
        }).start();
    }

    private String post(String url) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // The & goes in only before the second and later pairs, and an empty map gives an
            // empty body; HashMap order is not fixed, and URLEncoder turns a space into +, so
            // {a=1, b=x y} gives a=1&b=x+y in either order.
            body.append(body.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Reached both when the connection fails and when the server sends an HTTP error
            // status, since getInputStream throws then; callers see "" with no Action in it.
            return "";
        }
    }
}
