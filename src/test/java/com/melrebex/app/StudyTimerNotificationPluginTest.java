/*
 * Tests the StudyTimerNotification plugin's calls through the bridge. They cover starting on the
 * server clock, pausing with receipts, raising or repairing the locked base, the daily cap, day
 * changes, heartbeat settings, permission and battery requests, stopping, and recovery after the
 * process running a session dies. The plugin stores timer state through StudyTimerStateStore and
 * only queues service starts or stops, which the tests read from the application shadow. Most
 * option strings begin with DAY, an unclosed JSON object, and append their own fields and the
 * closing brace.
 */
package com.melrebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

public class StudyTimerNotificationPluginTest extends BridgeTestBase {

    JSONObject start() throws Exception {
        return call(PLUGIN, "startOrResume", DAY + "}");
    }

    NotificationManager postNotification7102() {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // A placeholder under the service's notification id 7102 lets a test see whether a call
        // cancels it.
        nm.notify(7102, new Notification());
        return nm;
    }

    @Test
    public void startOrResumeRunsOnTheServerClockAndAsksForARender() throws Exception {
        long offset = 5_000L;
        // The start is given on the server clock, 90 s before server time with a 5 s offset, so
        // the session counts 90 s. With no locked base, the live total equals the session time.
        long start = System.currentTimeMillis() + offset - 90_000L;
        call(PLUGIN, "startOrResume", DAY + ",\"serverOffsetMs\":" + offset + ",\"sessionStartWallMs\":" + start + "}");
        JSONObject state = call(PLUGIN, "getState", "{}");
        assertEquals("running", state.getString("status"));
        assertFalse(state.getString("activeSessionId").isEmpty());
        assertSeconds(90, state.getLong("currentSessionSec"));
        assertEquals(state.getLong("currentSessionSec"), state.getLong("liveTotalSec"));
        // Starting asks the service for a render instead of posting the notification itself.
        assertEquals("com.melrebex.app.action.STUDY_TIMER_RENDER_CURRENT",
            shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void pauseKeepsAReceiptUntilAcknowledged() throws Exception {
        String sessionId = startSecondsAgo(42).getString("activeSessionId");
        JSONObject paused = call(PLUGIN, "pause", "{}");
        // Pausing folds the 42 running seconds into the locked base and leaves a receipt under the
        // session id with that many seconds.
        assertSeconds(42, paused.getLong("baseLockedSec"));
        JSONObject receipt = paused.getJSONArray("pendingReceipts").getJSONObject(0);
        assertEquals(sessionId, receipt.getString("id"));
        assertEquals(paused.getLong("baseLockedSec"), receipt.getLong("seconds"));
        // Each plain pause also marks a server pause as pending until clearPendingServerPause is
        // called. Passing skipServerPause on the second pause leaves it unset.
        assertTrue(call(PLUGIN, "getHeartbeatStatus", "{}").getBoolean("pendingServerPause"));
        call(PLUGIN, "clearPendingServerPause", "{}");
        assertFalse(call(PLUGIN, "getHeartbeatStatus", "{}").getBoolean("pendingServerPause"));

        start();
        call(PLUGIN, "pause", "{\"skipServerPause\":true}");
        assertFalse(call(PLUGIN, "getHeartbeatStatus", "{}").getBoolean("pendingServerPause"));

        // Two pauses left two receipts. An unknown id removes nothing, and acknowledging the first
        // session's id leaves only the second receipt.
        assertEquals(2, call(PLUGIN, "ackReceipts", "{\"receiptIds\":[\"unknown\"]}").getJSONArray("pendingReceipts").length());
        JSONArray left = call(PLUGIN, "ackReceipts", "{\"receiptIds\":[\"" + sessionId + "\"]}").getJSONArray("pendingReceipts");
        assertEquals(1, left.length());
        assertFalse(sessionId.equals(left.getJSONObject(0).getString("id")));
    }

    @Test
    public void hydrateRaisesOnlyAndExactBaseRepairs() throws Exception {
        assertEquals(300, call(PLUGIN, "hydrateBaseIfHigher", DAY + ",\"serverLockedSec\":300}").getLong("baseLockedSec"));
        // Hydration only raises, so 300 stays when 100 is offered, whereas setExactBase below may
        // lower the base to 120.
        assertEquals(300, call(PLUGIN, "hydrateBaseIfHigher", DAY + ",\"serverLockedSec\":100}").getLong("baseLockedSec"));

        String changed = listen(PLUGIN, "stateChanged");
        NotificationManager nm = postNotification7102();
        JSONObject repaired = call(PLUGIN, "setExactBase", DAY + ",\"exactBaseSec\":120,\"adminRepairToken\":\"t9\"}");
        assertEquals(120, repaired.getLong("baseLockedSec"));
        assertEquals("t9", repaired.getString("adminRepairToken"));
        // The repair echoes its token, reports admin_repair, stops the service and cancels
        // notification 7102.
        assertEquals("admin_repair", events(changed).get(0).getString("action"));
        assertNotNull(shadowOf(app()).getNextStoppedService());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void startAtTheDailyCapAutoPausesOnce() throws Exception {
        String autoPaused = listen(PLUGIN, "autoPaused");
        call(PLUGIN, "setExactBase", DAY + ",\"exactBaseSec\":86400}");
        // With the base already at the 86400 s cap, starting does not run the timer and leaves an
        // autoPaused marker.
        assertFalse(start().getBoolean("isRunning"));
        assertEquals("daily_cap_reached", events(autoPaused).get(0).getString("reason"));
        assertEquals("daily_cap_reached", call(PLUGIN, "consumeAutoPause", "{}").getString("reason"));
        // The marker is handed out once, and the next consume returns an empty object.
        assertEquals(0, call(PLUGIN, "consumeAutoPause", "{}").length());
    }

    @Test
    public void anotherDayPausesTheRunningSessionAndStartsFresh() throws Exception {
        String sessionId = startSecondsAgo(10).getString("activeSessionId");
        // A new date key pauses the running session into a receipt stamped with the old date, then
        // resets to idle with a zero base.
        JSONObject next = call(PLUGIN, "hydrateBaseIfHigher", "{\"uid\":\"u1\",\"dateKeyIst\":\"2026-12-17\"}");
        assertEquals(0, next.getLong("baseLockedSec"));
        assertEquals("idle", next.getString("status"));
        JSONObject receipt = next.getJSONArray("pendingReceipts").getJSONObject(0);
        assertEquals(sessionId, receipt.getString("id"));
        assertEquals("2026-12-16", receipt.getString("dateKeyIst"));
        assertSeconds(10, receipt.getLong("seconds"));
    }

    @Test
    public void heartbeatSettingsNeverShowTheKey() throws Exception {
        JSONObject hb = call(PLUGIN, "configureHeartbeat",
            "{\"url\":\"http://127.0.0.1:9/beat\",\"sessionId\":\"s1\",\"key\":\"secret\",\"intervalMs\":60000,\"checkMs\":1000}");
        assertTrue(hb.getBoolean("hasKey"));
        // The key is reported only as hasKey and is never echoed, both here and in the status.
        assertFalse(hb.has("key"));
        assertEquals(1000, hb.getLong("checkMs"));
        JSONObject status = call(PLUGIN, "getHeartbeatStatus", "{}");
        assertTrue(status.getBoolean("hasKey"));
        assertFalse(status.has("key"));
        assertEquals(60000, status.getLong("intervalMs"));

        long before = System.currentTimeMillis();
        assertTrue(call(PLUGIN, "confirmStudying", "{}").getBoolean("ok"));
        // confirmStudying only queues a confirm intent, and lastConfirmMs is recorded once the
        // service handles that intent.
        Intent confirm = shadowOf(app()).getNextStartedService();
        assertEquals("com.melrebex.app.action.STUDY_TIMER_CONFIRM", confirm.getAction());
        Robolectric.buildService(StudyTimerForegroundService.class, confirm).create().startCommand(0, 1);
        assertTrue(call(PLUGIN, "getHeartbeatStatus", "{}").getLong("lastConfirmMs") >= before);
    }

    @Test
    public void permissionAndBatteryExemption() throws Exception {
        // Without the permission the call reports false and asks the activity for
        // POST_NOTIFICATIONS. Once the permission is granted it reports true.
        assertFalse(call(PLUGIN, "requestPermission", "{}").getBoolean("granted"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(call(PLUGIN, "requestPermission", "{}").getBoolean("granted"));

        JSONObject exemption = call(PLUGIN, "getBatteryExemption", "{}");
        assertFalse(exemption.getBoolean("exempt"));
        assertTrue(exemption.has("manufacturer"));
        assertTrue(call(PLUGIN, "requestBatteryExemption", "{}").getBoolean("requested"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void resetOrStopAndStopClearStateAndNotification() throws Exception {
        start();
        NotificationManager nm = postNotification7102();
        // With clearNotification false the state is reset but notification 7102 stays. Without
        // that option, resetOrStop and stop both cancel it.
        assertEquals("idle", call(PLUGIN, "resetOrStop", "{\"clearNotification\":false}").getString("status"));
        assertEquals(1, shadowOf(nm).size());
        start();
        assertEquals("idle", call(PLUGIN, "resetOrStop", "{}").getString("status"));
        assertEquals(0, shadowOf(nm).size());
        start();
        postNotification7102();
        assertTrue(call(PLUGIN, "stop", "{}").getBoolean("ok"));
        assertFalse(StudyTimerStateStore.read(app()).isActive());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void loadPausesASessionWhoseProcessDied() throws Exception {
        // Process id 1111 is the one running the session, and markAlive records when it was last
        // seen alive.
        ShadowProcess.setPid(1111);
        startSecondsAgo(30);
        long lastAlive = System.currentTimeMillis();
        StudyTimerStateStore.markAlive(app());
        // a minute passes on the server clock while no process runs the session
        StudyTimerStateStore.hydrateBaseIfHigher(app(), "u1", "2026-12-16", "", "", 0, 60_000L);
        // The empty loop drains earlier render requests, so only those made by recovery remain.
        while (shadowOf(app()).getNextStartedService() != null) {
            // drop the renders asked for so far
        }

        // A new process id makes the launched activity treat the session as orphaned. The session
        // is paused at 30 s, without counting the server minute that passed with no process,
        // stamped near lastAlive, and exactly one render is queued.
        ShadowProcess.setPid(2222);
        Robolectric.buildActivity(MainActivity.class).setup();
        StudyTimerStateStore.Snapshot snap = StudyTimerStateStore.read(app());
        assertEquals("paused", snap.status);
        assertSeconds(30, snap.baseLockedSec);
        JSONObject marker = StudyTimerStateStore.consumeAutoPause(app());
        assertEquals("process_died", marker.getString("reason"));
        assertTrue(Math.abs(marker.getLong("pausedAtMs") - lastAlive) < 1000);
        assertEquals("com.melrebex.app.action.STUDY_TIMER_RENDER_CURRENT",
            shadowOf(app()).getNextStartedService().getAction());
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
