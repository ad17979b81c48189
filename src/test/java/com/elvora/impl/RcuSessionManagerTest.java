/*
 * Tests the priority rules of RcuSessionManager directly, without any remote connecting. The
 * manager is built over one RcuImpl with a fixed address and a handler on the main looper. Owners
 * are small stubs that report a priority level and whether they want the session, and log to
 * events when they are kicked. One test checks that a higher level kicks the current owner while a
 * lower level is refused. The other checks that ending a session hands it to a queued owner that
 * wants it.
 */
package com.elvora.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RcuSessionManagerTest {
    private final List<String> events = new ArrayList<>();
    private final RcuSessionManager sessions = new RcuSessionManager(
            new RcuImpl(RuntimeEnvironment.getApplication(), "AA:BB:CC:DD:EE:01", new Handler(Looper.getMainLooper())));

    /**
     * The wants flag decides whether a queued owner is handed the session when it frees; onKicked
     * logs the owner's name.
     */
    private RcuSessionManager.SessionOwner owner(String name, int level, boolean wants) {
        return new RcuSessionManager.SessionOwner() {
            public int getPriority() { return level; }
            public boolean wantsSession() { return wants; }
            public void onKicked() { events.add("kicked " + name); }
        };
    }

    @Test
    public void higherPriorityKicksAndLowerIsRefused() {
        RcuSessionManager.SessionOwner setup = owner("setup", RcuSessionManager.LEVEL_SETUP, false);
        RcuSessionManager.SessionOwner ota = owner("ota", RcuSessionManager.LEVEL_OTA, false);
        assertTrue(sessions.startSession(setup));
        // Starting the OTA session kicks setup, so LEVEL_OTA ranks above LEVEL_SETUP; the finder
        // start is then refused, and OTA keeps the session.
        assertTrue(sessions.startSession(ota));
        assertEquals(List.of("kicked setup"), events);
        assertFalse(sessions.startSession(owner("finder", RcuSessionManager.LEVEL_FINDER, false)));
        assertEquals(RcuSessionManager.LEVEL_OTA, sessions.getCurrentPriority());
    }

    @Test
    public void endingTheSessionStartsTheQueuedOwnerThatWantsIt() {
        RcuSessionManager.SessionOwner ota = owner("ota", RcuSessionManager.LEVEL_OTA, false);
        RcuSessionManager.SessionOwner battery = owner("battery", RcuSessionManager.LEVEL_BATTERY, true);
        RcuSessionManager.SessionOwner finder = owner("finder", RcuSessionManager.LEVEL_FINDER, false);
        assertTrue(sessions.startSession(ota));
        // Both are queued, but only battery wants the session, since finder was created with wants
        // set to false.
        sessions.setQueued(finder, true);
        sessions.setQueued(battery, true);

        sessions.endSession(finder);   // not the owner: nothing changes
        assertEquals(RcuSessionManager.LEVEL_OTA, sessions.getCurrentPriority());
        sessions.endSession(ota);
        // When the OTA owner ends its session, battery takes over because it is the queued owner
        // that wants it; finder is passed over.
        assertEquals(RcuSessionManager.LEVEL_BATTERY, sessions.getCurrentPriority());
    }
}
