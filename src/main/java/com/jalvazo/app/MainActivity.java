/*
 * Registers this device's Firebase Cloud Messaging token with the web backend so the server can
 * push notifications to whoever is logged in through the Capacitor web view. At launch it creates
 * a high-importance notification channel, asks for notification permission where the OS needs it,
 * and schedules a first save attempt. Each attempt fetches the token on the main thread, then a
 * worker thread posts it with the web view's session cookies. Any failure hops back to the
 * main-thread handler, which schedules the next try, and the shared attempts counter and saved
 * flag end the loop on success or at the limit.
 */
package com.jalvazo.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "JalvazoPush";
    private static final String SITE = "https://app.example";
    private static final String SAVE_PATH = "/api/save_push_token.php";

    private static final String CHANNEL_ID = "jalvazo_default";

    // Retry up to 20 times, every 15 seconds, until token is saved or we give up
    private static final int MAX_ATTEMPTS = 20;
    private static final int RETRY_EVERY_MS = 15000;
    private static final int REQ_NOTIF = 8801;

    /**
     * Bound to the main looper, so attemptSave and scheduleRetry always run on the UI thread, even
     * when the upload thread asks for a retry.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int attempts = 0;
    /**
     * Set only after the server confirms the save; from then on any pending or later attempt
     * returns at once.
     */
    private boolean saved = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createChannel();
        askNotificationPermission();

        // Start trying to grab the token a few seconds after launch
        handler.postDelayed(this::attemptSave, 6000);
    }

    @Override
    public void onDestroy() {
        // Drops every pending delayed attempt so that no retry fires against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void createChannel() {
        // Notification channels exist only from Android 8.0, so on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "Jalvazo Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("Messages, likes, matches, unlocks and payments");
            ch.enableVibration(true);
            ch.setShowBadge(true);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private void askNotificationPermission() {
        // Android 13+ requires runtime permission for notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Nothing waits on the user's answer, so the save loop runs whether or not the
                // permission is granted.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQ_NOTIF);
            }
        }
    }

    private void attemptSave() {
        if (saved) return;
        // Counted before the token request, so this tracks attempts started. With 20 attempts, the
        // first at 6 s and then one every 15 s, the last starts about 6 + 19 × 15 = 291 s after
        // launch, plus time spent on each network call.
        attempts++;

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful() || task.getResult() == null) {
                        Log.w(TAG, "could not get FCM token", task.getException());
                        scheduleRetry();
                        return;
                    }
                    String token = task.getResult();
                    Log.i(TAG, "got FCM token, length " + token.length());
                    // Network I/O is not allowed on the main thread, so the upload runs on a new
                    // thread.
                    new Thread(() -> postToken(token)).start();
                });
    }

    private void scheduleRetry() {
        if (saved || isDestroyed()) return;
        // For example, once the 20th attempt fails, attempts is 20, no further attempt is posted,
        // and the token stays unsaved until the next onCreate.
        if (attempts >= MAX_ATTEMPTS) {
            return;
        }
        handler.postDelayed(this::attemptSave, RETRY_EVERY_MS);
    }

    private void postToken(String token) {
        HttpURLConnection conn = null;
        try {
            // Percent-encodes the token so that reserved characters in it cannot break the query
            // string or the form body.
            String encoded = URLEncoder.encode(token, "UTF-8");
            String postUrl = SITE + SAVE_PATH + "?fcm_token=" + encoded + "&device_type=android";

            URL url = new URL(postUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Send the real session cookies so PHP knows who is logged in
            String cookies = CookieManager.getInstance().getCookie(SITE);
            // Without a session cookie the server cannot tie the token to a user. The request is
            // dropped before any bytes are sent and another attempt is scheduled, while finally
            // still disconnects.
            if (cookies == null || cookies.isEmpty()) {
                Log.w(TAG, "no cookies yet — user probably not logged in, will retry");
                scheduleRetryOnMain();
                return;
            }
            conn.setRequestProperty("Cookie", cookies);

            String body = "fcm_token=" + encoded + "&device_type=android";
            byte[] bytes = body.getBytes("UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.flush();

            int code = conn.getResponseCode();
            // For status 400 and above the body comes from the error stream, and readAll turns a
            // null stream into an empty string.
            String response = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            Log.i(TAG, "save_push_token responded " + code + " " + response);

            // Success needs both HTTP 200 and the exact substring "success":true with no spaces.
            // Any other reply, including a 200 with a failure body, leads to a retry.
            if (code == 200 && response.contains("\"success\":true")) {
                saved = true;
                Log.i(TAG, "device token saved successfully");
            } else {
                scheduleRetryOnMain();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to send token", e);
            scheduleRetryOnMain();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void scheduleRetryOnMain() {
        // Called from the upload thread; posting moves the limit and destroyed checks onto the
        // main thread, where attemptSave runs.
        handler.post(this::scheduleRetry);
    }

    private String readAll(InputStream in) {
        // Returns an empty string for a null stream or a read error, so callers can log and match
        // without null checks, and finally closes the stream.
        if (in == null) return "";
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[1024];
            int n;
            while ((n = in.read(tmp)) != -1) buf.write(tmp, 0, n);
            return buf.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
    }
}
