/*
 * Robolectric tests that start MainActivity from the package's launch intent and check, through
 * shadows, the loaded WebView URL, the notification channel, the permission request and the saving
 * of the push token to SaveTokenSite. Token work runs on worker threads, which post back to the
 * main looper, and that looper runs only when a test idles it. So tests advance its virtual clock
 * with idleFor or runToNextTask, then poll with await, which sleeps in real time between idles.
 * Lines logged under the JalvazoPush tag count attempts and outcomes.
 */
package com.jalvazo.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.example.site.SaveTokenSite;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITE_URL = "https://app.example";

    /**
     * Gives control over the main looper's queued tasks and over the virtual uptime that delays
     * are measured against.
     */
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private SaveTokenSite site;

    @Before
    public void startSite() throws Exception {
        // start returns the same instance for every test, so saved sessions carry over between
        // tests, and each test uses its own session name.
        site = SaveTokenSite.start();
    }

    @Test
    public void launcherShowsTheWebApp() {
        assertEquals(MainActivity.class.getName(), launchIntent().getComponent().getClassName());
        ViewGroup content = launch().findViewById(android.R.id.content);
        // The first child of the content view must be the WebView, and its last loaded URL must be
        // the site root.
        assertEquals(SITE_URL, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void createsTheNotificationChannel() {
        NotificationManager nm = launch().getSystemService(NotificationManager.class);
        NotificationChannel channel = nm.getNotificationChannel("jalvazo_default");
        assertEquals("Jalvazo Notifications", channel.getName());
        assertEquals("Messages, likes, matches, unlocks and payments", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
        assertTrue(channel.canShowBadge());
    }

    @Test
    public void asksForTheNotificationPermissionUnlessGranted() {
        PermissionsRequest request = shadowOf(launch()).getLastRequestedPermission();
        assertEquals(8801, request.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, request.requestedPermissions);

        // Once the permission is granted, a fresh launch makes no request, so the last request is
        // null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void savesTheTokenForTheSessionOnce() throws Exception {
        CookieManager.getInstance().setCookie(SITE_URL, "PHPSESSID=first");
        launch();
        // Runs every task due within 6 s of virtual time, then waits for the worker's result to be
        // posted and run.
        mainLooper.idleFor(Duration.ofSeconds(6));
        await(() -> logged("device token saved successfully") == 1);

        Map<String, String> saved = site.saved("first");
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), saved.get("fcm_token"));
        assertEquals("android", saved.get("device_type"));
        // A result of Duration.ZERO means nothing is queued, so no retry follows a successful
        // save.
        assertEquals(Duration.ZERO, mainLooper.getNextScheduledTaskTime());
    }

    @Test
    public void retriesWithoutCookiesUntilLoggedIn() throws Exception {
        launch();
        // Runs the first attempt, then waits until a retry is queued for a later time.
        mainLooper.runToNextTask();
        await(this::retryScheduled);
        assertEquals(1, logged("no cookies yet"));
        assertEquals(0, logged("save_push_token responded"));
        // The retry is due exactly 15000 ms after the current uptime.
        assertEquals(SystemClock.uptimeMillis() + 15000, mainLooper.getNextScheduledTaskTime().toMillis());

        CookieManager.getInstance().setCookie(SITE_URL, "PHPSESSID=later");
        // Advancing 15 s lets the queued retry run with the new session cookie.
        mainLooper.idleFor(Duration.ofSeconds(15));
        await(() -> site.saved("later") != null);
    }

    @Test
    public void givesUpAfterTwentyRefusals() throws Exception {
        // This cookie carries no PHPSESSID, so the site answers 401 on every attempt.
        CookieManager.getInstance().setCookie(SITE_URL, "lang=en");
        launch();
        // Each of the 19 rounds runs one attempt and waits until the next one is queued; the 20th
        // attempt follows the loop.
        for (int attempt = 1; attempt < 20; attempt++) {
            mainLooper.runToNextTask();
            await(this::retryScheduled);
        }
        mainLooper.runToNextTask();
        await(() -> logged("save_push_token responded 401") == 20);

        // A 21st attempt would start 15 s after the last refusal reached the main looper.
        for (int i = 0; i < 50; i++) {
            // The real sleep gives any worker thread time to post to the looper before virtual
            // time is pushed on.
            Thread.sleep(10);
            mainLooper.idleFor(Duration.ofSeconds(15));
        }
        // Exactly 20 token fetches shows that no 21st attempt began.
        assertEquals(20, logged("got FCM token"));
    }

    @Test
    public void stopsTryingOnceDestroyed() {
        // Destroying right after setup must cancel the work before any token fetch starts.
        Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().destroy();
        mainLooper.idleFor(Duration.ofSeconds(6));
        assertEquals(0, logged("got FCM token"));
    }

    private Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jalvazo.app");
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
    }

    private boolean retryScheduled() {
        // A queued task due strictly after now is taken to be a pending retry.
        return mainLooper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis();
    }

    /** Runs what the worker threads hand to the main looper until done. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 1000 rounds of 10 ms, about 10 s of real time, before the assertion
        // fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            mainLooper.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static long logged(String prefix) {
        // Matches by prefix, so "save_push_token responded" counts responses with any status code.
        return ShadowLog.getLogsForTag("JalvazoPush").stream().filter(l -> l.msg.startsWith(prefix)).count();
    }
}
