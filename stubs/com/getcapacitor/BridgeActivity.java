/*
 * Stand-in for Capacitor's BridgeActivity (npm @capacitor/android), whose AppCompat and AndroidX
 * resources Debian's aapt cannot link. It shows a WebView on server.url of capacitor.config.json.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;

public class BridgeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String url = serverUrl();
        Log.i("Capacitor", "loading " + url);
        webView.loadUrl(url);
    }

    private String serverUrl() {
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            String json = new String(in.readAllBytes(), "UTF-8");
            return new JSONObject(json).getJSONObject("server").getString("url");
        } catch (Exception e) {
            throw new IllegalStateException("cannot read capacitor.config.json", e);
        }
    }
}
