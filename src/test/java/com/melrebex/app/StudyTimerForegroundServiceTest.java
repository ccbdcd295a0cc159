/*
 * Tests of the study timer foreground service. The service renders notification 7102 from stored
 * timer state, handles toggle and confirm actions, posts heartbeats, and runs a periodic study
 * check that prompts, then grants grace, then auto-pauses. Plugin calls and notification buttons
 * only queue service intents. runLastRequested drains that queue and drives a fresh service
 * instance with the last intent, and the expanded layout is then inflated to read its views. Tests
 * get event handles from listen and read them with events after idle lets queued work run.
 */
package com.melrebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowService;

import stubs.HeartbeatServer;

public class StudyTimerForegroundServiceTest extends BridgeTestBase {

    /** Runs the service with the intent the plugin (or the notification) last asked to start. */
    StudyTimerForegroundService runLastRequested() {
        Intent intent = null;
        // Drains every queued start and keeps only the last, so earlier render requests are
        // dropped. With nothing queued, the intent stays null.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) intent = next;
        // get() skips the lifecycle, so onCreate and onStartCommand are called by hand, with start
        // id 1.
        StudyTimerForegroundService service = Robolectric.buildService(StudyTimerForegroundService.class, intent).get();
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    View expanded(StudyTimerForegroundService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // bigContentView holds the expanded layout. Applying it into a throwaway FrameLayout gives
        // real views whose text and visibility can be checked.
        return n.bigContentView.apply(app(), new FrameLayout(app()));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static boolean counting(View v) throws Exception {
        // Whether the chronometer was started is read from the private mStarted field by
        // reflection, so this check depends on that framework field name.
        java.lang.reflect.Field started = Chronometer.class.getDeclaredField("mStarted");
        started.setAccessible(true);
        return started.getBoolean(v.findViewById(R.id.notif_timer_chronometer));
    }

    /** Moves the server clock on by changing the stored offset. */
    void serverClockAhead(long ms) {
        // Hydration only ever raises the base, so a locked value of 0 leaves it alone and only the
        // last argument, the offset in milliseconds, takes effect.
        StudyTimerStateStore.hydrateBaseIfHigher(app(), "u1", "2026-12-16", "", "", 0, ms);
    }

    @Test
    public void renderShowsTheRunningTimerAndStopsWhenInactive() throws Exception {
        startSecondsAgo(90);
        StudyTimerForegroundService service = runLastRequested();
        ShadowService shadow = shadowOf(service);
        assertEquals(7102, shadow.getLastForegroundNotificationId());
        Notification n = shadow.getLastForegroundNotification();
        assertNotNull(n.contentView);
        View v = expanded(service);
        Chronometer chronometer = v.findViewById(R.id.notif_timer_chronometer);
        long shownMs = SystemClock.elapsedRealtime() - chronometer.getBase();
        // The chronometer base sits on a whole-second boundary, so the elapsed time it shows is a
        // multiple of 1000 ms.
        assertEquals(0, shownMs % 1000);
        assertSeconds(90, shownMs / 1000);
        assertTrue(counting(v));
        assertEquals("Physics", text(v, R.id.notif_timer_subtitle));
        assertEquals(View.GONE, v.findViewById(R.id.notif_timer_paused_text).getVisibility());
        assertEquals("Pause", text(v, R.id.notif_timer_toggle_btn));

        StudyTimerStateStore.resetAll(app());
        // With the state reset, a render request finds no active session, so the service stops
        // itself and leaves the foreground.
        service.onStartCommand(new Intent(StudyTimerForegroundService.ACTION_RENDER_CURRENT), 0, 2);
        assertTrue(shadow.isStoppedBySelf());
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void toggleButtonPausesAndResumes() throws Exception {
        String actions = listen(PLUGIN, "timerAction");
        String changes = listen(PLUGIN, "stateChanged");
        startSecondsAgo(5);
        StudyTimerForegroundService service = runLastRequested();
        // The click fires the button's pending intent, which only queues a service start. The next
        // runLastRequested runs that toggle.
        expanded(service).findViewById(R.id.notif_timer_toggle_btn).performClick();
        service = runLastRequested();
        idle();
        View v = expanded(service);
        assertEquals(View.VISIBLE, v.findViewById(R.id.notif_timer_paused_text).getVisibility());
        assertFalse(counting(v));
        assertEquals("Resume", text(v, R.id.notif_timer_toggle_btn));
        // A toggle from the notification is reported twice, as a timerAction event and as a
        // stateChanged event, both carrying the same action name.
        assertEquals("pause", events(actions).get(0).getString("action"));
        assertEquals("pause", events(changes).get(0).getString("action"));

        v.findViewById(R.id.notif_timer_toggle_btn).performClick();
        service = runLastRequested();
        idle();
        assertEquals("Pause", text(expanded(service), R.id.notif_timer_toggle_btn));
        assertEquals("resume", events(actions).get(1).getString("action"));
        assertEquals("resume", events(changes).get(1).getString("action"));
    }

    @Test
    public void toggleAtTheDailyCapStaysPaused() throws Exception {
        String autoPaused = listen(PLUGIN, "autoPaused");
        startSecondsAgo(5);
        call(PLUGIN, "pause", "{}");
        // 86400 seconds is a full day, the daily cap. The session was paused first, so the toggle
        // below is an attempt to resume.
        call(PLUGIN, "setExactBase", DAY + ",\"exactBaseSec\":86400}");
        runLastRequested();
        Intent toggle = new Intent(app(), StudyTimerForegroundService.class)
            .setAction(StudyTimerForegroundService.ACTION_TOGGLE);
        app().startService(toggle);
        StudyTimerForegroundService service = runLastRequested();
        idle();
        assertEquals("Resume", text(expanded(service), R.id.notif_timer_toggle_btn));
        assertEquals("daily_cap_reached", events(autoPaused).get(0).getString("reason"));
    }

    @Test
    public void confirmPostsTheHeartbeatWithTheKey() throws Exception {
        // Port 0 lets the system pick a free port, and the server accepts only the key k1.
        HeartbeatServer server = new HeartbeatServer(0, "k1");
        try {
            String url = "http://127.0.0.1:" + server.port() + "/heartbeat";
            call(PLUGIN, "configureHeartbeat", "{\"url\":\"" + url + "\",\"sessionId\":\"s1\",\"key\":\"k1\"}");
            long before = System.currentTimeMillis();
            call(PLUGIN, "confirmStudying", "{}");
            // Running the queued confirm intent makes the service post the beat. The result
            // arrives later, so awaitBeatCode polls for it.
            runLastRequested();
            assertEquals(200, awaitBeatCode());
            JSONObject beat = new JSONObject(server.lastBeat("s1"));
            assertTrue(beat.getLong("confirmedAtMs") >= before);
            assertTrue(StudyTimerStateStore.heartbeatState(app()).getLong("lastConfirmMs") >= before);

            // A wrong key gets 403. The server keeps no beat for that session, yet the status call
            // still reports the code and the beat time.
            call(PLUGIN, "configureHeartbeat", "{\"url\":\"" + url + "\",\"sessionId\":\"s2\",\"key\":\"wrong\"}");
            call(PLUGIN, "confirmStudying", "{}");
            runLastRequested();
            assertEquals(403, awaitBeatCode());
            assertNull(server.lastBeat("s2"));
            JSONObject status = call(PLUGIN, "getHeartbeatStatus", "{}");
            assertEquals(403, status.getInt("lastBeatCode"));
            assertTrue(status.getLong("lastBeatMs") >= before);
        } finally {
            server.stop();
        }
    }

    private int awaitBeatCode() throws Exception {
        // Sets the stored code to 0, then polls every 50 ms up to 100 times, about five seconds.
        // It returns the first non-zero code, or 0 on timeout.
        StudyTimerStateStore.recordBeat(app(), 0L, 0);
        for (int i = 0; i < 100; i++) {
            int code = StudyTimerStateStore.heartbeatState(app()).getInt("lastBeatCode");
            if (code != 0) return code;
            Thread.sleep(50);
        }
        return 0;
    }

    @Test
    public void studyCheckPromptsThenGraceThenPauses() throws Exception {
        String checks = listen(PLUGIN, "studyCheck");
        String autoPaused = listen(PLUGIN, "autoPaused");
        // A last confirmation 61 s ago with a 60 s interval makes a check due at once. The prompt
        // deadline is lastConfirm + 60000 + 30000 (interval plus window), which is 90000 ms; the
        // grace deadline adds graceMs, giving 120000 ms.
        long lastConfirm = System.currentTimeMillis() - 61_000L;
        call(PLUGIN, "configureHeartbeat", "{\"intervalMs\":60000,\"windowMs\":30000,\"graceMs\":30000,"
            + "\"checkMs\":1000,\"lastConfirmMs\":" + lastConfirm + "}");
        startSecondsAgo(120);
        StudyTimerForegroundService service = runLastRequested();

        // A checkMs of 1000 makes the service check once per second, so advancing one second runs
        // one check.
        advanceSeconds(1);
        List<JSONObject> seen = events(checks);
        assertEquals(1, seen.size());
        assertEquals("prompt", seen.get(0).getString("phase"));
        assertEquals(lastConfirm + 90_000L, seen.get(0).getLong("deadlineMs"));
        assertEquals("Still studying? Tap Confirm in the app", text(expanded(service), R.id.notif_timer_subtitle));

        // Moving the server clock 30 s ahead takes it past the 90 s prompt deadline, so the next
        // check reports the grace phase without pausing yet.
        serverClockAhead(30_000L);
        advanceSeconds(1);
        seen = events(checks);
        assertEquals(2, seen.size());
        assertEquals("grace", seen.get(1).getString("phase"));
        assertEquals(lastConfirm + 120_000L, seen.get(1).getLong("deadlineMs"));
        assertTrue(events(autoPaused).isEmpty());

        // Past the 120 s grace deadline the check auto-pauses with study_check_missed and sends no
        // third studyCheck event.
        serverClockAhead(61_000L);
        advanceSeconds(1);
        assertEquals("study_check_missed", events(autoPaused).get(0).getString("reason"));
        assertEquals(View.VISIBLE, expanded(service).findViewById(R.id.notif_timer_paused_text).getVisibility());
        assertEquals(2, events(checks).size());
    }

    @Test
    public void tickAtTheDailyCapAutoPauses() throws Exception {
        String autoPaused = listen(PLUGIN, "autoPaused");
        call(PLUGIN, "configureHeartbeat", "{\"checkMs\":1000}");
        // A base of 86390 leaves 10 s before the cap. The first tick, about 1 s in, stays below
        // it. After the clock moves 11 s ahead the total would reach 86401, so the session is
        // paused and the total is held at exactly 86400.
        call(PLUGIN, "setExactBase", DAY + ",\"exactBaseSec\":86390}");
        startSecondsAgo(0);
        runLastRequested();
        advanceSeconds(1);
        assertTrue(events(autoPaused).isEmpty());
        serverClockAhead(11_000L);
        advanceSeconds(1);
        assertEquals("daily_cap_reached", events(autoPaused).get(0).getString("reason"));
        assertEquals(86400, StudyTimerStateStore.read(app()).liveTotalSec);
    }
}
