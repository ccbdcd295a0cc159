/*
 * Runs the study timer's ongoing notification from the state kept in StudyTimerStateStore, reading
 * a fresh snapshot each time instead of holding timer state itself. Every start command may first
 * toggle or confirm, then render, which either stops the service when the timer is neither running
 * nor paused or posts the notification and, while running, schedules tick on the main looper. Each
 * tick records liveness, auto-pauses at the daily cap or once a study check's window and grace
 * have both passed, and otherwise renders again, so render and tick keep each other going until
 * the timer stops running. Events reach JS through StudyTimerNotificationPlugin's static emitters.
 */
package com.melrebex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Foreground service that shows the study timer's ongoing notification, handles its pause/resume
 * button, sends the "still studying" heartbeat and runs the periodic study check.
 */
public class StudyTimerForegroundService extends Service {

    public static final String ACTION_RENDER_CURRENT = "com.melrebex.app.action.STUDY_TIMER_RENDER_CURRENT";
    public static final String ACTION_CONFIRM = "com.melrebex.app.action.STUDY_TIMER_CONFIRM";
    public static final String ACTION_TOGGLE = "com.melrebex.app.action.STUDY_TIMER_TOGGLE";

    static final int NOTIFICATION_ID = 7102;
    private static final String CHANNEL_ID = "study_timer";
    /** Tick period when the heartbeat settings give none. */
    private static final long DEFAULT_TICK_MS = 15_000L;

    /**
     * Main-looper handler, so tick and render run on the main thread and never overlap each other.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    /** The study-check due times whose prompt and grace events were already sent. */
    private long promptedDueMs = -1L;
    /**
     * -1 means no event sent yet; each field holds the due time it fired for, so each event goes
     * out once per due value. A confirm moves lastConfirmMs and thus the due time, which re-arms
     * both. The values live only in this instance, so a new service instance may send them again
     * for the same due time.
     */
    private long gracedDueMs = -1L;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Study timer", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action, including ACTION_RENDER_CURRENT, only re-renders.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_TOGGLE.equals(action)) {
            toggle();
        } else if (ACTION_CONFIRM.equals(action)) {
            confirm();
        }
        render();
        // After its process is killed the system does not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Dropping the pending tick stops the main-thread loop from running against a destroyed
        // service.
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    private void toggle() {
        StudyTimerStateStore.Snapshot snap = StudyTimerStateStore.read(this);
        // A running timer is paused and the "pause" event carries the snapshot pause returns.
        if (snap.isRunning()) {
            StudyTimerNotificationPlugin.emitStateChanged(StudyTimerStateStore.pause(this), "pause");
            return;
        }
        // Resuming passes back the stored uid, arena, day key and offset, so applyCall sees no
        // change and keeps the base; a start time of 0 makes the store use its current server
        // time.
        snap = StudyTimerStateStore.startOrResume(this, snap.uid, snap.arenaId, snap.arenaName,
            snap.dateKeyIst, snap.serverOffsetMs, 0L);
        if (snap.isRunning()) {
            StudyTimerNotificationPlugin.emitStateChanged(snap, "resume");
        } else if ("daily_cap_reached".equals(StudyTimerStateStore.peekAutoPauseReason(this))) {
            StudyTimerNotificationPlugin.emitAutoPaused(snap, "daily_cap_reached",
                StudyTimerStateStore.serverNowMs(this));
        }
    }

    private void confirm() {
        // The confirm time is stored before the heartbeat state is read, so the body's
        // confirmedAtMs is this confirm and the next study check moves one interval later.
        StudyTimerStateStore.confirmStudying(this);
        JSONObject hb = StudyTimerStateStore.heartbeatState(this);
        String url = hb.optString("url", "");
        // With no URL configured only the local confirm is kept.
        if (url.isEmpty()) return;
        Context ctx = getApplicationContext();
        // The POST runs off the main thread, where this service's callbacks run; it captures the
        // application context, not the service.
        new Thread(() -> {
            int code = 0;
            try {
                // liveTotalSec is read on the worker thread at send time, so it includes the
                // running session up to that moment.
                byte[] body = new JSONObject()
                    .put("sessionId", hb.optString("sessionId", ""))
                    .put("key", hb.optString("key", ""))
                    .put("confirmedAtMs", hb.optLong("lastConfirmMs"))
                    .put("liveTotalSec", StudyTimerStateStore.read(ctx).liveTotalSec)
                    .toString().getBytes(StandardCharsets.UTF_8);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                code = conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) {
                // no answer: the beat is recorded with code 0
            }
            // The beat is recorded whether or not the request succeeded, stamped with server time.
            StudyTimerStateStore.recordBeat(ctx, StudyTimerStateStore.serverNowMs(ctx), code);
        }).start();
    }

    private void tick() {
        StudyTimerStateStore.Snapshot snap = StudyTimerStateStore.read(this);
        // A stopped timer ends the loop, as render also schedules no tick when not running.
        if (!snap.isRunning()) return;
        // Refreshing pid and lastAliveMs each tick means recovery after process death pauses at
        // most one tick period after the last real activity.
        StudyTimerStateStore.markAlive(this);
        // Snapshot caps liveTotalSec at DAILY_CAP_SEC, so this comparison is met exactly when the
        // cap is reached.
        if (snap.liveTotalSec >= StudyTimerStateStore.DAILY_CAP_SEC) {
            autoPause("daily_cap_reached");
            return;
        }
        JSONObject hb = StudyTimerStateStore.heartbeatState(this);
        long due = studyCheckDueMs(hb);
        if (due > 0) {
            // Example: lastConfirmMs 1,000,000, intervalMs 600,000, windowMs 60,000, graceMs
            // 30,000 give due 1,600,000, prompt deadline 1,660,000 and grace deadline 1,690,000. A
            // missing window or grace reads as 0 and makes the deadlines equal due.
            long promptDeadline = due + hb.optLong("windowMs");
            long graceDeadline = promptDeadline + hb.optLong("graceMs");
            long now = StudyTimerStateStore.serverNowMs(this);
            // Checks are only looked at on ticks, so each event can come up to one tick period
            // late, and a late tick may send prompt and grace together.
            if (now >= due && promptedDueMs != due) {
                promptedDueMs = due;
                StudyTimerNotificationPlugin.emitStudyCheck("prompt", promptDeadline);
            }
            if (now >= promptDeadline && gracedDueMs != due) {
                gracedDueMs = due;
                StudyTimerNotificationPlugin.emitStudyCheck("grace", graceDeadline);
            }
            // Strictly later than the deadline: a tick landing exactly on it still renders instead
            // of pausing.
            if (now > graceDeadline) {
                autoPause("study_check_missed");
                return;
            }
        }
        render();
    }

    private void autoPause(String reason) {
        StudyTimerStateStore.Snapshot snap = StudyTimerStateStore.autoPause(this, reason);
        StudyTimerNotificationPlugin.emitAutoPaused(snap, reason, StudyTimerStateStore.serverNowMs(this));
        // The store leaves the timer paused, so render keeps the notification but schedules no
        // further tick.
        render();
    }

    /** When the next study check falls due, or 0 when no heartbeat interval is set. */
    private static long studyCheckDueMs(JSONObject hb) {
        long intervalMs = hb.optLong("intervalMs");
        // Example: lastConfirmMs 0 with intervalMs 600,000 gives due 600,000, long past, so the
        // check opens at the first tick after a configuration that never confirmed.
        return intervalMs > 0 ? hb.optLong("lastConfirmMs") + intervalMs : 0L;
    }

    private void render() {
        StudyTimerStateStore.Snapshot snap = StudyTimerStateStore.read(this);
        // Any queued tick is dropped first so renders from start commands and from ticks never run
        // two loops at once.
        handler.removeCallbacks(tick);
        // Neither running nor paused: the foreground state and notification are removed and the
        // service stops itself.
        if (!snap.isActive()) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFICATION_ID);
            stopSelf();
            return;
        }
        JSONObject hb = StudyTimerStateStore.heartbeatState(this);
        long due = studyCheckDueMs(hb);
        // The prompt subtitle appears only while running and once the check is due; otherwise the
        // arena name is shown.
        boolean studyCheckOpen = snap.isRunning() && due > 0 && StudyTimerStateStore.serverNowMs(this) >= due;
        String subtitle = studyCheckOpen ? "Still studying? Tap Confirm in the app" : snap.arenaName;
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Posting under the same ID on every render replaces the notification in place, and
        // alert-once keeps those updates silent.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_melrebex_timer)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .setCustomContentView(views(R.layout.notification_study_timer_collapsed, snap, subtitle))
            .setCustomBigContentView(views(R.layout.notification_study_timer, snap, subtitle))
            .build();
        startForeground(NOTIFICATION_ID, notification);
        if (snap.isRunning()) {
            // checkMs is the stored hbTickMs; zero or less falls back to 15 seconds.
            long tickMs = hb.optLong("checkMs");
            handler.postDelayed(tick, tickMs > 0 ? tickMs : DEFAULT_TICK_MS);
        }
    }

    private RemoteViews views(int layout, StudyTimerStateStore.Snapshot snap, String subtitle) {
        boolean running = snap.isRunning();
        RemoteViews rv = new RemoteViews(getPackageName(), layout);
        // The chronometer base is set liveTotalSec in the past so it shows the day total and
        // counts on by itself between renders while running; paused, it stays still. Example:
        // liveTotalSec 125 shows 02:05.
        rv.setChronometer(R.id.notif_timer_chronometer,
            SystemClock.elapsedRealtime() - snap.liveTotalSec * 1000L, null, running);
        rv.setTextViewText(R.id.notif_timer_subtitle, subtitle);
        rv.setViewVisibility(R.id.notif_timer_paused_text, running ? View.GONE : View.VISIBLE);
        rv.setTextViewText(R.id.notif_timer_toggle_btn, running ? "Pause" : "Resume");
        rv.setTextViewCompoundDrawablesRelative(R.id.notif_timer_toggle_btn,
            running ? R.drawable.ic_timer_pause : R.drawable.ic_timer_play, 0, 0, 0);
        // The button's PendingIntent starts this service with ACTION_TOGGLE, which runs toggle and
        // then render.
        Intent toggle = new Intent(this, StudyTimerForegroundService.class).setAction(ACTION_TOGGLE);
        rv.setOnClickPendingIntent(R.id.notif_timer_toggle_btn, PendingIntent.getService(this, 1, toggle,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return rv;
    }
}
