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
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITE_URL = "https://app.example";

    @Test
    public void launcherShowsTheWebApp() {
        assertEquals(MainActivity.class.getName(), launchIntent().getComponent().getClassName());
        ViewGroup content = launch().findViewById(android.R.id.content);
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

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    private Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jalvazo.app");
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
    }
}
