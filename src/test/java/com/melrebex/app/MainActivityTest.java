/*
 * Robolectric tests of what the main activity sets up at launch and of the BackgroundGuard plugin
 * it registers. The base class supplies the launched activity, its bridge and a call helper that
 * runs a plugin method with JSON options and returns the JSON result. Assertions then read the
 * window, the view padding, shared preferences, and the activities or permission requests that
 * Robolectric shadows record. Started activities are taken from the shadow queue one at a time, so
 * checks read intents in the order the calls made them.
 */
package com.melrebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTestBase {

    @Test
    public void launchRegistersPluginsColoursBarsAndPadsContentByInsets() {
        assertNotNull(bridge.getPlugin("StudyTimerNotification"));
        assertNotNull(bridge.getPlugin("ShareCard"));
        assertNotNull(bridge.getPlugin("BackgroundGuard"));
        assertEquals(Color.parseColor("#050A18"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#060D1A"), activity.getWindow().getNavigationBarColor());
        View decor = activity.getWindow().getDecorView();
        assertEquals(Color.parseColor("#050A18"), ((ColorDrawable) decor.getBackground()).getColor());

        // System bars give top 40 and bottom 60, and the display cutout gives left 30. The
        // expected padding shows that both types are applied together: left comes only from the
        // cutout, top and bottom only from the bars, and right stays 0.
        decor.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 60))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .build().toWindowInsets());
        View content = activity.findViewById(android.R.id.content);
        assertEquals(30, content.getPaddingLeft());
        assertEquals(40, content.getPaddingTop());
        assertEquals(0, content.getPaddingRight());
        assertEquals(60, content.getPaddingBottom());
    }

    @Test
    public void getProtectionStatusReportsSixFields() throws Exception {
        JSONObject status = call("BackgroundGuard", "getProtectionStatus", "{}");
        assertTrue(status.getBoolean("notificationsEnabled"));
        // Nothing in the test exempts the app from battery optimisation, so this field is expected
        // to be false. notificationsEnabled is true because notifications are never disabled in
        // this test.
        assertEquals(false, status.getBoolean("batteryUnrestricted"));
        assertTrue(status.has("dataSaverStatus"));
        assertTrue(status.has("manufacturer"));
        assertTrue(status.has("model"));
        // Ties the test to emulated SDK level 35, so a different Robolectric SDK setting fails
        // this line.
        assertEquals(35, status.getInt("sdkInt"));
    }

    @Test
    public void openNotificationSettingsPromptsOnceThenOpensSettings() throws Exception {
        // Disabling notifications makes the first call take the prompt path instead of opening
        // settings.
        shadowOf(activity.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        call("BackgroundGuard", "openNotificationSettings", "{}");
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The first call leaves this flag in the plugin's preferences, and that flag is what sends
        // the second call straight to the app notification settings screen.
        assertTrue(activity.getSharedPreferences("melrebex_bg_guard_prefs", 0).getBoolean("notif_prompted_once", false));

        JSONObject second = call("BackgroundGuard", "openNotificationSettings", "{}");
        assertEquals("notification_settings", second.getString("opened"));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void batteryAndBackgroundDataOpenTheirScreens() throws Exception {
        assertEquals("request_ignore_battery", call("BackgroundGuard", "requestUnrestrictedBattery", "{}").getString("opened"));
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The battery request is aimed at this app through a package: data URI.
        assertEquals("package:com.melrebex.app", battery.getDataString());

        assertEquals("ignore_background_data", call("BackgroundGuard", "openBackgroundDataSettings", "{}").getString("opened"));
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());
    }
}
