/*
 * Direct tests of StudyTimerStateStore on the Robolectric application context. A repeated start
 * keeps the running session, an exact base repair restarts its count, and recovery leaves alone a
 * session owned by the current process.
 */
package com.melrebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StudyTimerStateStoreTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    StudyTimerStateStore.Snapshot startSecondsAgo(long seconds) {
        return StudyTimerStateStore.startOrResume(ctx, "u1", "a1", "Physics", "2026-12-16", 0L,
            System.currentTimeMillis() - seconds * 1000L);
    }

    @Test
    public void runningSessionKeepsItsStartUntilAnExactRepair() {
        StudyTimerStateStore.Snapshot first = startSecondsAgo(50);
        // The second start, with a later start time, reuses the first session id and keeps its 50
        // s count.
        StudyTimerStateStore.Snapshot again = startSecondsAgo(0);
        assertEquals(first.activeSessionId, again.activeSessionId);
        BridgeTestBase.assertSeconds(50, again.currentSessionSec);

        StudyTimerStateStore.Snapshot repaired =
            StudyTimerStateStore.setExactBase(ctx, "u1", "2026-12-16", 10L, "", "", "tok", 0L);
        assertTrue(repaired.isRunning());
        assertEquals(0, repaired.currentSessionSec);
        assertEquals(10, repaired.liveTotalSec);
    }

    @Test
    public void recoveryLeavesASessionOfThisProcessRunning() {
        startSecondsAgo(5);
        assertTrue(StudyTimerStateStore.recoverIfProcessDied(ctx).isRunning());
        // An empty reason means no auto-pause marker was left.
        assertEquals("", StudyTimerStateStore.peekAutoPauseReason(ctx));
    }
}
