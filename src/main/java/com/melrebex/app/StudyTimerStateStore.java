/*
 * Keeps the study timer's day in one private SharedPreferences file, with every public entry point
 * synchronized on the class and every write committed synchronously, so the plugin, the service
 * and a later process see the same values. All times are server time: the device clock plus a
 * stored offset. The day total is a locked base plus the running session worked out on each read,
 * never stored; pausing folds the session into the base and queues a receipt, and a new uid or day
 * key starts a fresh base. The auto-pause marker, heartbeat settings and last beat share the file
 * and are returned as JSON.
 */
package com.melrebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persisted state of the study timer, shared by the plugin and the foreground service.
 * Kept in SharedPreferences so that a new process reads it back.
 */
public final class StudyTimerStateStore {

    /** The seconds an IST day has. */
    public static final long DAILY_CAP_SEC = 24L * 60L * 60L;

    private static final String PREFS = "melrebex_study_timer_state";
    private static final String STATUS_IDLE = "idle";
    private static final String STATUS_RUNNING = "running";
    private static final String STATUS_PAUSED = "paused";

    private StudyTimerStateStore() {
    }

    /** An immutable view of the stored state at one moment. */
    public static final class Snapshot {
        public final String uid;
        public final String arenaId;
        public final String arenaName;
        public final String dateKeyIst;
        public final String status;
        public final long baseLockedSec;
        public final long currentSessionSec;
        public final long liveTotalSec;
        public final String activeSessionId;
        public final long sessionStartWallMs;
        public final long serverOffsetMs;
        public final long updatedAtMs;
        public final String adminRepairToken;
        public final String pendingReceiptsJson;

        private Snapshot(SharedPreferences p, long serverNowMs) {
            uid = p.getString("uid", "");
            arenaId = p.getString("arenaId", "");
            arenaName = p.getString("arenaName", "");
            dateKeyIst = p.getString("dateKeyIst", "");
            status = p.getString("status", STATUS_IDLE);
            baseLockedSec = p.getLong("baseLockedSec", 0L);
            activeSessionId = p.getString("activeSessionId", "");
            sessionStartWallMs = p.getLong("sessionStartWallMs", 0L);
            serverOffsetMs = p.getLong("serverOffsetMs", 0L);
            updatedAtMs = p.getLong("updatedAtMs", 0L);
            adminRepairToken = p.getString("adminRepairToken", "");
            pendingReceiptsJson = p.getString("pendingReceipts", "[]");
            // Whole seconds since the session start, clamped at 0 when the clock reads earlier
            // than the start; example: start 1,000,000 and now 1,065,500 give 65.
            currentSessionSec = isRunning() ? Math.max(0L, (serverNowMs - sessionStartWallMs) / 1000L) : 0L;
            // Example: base 86,300 plus session 200 gives 86,400, as 86,500 is capped.
            liveTotalSec = Math.min(DAILY_CAP_SEC, baseLockedSec + currentSessionSec);
        }

        public boolean isRunning() {
            return STATUS_RUNNING.equals(status);
        }

        public boolean isActive() {
            return isRunning() || STATUS_PAUSED.equals(status);
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized long serverNowMs(Context ctx) {
        // The offset is read from storage on every call, so a new offset applies at once
        // everywhere.
        return System.currentTimeMillis() + prefs(ctx).getLong("serverOffsetMs", 0L);
    }

    public static synchronized Snapshot read(Context ctx) {
        return new Snapshot(prefs(ctx), serverNowMs(ctx));
    }

    /** Writes the edit with a fresh updatedAtMs and returns the state it leaves. */
    private static Snapshot save(Context ctx, SharedPreferences.Editor e) {
        // commit returns only after the write, so the read that follows already sees the new
        // values.
        e.putLong("updatedAtMs", serverNowMs(ctx)).commit();
        return read(ctx);
    }

    /**
     * Ends the running session at endMs: its seconds join the base and a receipt is kept for the
     * server.
     */
    private static void pauseAt(Context ctx, long endMs) {
        Snapshot s = read(ctx);
        if (!s.isRunning()) return;
        // Example: start 1,000,000 and end 1,125,900 give 125 seconds; an end before the start
        // gives 0.
        long seconds = Math.max(0L, (endMs - s.sessionStartWallMs) / 1000L);
        JSONArray receipts = parseArray(s.pendingReceiptsJson);
        try {
            // The receipt id is the session id, which ackReceipts matches when the server
            // acknowledges it.
            receipts.put(new JSONObject()
                .put("id", s.activeSessionId)
                .put("arenaId", s.arenaId)
                .put("dateKeyIst", s.dateKeyIst)
                .put("startMs", s.sessionStartWallMs)
                .put("endMs", endMs)
                .put("seconds", seconds));
        } catch (Exception ignored) {
            // JSONObject.put only throws for non-finite numbers
        }
        // pendingServerPause stays true until clearPendingServerPause, and heartbeatState reports
        // it.
        save(ctx, prefs(ctx).edit()
            .putLong("baseLockedSec", s.baseLockedSec + seconds)
            .putString("status", STATUS_PAUSED)
            .putString("activeSessionId", "")
            .putLong("sessionStartWallMs", 0L)
            .putString("pendingReceipts", receipts.toString())
            .putBoolean("pendingServerPause", true));
    }

    /** Records the auto-pause marker that JS reads back through consumeAutoPause. */
    private static void markAutoPause(Context ctx, String reason, long pausedAtMs) {
        Snapshot s = read(ctx);
        try {
            // Callers pause before marking, so the base and total here already include the ended
            // session.
            JSONObject marker = new JSONObject()
                .put("reason", reason)
                .put("pausedAtMs", pausedAtMs)
                .put("liveTotalSec", s.liveTotalSec)
                .put("baseLockedSec", s.baseLockedSec)
                .put("dateKeyIst", s.dateKeyIst)
                .put("arenaId", s.arenaId);
            // Only one marker is kept: a newer auto-pause replaces one not yet consumed.
            prefs(ctx).edit().putString("autoPause", marker.toString()).commit();
        } catch (Exception ignored) {
            // JSONObject.put only throws for non-finite numbers
        }
    }

    /**
     * Applies the day, arena and clock offset of a call. Another uid or dateKeyIst starts a fresh
     * day: a running session is paused first, then the base is 0 and the status idle.
     */
    private static void applyCall(Context ctx, String uid, String dateKeyIst, String arenaId,
                                  String arenaName, long serverOffsetMs) {
        SharedPreferences p = prefs(ctx);
        // The offset is stored first so the pause below already ends at the new server time.
        p.edit().putLong("serverOffsetMs", serverOffsetMs).commit();
        // An empty uid or day key never resets; it leaves the stored value. Example: stored day
        // key A and a call with B pause the session, then set base 0 and idle.
        boolean otherUid = !uid.isEmpty() && !uid.equals(p.getString("uid", ""));
        boolean otherDay = !dateKeyIst.isEmpty() && !dateKeyIst.equals(p.getString("dateKeyIst", ""));
        SharedPreferences.Editor e = p.edit();
        if (otherUid || otherDay) {
            // The pause commits its own edit first, keeping the old day's receipt and
            // pendingServerPause; this editor's changes are applied over it at commit, so status
            // ends idle rather than paused.
            pauseAt(ctx, serverNowMs(ctx));
            e.putString("uid", uid)
                .putString("dateKeyIst", dateKeyIst)
                .putLong("baseLockedSec", 0L)
                .putString("status", STATUS_IDLE);
        }
        // Empty arena fields keep the stored ones, and a new day does not clear them.
        if (!arenaId.isEmpty()) e.putString("arenaId", arenaId);
        if (!arenaName.isEmpty()) e.putString("arenaName", arenaName);
        e.commit();
    }

    public static synchronized Snapshot startOrResume(Context ctx, String uid, String arenaId,
                                                      String arenaName, String dateKeyIst,
                                                      long serverOffsetMs, long sessionStartWallMs) {
        applyCall(ctx, uid, dateKeyIst, arenaId, arenaName, serverOffsetMs);
        Snapshot s = read(ctx);
        // Already running: no new session is opened and the given start time is ignored.
        if (s.isRunning()) return s;
        long now = serverNowMs(ctx);
        // Only the locked base is checked; example: base 86,400 stores the marker and leaves the
        // status as it was.
        if (s.baseLockedSec >= DAILY_CAP_SEC) {
            markAutoPause(ctx, "daily_cap_reached", now);
            return s;
        }
        return save(ctx, prefs(ctx).edit()
            .putString("status", STATUS_RUNNING)
            .putLong("sessionStartWallMs", sessionStartWallMs > 0 ? sessionStartWallMs : now)
            .putString("activeSessionId", UUID.randomUUID().toString())
            .putInt("runningPid", Process.myPid())
            .putLong("lastAliveMs", now));
    }

    public static synchronized Snapshot pause(Context ctx) {
        // Does nothing when not running and returns the current state.
        pauseAt(ctx, serverNowMs(ctx));
        return read(ctx);
    }

    /** Pauses a running session now and records why, for the service's own pauses. */
    public static synchronized Snapshot autoPause(Context ctx, String reason) {
        long now = serverNowMs(ctx);
        pauseAt(ctx, now);
        markAutoPause(ctx, reason, now);
        return read(ctx);
    }

    public static synchronized Snapshot hydrateBaseIfHigher(Context ctx, String uid, String dateKeyIst,
                                                            String arenaId, String arenaName,
                                                            long serverLockedSec, long serverOffsetMs) {
        applyCall(ctx, uid, dateKeyIst, arenaId, arenaName, serverOffsetMs);
        // The base is never lowered: local 1,200 and server 900 keep 1,200; a running session
        // keeps counting on top.
        long base = Math.max(read(ctx).baseLockedSec, serverLockedSec);
        return save(ctx, prefs(ctx).edit().putLong("baseLockedSec", base));
    }

    public static synchronized Snapshot setExactBase(Context ctx, String uid, String dateKeyIst,
                                                     long exactBaseSec, String arenaId, String arenaName,
                                                     String adminRepairToken, long serverOffsetMs) {
        applyCall(ctx, uid, dateKeyIst, arenaId, arenaName, serverOffsetMs);
        SharedPreferences.Editor e = prefs(ctx).edit()
            .putLong("baseLockedSec", exactBaseSec)
            .putString("adminRepairToken", adminRepairToken);
        // While running the session clock restarts now, so the seconds already elapsed are dropped
        // and the total equals the exact base at once; example: base 3,600 set 300 s into a
        // session gives 3,600, not 3,900.
        if (read(ctx).isRunning()) e.putLong("sessionStartWallMs", serverNowMs(ctx));
        return save(ctx, e);
    }

    /** Notes that the process running the session is still alive. */
    public static synchronized void markAlive(Context ctx) {
        prefs(ctx).edit()
            .putInt("runningPid", Process.myPid())
            .putLong("lastAliveMs", serverNowMs(ctx))
            .commit();
    }

    /**
     * A session marked running by another process, which no longer exists, is paused at the last
     * time that process was seen alive.
     */
    public static synchronized Snapshot recoverIfProcessDied(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // Only pids are compared: a missing runningPid defaults to this process and counts as
        // alive, any other pid counts as dead.
        if (read(ctx).isRunning() && p.getInt("runningPid", Process.myPid()) != Process.myPid()) {
            // A missing lastAliveMs is 0, which is before any session start, so the pause adds 0
            // seconds.
            long lastAliveMs = p.getLong("lastAliveMs", 0L);
            pauseAt(ctx, lastAliveMs);
            markAutoPause(ctx, "process_died", lastAliveMs);
        }
        return read(ctx);
    }

    public static synchronized void clearPendingServerPause(Context ctx) {
        prefs(ctx).edit().putBoolean("pendingServerPause", false).commit();
    }

    public static Set<String> toIdSet(JSONArray ids) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i, "");
            // Empty entries are skipped and duplicates collapse in the set.
            if (!id.isEmpty()) set.add(id);
        }
        return set;
    }

    public static synchronized Snapshot ackReceipts(Context ctx, Set<String> ids) {
        JSONArray kept = new JSONArray();
        JSONArray receipts = parseArray(read(ctx).pendingReceiptsJson);
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject r = receipts.optJSONObject(i);
            // Receipts keep their order; ids not in the queue are ignored, and entries that are
            // not objects are dropped.
            if (r != null && !ids.contains(r.optString("id"))) kept.put(r);
        }
        return save(ctx, prefs(ctx).edit().putString("pendingReceipts", kept.toString()));
    }

    public static synchronized String peekAutoPauseReason(Context ctx) {
        JSONObject marker = parseObject(prefs(ctx).getString("autoPause", ""));
        // Reads without removing; an absent or unparsable marker gives "".
        return marker == null ? "" : marker.optString("reason", "");
    }

    public static synchronized JSONObject consumeAutoPause(Context ctx) {
        JSONObject marker = parseObject(prefs(ctx).getString("autoPause", ""));
        // The marker is removed even when it could not be parsed, in which case null is returned.
        prefs(ctx).edit().remove("autoPause").commit();
        return marker;
    }

    public static synchronized void configureHeartbeat(Context ctx, String url, String sessionId, String key,
                                                       long intervalMs, long graceMs, long tickMs,
                                                       long windowMs, long lastConfirmMs) {
        // Settings are stored under hb-prefixed keys; tickMs is handed back by heartbeatState as
        // checkMs.
        prefs(ctx).edit()
            .putString("hbUrl", url)
            .putString("hbSessionId", sessionId)
            .putString("hbKey", key)
            .putLong("hbIntervalMs", intervalMs)
            .putLong("hbGraceMs", graceMs)
            .putLong("hbTickMs", tickMs)
            .putLong("hbWindowMs", windowMs)
            .putLong("hbLastConfirmMs", lastConfirmMs)
            .commit();
    }

    public static synchronized JSONObject heartbeatState(Context ctx) {
        SharedPreferences p = prefs(ctx);
        JSONObject hb = new JSONObject();
        try {
            // Absent settings read as 0, "" or false, which the service takes as off: interval 0
            // means no checks and an empty URL means no POST.
            hb.put("url", p.getString("hbUrl", ""))
                .put("sessionId", p.getString("hbSessionId", ""))
                .put("key", p.getString("hbKey", ""))
                .put("intervalMs", p.getLong("hbIntervalMs", 0L))
                .put("graceMs", p.getLong("hbGraceMs", 0L))
                .put("checkMs", p.getLong("hbTickMs", 0L))
                .put("windowMs", p.getLong("hbWindowMs", 0L))
                .put("lastConfirmMs", p.getLong("hbLastConfirmMs", 0L))
                .put("lastBeatMs", p.getLong("hbLastBeatMs", 0L))
                .put("lastBeatCode", p.getInt("hbLastBeatCode", 0))
                .put("pendingServerPause", p.getBoolean("pendingServerPause", false));
        } catch (Exception ignored) {
            // JSONObject.put only throws for non-finite numbers
        }
        return hb;
    }

    public static synchronized void confirmStudying(Context ctx) {
        // Moves the next study check to one interval after now.
        prefs(ctx).edit().putLong("hbLastConfirmMs", serverNowMs(ctx)).commit();
    }

    /** Keeps the time and HTTP code of the last heartbeat sent. */
    public static synchronized void recordBeat(Context ctx, long atMs, int httpCode) {
        prefs(ctx).edit().putLong("hbLastBeatMs", atMs).putInt("hbLastBeatCode", httpCode).commit();
    }

    public static synchronized void resetAll(Context ctx) {
        // Clears everything, receipts and heartbeat settings included.
        prefs(ctx).edit().clear().commit();
    }

    private static JSONArray parseArray(String json) {
        try {
            // A stored value that does not parse counts as no receipts and is overwritten at the
            // next save that writes receipts.
            return new JSONArray(json);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static JSONObject parseObject(String json) {
        try {
            return json.isEmpty() ? null : new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }
}
