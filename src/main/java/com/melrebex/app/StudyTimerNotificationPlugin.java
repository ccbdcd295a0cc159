/*
 * Exposes native study-timer controls to the Capacitor JavaScript layer and pushes timer events
 * back to it. Most plugin methods read call parameters and hand the state change to
 * StudyTimerStateStore. They then start the foreground service to re-render its notification, or
 * stop it and cancel that notification, and resolve with a JS copy of the resulting snapshot. The
 * static activeInstance is set in load and cleared in handleOnDestroy, and the static emit methods
 * use it to send events; while no instance is loaded they return without doing anything. The class
 * also handles the Android 13+ notification permission, the battery-optimization exemption and the
 * heartbeat settings.
 */
package com.melrebex.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge between JS and native StudyTimer foreground service.
 */
@CapacitorPlugin(name = "StudyTimerNotification")
public class StudyTimerNotificationPlugin extends Plugin {

    /**
     * Request code passed with the POST_NOTIFICATIONS permission request.
     */
    private static final int REQ_POST_NOTIFICATIONS = 7109;
    /**
     * Static, so it is shared by every instance and lasts for the whole process: non-forced calls
     * prompt at most once per process run.
     */
    private static volatile boolean permissionPromptedThisRun = false;

    /** Set while the plugin is loaded so events can be emitted back to JS. */
    private static volatile StudyTimerNotificationPlugin activeInstance;

    /**
     * Publishes this instance for the static emitters before recovery runs, so events sent during
     * recovery can reach JS.
     */
    @Override
    public void load() {
        super.load();
        activeInstance = this;
        // On JS-bridge (re)load, run recovery: if the state said running
        // but the process died, the store may no longer report running.
        try {
            // Read before recovery so the two snapshots can be compared; only a change from
            // running to not running triggers a render.
            StudyTimerStateStore.Snapshot before = StudyTimerStateStore.read(getContext());
            StudyTimerStateStore.Snapshot after =
                StudyTimerStateStore.recoverIfProcessDied(getContext());
            if (before.isRunning() && !after.isRunning()) {
                // Was running before recovery: bring the service back up
                // to render the current state.
                triggerServiceRender();
            }
        } catch (Exception ignored) {
            // best effort
        }
    }

    /** Pushes an "auto_pause" state to JS as both an "autoPaused" and a
     *  "stateChanged" event. */
    public static void emitAutoPaused(StudyTimerStateStore.Snapshot snap, String reason, long pausedAtMs) {
        // Copying the volatile field to a local means a concurrent handleOnDestroy nulling it
        // cannot cause a null dereference between the check and the use.
        StudyTimerNotificationPlugin inst = activeInstance;
        if (inst == null) return;
        try {
            JSObject obj = snapshotToJS(snap);
            obj.put("action", "auto_pause");
            obj.put("reason", reason == null ? "" : reason);
            obj.put("pausedAtMs", pausedAtMs);
            // The trailing true asks Capacitor to keep the event until a listener registers, so JS
            // that subscribes late still receives it.
            inst.notifyListeners("autoPaused", obj, true);
            inst.notifyListeners("stateChanged", obj, true);
        } catch (Exception ignored) { /* best effort */ }
    }

    /** Pushes a "studyCheck" event to JS with the given phase and deadline. */
    public static void emitStudyCheck(String phase, long deadlineMs) {
        StudyTimerNotificationPlugin inst = activeInstance;
        if (inst == null) return;
        try {
            JSObject obj = new JSObject();
            obj.put("phase", phase);
            obj.put("deadlineMs", deadlineMs);
            inst.notifyListeners("studyCheck", obj, true);
        } catch (Exception ignored) { /* best effort */ }
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the field only if it still points at this instance, so an older instance being
        // destroyed cannot unpublish a newer one.
        if (activeInstance == this) activeInstance = null;
        super.handleOnDestroy();
    }

    // ── Event helpers ─────────────────────────────────────────────────────

    /** Convert a snapshot to a JS-friendly JSObject. */
    public static JSObject snapshotToJS(StudyTimerStateStore.Snapshot snap) {
        JSObject obj = new JSObject();
        obj.put("uid", snap.uid);
        obj.put("arenaId", snap.arenaId);
        obj.put("arenaName", snap.arenaName);
        obj.put("dateKeyIst", snap.dateKeyIst);
        obj.put("status", snap.status);
        obj.put("isRunning", snap.isRunning());
        obj.put("active", snap.isActive());
        obj.put("baseLockedSec", snap.baseLockedSec);
        obj.put("currentSessionSec", snap.currentSessionSec);
        obj.put("liveTotalSec", snap.liveTotalSec);
        // An empty session id is sent to JS as null rather than an empty string.
        obj.put("activeSessionId", snap.activeSessionId.isEmpty() ? JSObject.NULL : snap.activeSessionId);
        obj.put("sessionStartWallMs", snap.sessionStartWallMs);
        obj.put("serverOffsetMs", snap.serverOffsetMs);
        obj.put("updatedAtMs", snap.updatedAtMs);
        obj.put("adminRepairToken", snap.adminRepairToken);
        try {
            // pendingReceiptsJson is parsed as a JSON array; if parsing fails, JS gets an empty
            // array instead of an error.
            obj.put("pendingReceipts", new JSArray(snap.pendingReceiptsJson));
        } catch (Exception e) {
            obj.put("pendingReceipts", new JSArray());
        }
        return obj;
    }

    /** Emit a state-change event to JS. */
    public static void emitStateChanged(StudyTimerStateStore.Snapshot snap, String action) {
        StudyTimerNotificationPlugin inst = activeInstance;
        if (inst == null) return;
        try {
            JSObject obj = snapshotToJS(snap);
            obj.put("action", action);
            // timerAction listeners get the live total and update time under these extra names as
            // well as the snapshot fields.
            obj.put("elapsedSeconds", snap.liveTotalSec);
            obj.put("timestampMs", snap.updatedAtMs);
            inst.notifyListeners("timerAction", obj, true);
            inst.notifyListeners("stateChanged", obj, true);
        } catch (Exception ignored) {
            // best effort
        }
    }

    // ── Plugin methods ────────────────────────────────────────────────────

    @PluginMethod
    public void requestPermission(PluginCall call) {
        boolean granted = ensureNotificationPermission(true);
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    @PluginMethod
    public void getState(PluginCall call) {
        StudyTimerStateStore.Snapshot snap = StudyTimerStateStore.read(getContext());
        call.resolve(snapshotToJS(snap));
    }

    /**
     * Accepts a JSON number or a numeric string, so 3.7 becomes 3 through longValue and " 42 "
     * becomes 42. A missing value, a blank string or an unparsable string like "abc" gives def,
     * because the parse exception is swallowed.
     */
    private static long getLongParam(PluginCall call, String name, long def) {
        try {
            Object v = call.getData().opt(name);
            if (v instanceof Number) return ((Number) v).longValue();
            if (v instanceof String) {
                String s = ((String) v).trim();
                if (!s.isEmpty()) return Long.parseLong(s);
            }
        } catch (Exception ignored) {
            // ignore
        }
        return def;
    }

    @PluginMethod
    public void hydrateBaseIfHigher(PluginCall call) {
        String uid = call.getString("uid", "");
        String dateKeyIst = call.getString("dateKeyIst", "");
        String arenaId = call.getString("arenaId", "");
        String arenaName = call.getString("arenaName", "");
        // Negative server totals are clamped to zero before reaching the store.
        long serverLockedSec = Math.max(0L, getLongParam(call, "serverLockedSec", 0L));
        long offset = getLongParam(call, "serverOffsetMs", 0L);

        StudyTimerStateStore.Snapshot snap = StudyTimerStateStore.hydrateBaseIfHigher(
            getContext(), uid, dateKeyIst, arenaId, arenaName, serverLockedSec, offset);

        // Only an active snapshot re-renders the service; otherwise the service is left as it is.
        if (snap.isActive()) {
            triggerServiceRender();
        }

        call.resolve(snapshotToJS(snap));
    }

    @PluginMethod
    public void setExactBase(PluginCall call) {
        String uid = call.getString("uid", "");
        String dateKeyIst = call.getString("dateKeyIst", "");
        long exactBaseSec = Math.max(0L, getLongParam(call, "exactBaseSec", 0L));
        String arenaId = call.getString("arenaId", "");
        String arenaName = call.getString("arenaName", "");
        String adminRepairToken = call.getString("adminRepairToken", "");
        long offset = getLongParam(call, "serverOffsetMs", 0L);

        // Unlike hydrateBaseIfHigher, this path also stops the service when the result is
        // inactive, and it always emits an admin_repair state change.
        StudyTimerStateStore.Snapshot snap = StudyTimerStateStore.setExactBase(
            getContext(), uid, dateKeyIst, exactBaseSec, arenaId, arenaName, adminRepairToken, offset);

        if (snap.isActive()) {
            triggerServiceRender();
        } else {
            stopServiceAndClearNotification();
        }

        emitStateChanged(snap, "admin_repair");
        call.resolve(snapshotToJS(snap));
    }

    @PluginMethod
    public void startOrResume(PluginCall call) {
        String uid = call.getString("uid", "");
        String arenaId = call.getString("arenaId", "");
        String arenaName = call.getString("arenaName", "");
        String dateKeyIst = call.getString("dateKeyIst", "");
        long offset = getLongParam(call, "serverOffsetMs", 0L);
        long wall = getLongParam(call, "sessionStartWallMs", 0L);

        // Non-forced, so at most one prompt per process run; the result is ignored and the start
        // goes ahead even without the permission.
        ensureNotificationPermission(false);

        StudyTimerStateStore.Snapshot snap = StudyTimerStateStore.startOrResume(
            getContext(), uid, arenaId, arenaName, dateKeyIst, offset, wall);
        // If the store did not start the timer, the branch below checks whether the daily-cap
        // auto-pause reason explains it; any other reason resolves with no service change or
        // event.
        if (snap.isRunning()) {
            triggerServiceRender();
        } else if ("daily_cap_reached".equals(StudyTimerStateStore.peekAutoPauseReason(getContext()))) {
            // Daily cap reached: stop the service and notify the UI
            // the same way an auto-pause does.
            stopServiceAndClearNotification();
            // The pause time comes from the store's server-adjusted clock, not the device clock.
            emitAutoPaused(snap, "daily_cap_reached",
                StudyTimerStateStore.serverNowMs(getContext()));
        }

        call.resolve(snapshotToJS(snap));
    }

    @PluginMethod
    public void pause(PluginCall call) {
        // The pause is applied first, and any pending server pause it leaves is then dropped on
        // request. Boolean.TRUE.equals treats a null flag as false.
        StudyTimerStateStore.Snapshot snap = StudyTimerStateStore.pause(getContext());
        // When JS asks to skip the server pause, drop the store's pending
        // server pause.
        if (Boolean.TRUE.equals(call.getBoolean("skipServerPause", false))) {
            StudyTimerStateStore.clearPendingServerPause(getContext());
        }
        if (snap.isActive()) {
            triggerServiceRender();
        }
        call.resolve(snapshotToJS(snap));
    }

    @PluginMethod
    public void clearPendingServerPause(PluginCall call) {
        StudyTimerStateStore.clearPendingServerPause(getContext());
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    // ── Background heartbeat ──────────────────────────────────────────────

    @PluginMethod
    public void configureHeartbeat(PluginCall call) {
        String url = call.getString("url", "");
        String sessionId = call.getString("sessionId", "");
        String key = call.getString("key", "");
        // Missing or unparsable numbers arrive at the store as 0.
        long intervalMs = getLongParam(call, "intervalMs", 0L);
        long graceMs = getLongParam(call, "graceMs", 0L);
        // The JS parameter checkMs is stored as the tick interval.
        long tickMs = getLongParam(call, "checkMs", 0L);
        long windowMs = getLongParam(call, "windowMs", 0L);
        long lastConfirmMs = getLongParam(call, "lastConfirmMs", 0L);
        StudyTimerStateStore.configureHeartbeat(
            getContext(), url, sessionId, key, intervalMs, graceMs, tickMs, windowMs, lastConfirmMs);
        // Re-render the service with the new configuration.
        if (StudyTimerStateStore.read(getContext()).isRunning()) {
            triggerServiceRender();
        }
        // Resolves with the heartbeat state, with the key replaced by a hasKey flag so the key
        // value is not returned to JS.
        call.resolve(jsonToJS(StudyTimerStateStore.heartbeatState(getContext()), true));
    }

    @PluginMethod
    public void confirmStudying(PluginCall call) {
        // Delegate the confirmation to the service.
        try {
            // The confirmation is sent to the service as ACTION_CONFIRM; the call resolves ok in
            // both the service path and the fallback path.
            Context ctx = getContext();
            Intent i = new Intent(ctx, StudyTimerForegroundService.class);
            i.setAction(StudyTimerForegroundService.ACTION_CONFIRM);
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception e) {
            // Service could not be started — fall back to the local confirm.
            StudyTimerStateStore.confirmStudying(getContext());
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void getHeartbeatStatus(PluginCall call) {
        call.resolve(jsonToJS(StudyTimerStateStore.heartbeatState(getContext()), true));
    }

    @PluginMethod
    public void consumeAutoPause(PluginCall call) {
        JSONObject marker = StudyTimerStateStore.consumeAutoPause(getContext());
        // A null marker means there is nothing to consume, and JS receives an empty object. Keys
        // are copied unfiltered.
        JSObject ret = marker != null
            ? jsonToJS(marker, false)
            : new JSObject();
        call.resolve(ret);
    }

    // ── Battery-optimization exemption ────────────────────────────────────

    @PluginMethod
    public void getBatteryExemption(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("exempt", isBatteryExempt());
        // Manufacturer, empty if unknown.
        ret.put("manufacturer", Build.MANUFACTURER == null
            ? "" : Build.MANUFACTURER);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        // When already exempt, no settings screen is opened and requested stays false.
        boolean already = isBatteryExempt();
        boolean launched = false;
        if (!already) {
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + getContext().getPackageName()));
                // Starting an activity from a context that is not an activity needs
                // FLAG_ACTIVITY_NEW_TASK, and getContext may not be an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                launched = true;
            } catch (Exception e) {
                // The settings screen could not be opened.
                launched = false;
            }
        }
        JSObject ret = new JSObject();
        // exempt reports the status before the request; whatever the user chooses on the opened
        // screen is only seen on a later getBatteryExemption call.
        ret.put("exempt", already);
        ret.put("requested", launched);
        ret.put("manufacturer", Build.MANUFACTURER == null
            ? "" : Build.MANUFACTURER);
        call.resolve(ret);
    }

    private boolean isBatteryExempt() {
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager or any exception counts as not exempt.
            return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    /** Copies a JSON object into a JSObject; with hideKey, "key" is replaced by a "hasKey" flag. */
    private static JSObject jsonToJS(JSONObject json, boolean hideKey) {
        // A null input yields an empty object. Values are copied with opt, so nested JSON values
        // are passed through as they are.
        JSObject ret = new JSObject();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                if (hideKey && "key".equals(name)) {
                    // hasKey is true only for a non-empty key string, and the key value itself is
                    // never copied.
                    ret.put("hasKey", !json.optString(name, "").isEmpty());
                    continue;
                }
                ret.put(name, json.opt(name));
            }
        }
        return ret;
    }

    @PluginMethod
    public void ackReceipts(PluginCall call) {
        JSONArray ids = call.getArray("receiptIds");
        // A missing receiptIds array acknowledges an empty set of ids instead of failing the call.
        Set<String> ackIds = StudyTimerStateStore.toIdSet(ids == null ? new JSONArray() : ids);
        StudyTimerStateStore.Snapshot snap = StudyTimerStateStore.ackReceipts(getContext(), ackIds);
        call.resolve(snapshotToJS(snap));
    }

    @PluginMethod
    public void resetOrStop(PluginCall call) {
        // clearNotification defaults to true, and a null flag counts as false. With false, the
        // store is reset but the service keeps running and the notification stays.
        boolean clearNotification = Boolean.TRUE.equals(call.getBoolean("clearNotification", true));
        StudyTimerStateStore.resetAll(getContext());
        if (clearNotification) {
            stopServiceAndClearNotification();
        }
        // Resolves with the state read after the reset, not a fixed empty object.
        call.resolve(snapshotToJS(StudyTimerStateStore.read(getContext())));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Unlike resetOrStop, this always stops the service and resolves only ok.
        StudyTimerStateStore.resetAll(getContext());
        stopServiceAndClearNotification();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    // ── Internal helpers ──────────────────────────────────────────────────

    private void triggerServiceRender() {
        // Start failures are swallowed; the store has already been written, so the caller's state
        // change stands even if the notification does not update.
        try {
            Context ctx = getContext();
            Intent i = new Intent(ctx, StudyTimerForegroundService.class);
            i.setAction(StudyTimerForegroundService.ACTION_RENDER_CURRENT);
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception ignored) {
            // no-op
        }
    }

    private void stopServiceAndClearNotification() {
        try {
            Context ctx = getContext();
            // The service is stopped first and its notification is then cancelled by its id.
            ctx.stopService(new Intent(ctx, StudyTimerForegroundService.class));
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels only the service's own notification.
            if (nm != null) nm.cancel(StudyTimerForegroundService.NOTIFICATION_ID);
        } catch (Exception ignored) {
            // no-op
        }
    }

    /**
     * Returns true only when the permission is already granted. A prompt is asynchronous, so this
     * returns false even if the user grants it afterwards.
     */
    private boolean ensureNotificationPermission(boolean forcePrompt) {
        // Below Android 13 no runtime permission exists for notifications, so they count as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;

        int state = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS);
        if (state == PackageManager.PERMISSION_GRANTED) return true;

        // A prompt needs an attached activity. forcePrompt bypasses the once-per-run limit but not
        // the activity check.
        if ((forcePrompt || !permissionPromptedThisRun) && getActivity() != null) {
            // The flag is set before the request, so a request that throws still counts as the
            // prompt for this run.
            permissionPromptedThisRun = true;
            try {
                ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQ_POST_NOTIFICATIONS
                );
            } catch (Exception ignored) {
                // no-op
            }
        }
        return false;
    }
}
