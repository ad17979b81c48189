/*
 * Tests BLE scanning and connecting against simulated remotes. Each test first advertises one or
 * more remotes, then starts the library with a config whose filters decide which remotes match. It
 * then runs one scan and compares the strings the callback appended to events, in order. The BLE
 * manager returned by scan stays usable afterwards, so a test can connect a scanned remote through
 * it. The library instance is kept in uas so that the @After method can close it.
 */
package com.elvora.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elvora.uas.IConnectionManager;
import com.elvora.uas.IUas;
import com.elvora.uas.UasInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Page;
import stubs.SimulatedRemote;

/** Scanning for remotes that match a configured type, and connecting one. */
@RunWith(RobolectricTestRunner.class)
public class BleConnectionManagerTest {
    /**
     * IN_RANGE starts with 00:1A, so it falls inside the range the second test configures;
     * OUT_OF_RANGE starts with 00:2B and falls outside it.
     */
    private static final String IN_RANGE = "00:1A:7D:DA:71:99";
    private static final String OUT_OF_RANGE = "00:2B:7D:DA:71:13";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback call appends one line, so the assertions check both which remotes were
     * reported and whether the update came before the end.
     */
    private final List<String> events = new ArrayList<>();
    private IUas uas;

    private final IConnectionManager.IConnectionManagerCallback callback = new IConnectionManager.IConnectionManagerCallback() {
        public void onScannedListUpdated(IConnectionManager.ScannedRcu[] list) { events.add("updated " + describe(list)); }
        public void onScanEnded(IConnectionManager.ScannedRcu[] list) { events.add("ended " + describe(list)); }
    };

    /**
     * Formats each remote as name@address joined by spaces; the trim drops the trailing space, and
     * an empty list gives an empty string.
     */
    private static String describe(IConnectionManager.ScannedRcu[] list) {
        StringBuilder sb = new StringBuilder();
        for (IConnectionManager.ScannedRcu r : list) {
            sb.append(r.mName).append('@').append(r.mAddress).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Uses the same service and characteristic UUIDs that Library.config writes into the protocol
     * section, so only the filters decide whether this remote matches.
     */
    private SimulatedRemote remote(String name, String address) {
        return new SimulatedRemote(app, name, address, SimulatedRemote.UUG, SimulatedRemote.UAPI_IN, SimulatedRemote.UAPI_OUT).advertise();
    }

    @Before
    public void phone() {
        SimulatedRemote.phone(app);
    }

    /**
     * Both tests set uas through scan; a test that never calls it would reach close with uas still
     * null.
     */
    @After
    public void close() {
        uas.close();
    }

    /**
     * Starts the library, waits one step, then scans for two before stopping. The returned manager
     * is used for Connect by the first test.
     */
    private IConnectionManager scan(String filters) throws InterruptedException {
        uas = UasInstance.getIUasInstance(app, Library.config(filters, ""));
        Page.pass(1);
        IConnectionManager manager = uas.getConnectionManager(IConnectionManager.ConnectionManagerType.CONNECTION_MANGAGER_BLE);
        // The RCU types passed come from the config that was just loaded, so the filters argument
        // is what decides matching.
        assertTrue(manager.StartScan(uas.getConfigProvider().getSupportedRcuTypes(), callback));
        Page.pass(2);
        assertTrue(manager.StopScan());
        Page.pass(0.1);
        return manager;
    }

    @Test
    public void aScannedRemoteOfAConfiguredTypeIsBondedAndConnected() throws Exception {
        // Both remotes are advertising, but BY_NAME matches only the name Remote, so Other appears
        // in neither event.
        remote(SimulatedRemote.NAME, SimulatedRemote.ADDRESS);
        remote("Other", IN_RANGE);
        IConnectionManager manager = scan(Library.BY_NAME);
        String found = SimulatedRemote.NAME + "@" + SimulatedRemote.ADDRESS;
        assertEquals(List.of("updated " + found, "ended " + found), events);

        // After connecting, the test waits six, then expects the first connected RCU to carry the
        // scanned address.
        assertTrue(manager.Connect(SimulatedRemote.ADDRESS));
        Page.pass(6);
        assertEquals(SimulatedRemote.ADDRESS, uas.getRcuManager().getConnectedRcuList().get(0).getAddress());
    }

    @Test
    public void anAddressOutsideTheConfiguredRangesIsNotMatchedWhateverItsName() throws Exception {
        // The assertion below expects the in-range remote named Other to be reported even though
        // its name is not in BY_NAME. It also expects the out-of-range remote named Remote to be
        // left out.
        remote(SimulatedRemote.NAME, OUT_OF_RANGE);
        remote("Other", IN_RANGE);
        scan(Library.BY_NAME + "<rcu_address><range start=\"00:1A:00:00:00:00\" end=\"00:1A:FF:FF:FF:FF\"/></rcu_address>");
        assertEquals(List.of("updated Other@" + IN_RANGE, "ended Other@" + IN_RANGE), events);
    }
}
