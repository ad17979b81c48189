/*
 * Tests how the RCU manager tracks the simulated remote's connection and exposes its attributes.
 * The first test registers two recorder callbacks before the connection happens, then checks the
 * connected list and the session ids. It then removes one callback and drops the link, expecting
 * only the still-registered callback to hear the disconnect. The second test reads the attributes
 * the library collected from the connected remote.
 */
package com.elvora.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.elvora.uas.IRcu;
import com.elvora.uas.IRcuAttributes;
import com.elvora.uas.IRcuConnectionEventCallback;
import com.elvora.uas.UasInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Page;
import stubs.SimulatedRemote;

@RunWith(RobolectricTestRunner.class)
public class RcuManagerTest extends RemoteTest {

    /**
     * Each recorder writes into its own list, so the test can tell which callbacks were still
     * registered when an event fired.
     */
    private IRcuConnectionEventCallback recorder(List<String> events) {
        return new IRcuConnectionEventCallback() {
            public void onRcuConnected(String address) { events.add("connected " + address); }
            public void onRcuDisconnected(String address) { events.add("disconnected " + address); }
        };
    }

    @Test
    public void aConnectedRemoteIsListedAndReportedUntilItsLinkDrops() throws Exception {
        // The library is started directly, not through Library.start, so the callbacks are
        // registered before the six-step wait in which the remote connects.
        uas = UasInstance.getIUasInstance(RuntimeEnvironment.getApplication(), Library.config(Library.BY_NAME, ""));
        List<String> events = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        IRcuConnectionEventCallback removedCallback = recorder(removed);
        uas.getRcuManager().addRcuConnectionEventCallback(recorder(events));
        uas.getRcuManager().addRcuConnectionEventCallback(removedCallback);
        Page.pass(6);

        IRcu rcu = Library.rcu(uas);
        assertEquals(List.of(rcu), uas.getRcuManager().getConnectedRcuList());
        assertEquals(List.of("connected " + SimulatedRemote.ADDRESS), events);
        assertEquals(SimulatedRemote.ADDRESS, rcu.getAddress());
        // The session id is nonzero and the same on a second call, while an address with no
        // connection gives 0.
        long session = uas.getRcuManager().getSession(SimulatedRemote.ADDRESS);
        assertNotEquals(0, session);
        assertEquals(session, uas.getRcuManager().getSession(SimulatedRemote.ADDRESS));
        assertEquals(0, uas.getRcuManager().getSession("00:11:22:33:44:55"));

        // The callback is removed before the disconnect, so its list keeps only the connect line.
        uas.getRcuManager().removeRcuConnectionEventCallback(removedCallback);
        remote.disconnect();
        Page.pass(1);
        assertEquals(List.of("connected " + SimulatedRemote.ADDRESS, "disconnected " + SimulatedRemote.ADDRESS), events);
        assertEquals(List.of("connected " + SimulatedRemote.ADDRESS), removed);
        assertEquals(List.of(), uas.getRcuManager().getConnectedRcuList());
        // The rcu object is still held, but once the link has dropped its attributes read as null.
        assertNull(rcu.getRcuAttributes());
    }

    @Test
    public void attributesComeFromTheRemotesDeviceInformation() throws Exception {
        uas = Library.start("");
        IRcu rcu = Library.rcu(uas);
        // Each expected value below is one the simulated remote serves for its device information.
        IRcuAttributes a = rcu.getRcuAttributes();
        assertEquals("Remote", a.getRcuName());
        assertEquals("Peldarel", a.getManufacturerName());
        assertEquals("RC-100", a.getModelNum());
        assertEquals("SN0001", a.getSerialNum());
        assertEquals("HW1.0", a.getHardwareVersion());
        assertEquals("FW2.1", a.getFirmwareVersion());
        assertEquals("SW3.2", a.getSoftwareVersion());
        // The system id comes back as 0x followed by sixteen hex digits.
        assertEquals("0x0102030405060708", a.getSystemId());
        assertEquals(0x000d, a.getVid());
        assertEquals(0x1234, a.getPid());
        assertEquals("Remote", rcu.getRcuMatchingConfig().getRcuType());
        // assertSame requires the matching config to be the very object the config provider
        // returns, not an equal copy.
        assertSame(uas.getConfigProvider().getSupportedRcuTypes()[0], rcu.getRcuMatchingConfig());
        // 185 is the att_mtu size written by Library.config.
        assertEquals(185, rcu.getAttMtu());
    }
}
