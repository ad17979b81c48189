/*
 * Tests the battery, finder and extra GATT service features of the connected simulated remote.
 * Each test starts the library through Library.start with the feature fragment that enables what
 * it needs. It then drives the remote and waits between steps. Results are checked in two places:
 * events, where the callbacks append one line each, and the remote's own recorded state, such as
 * its alerts list.
 */
package com.elvora.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvora.uas.IBatteryInfo;
import com.elvora.uas.IBatteryLevelHandler;
import com.elvora.uas.IFinderCallBack;
import com.elvora.uas.IFinderController;
import com.elvora.uas.IOtaCallback;
import com.elvora.uas.IOtaController;
import com.elvora.uas.IRcuBleService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Page;

/** Battery, finder and extra GATT services of a connected remote. */
@RunWith(RobolectricTestRunner.class)
public class RemoteFeaturesTest extends RemoteTest {
    /**
     * Feature fragments passed to Library.start; each one enables a feature together with its
     * protocol.
     */
    private static final String BATTERY = "<battery enabled=\"true\"><protocol type=\"ble-battery\" enabled=\"true\"/></battery>";
    private static final String FINDER = "<finder enabled=\"true\"><protocol type=\"ble-finder\" enabled=\"true\"/></finder>";
    /**
     * The test adds this service and characteristic to the simulated remote, and names them in its
     * service config.
     */
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID VALUE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private final List<String> events = new ArrayList<>();

    /**
     * Records each finder result code, so a test can check which way every find ended.
     */
    private final IFinderCallBack finderCallback = result -> events.add("finder " + result);

    @Test
    public void batteryLevelIsNotifiedReadAndAlerted() throws Exception {
        uas = Library.start(BATTERY);
        IBatteryInfo battery = Library.rcu(uas).getBatteryInfo();
        // The first read gives 80. After the remote changes its level to 55, getBatteryLevel
        // reports 55 without a further read call.
        assertEquals(80, battery.readBatteryLevel());
        remote.setBattery(55);
        Page.pass(0.1);
        assertEquals(55, battery.getBatteryLevel());

        // The handler is registered with 20 as its second argument. Registering reports the
        // current level 55; dropping to 15 then gives a change and an alert, since 15 is below 20.
        battery.registerBatteryLevelHandler(new IBatteryLevelHandler() {
            public void handleBatteryLevelChange(int level) { events.add("level " + level); }
            public void handleBatteryLevelAlert(int level) { events.add("alert " + level); }
        }, 20, 1000);
        Page.pass(0.5);
        remote.setBattery(15);
        Page.pass(1);
        assertEquals(List.of("level 55", "level 15", "alert 15"), events);
    }

    @Test
    public void findRemoteAlertsUntilItsTimeoutOrACancel() throws Exception {
        uas = Library.start(FINDER);
        IFinderController finder = Library.rcu(uas).getFinderController();
        // A find at level 2 with a 1000 timeout makes the remote record alert 2. After 1.5 in
        // total, the timeout result has been reported.
        assertTrue(finder.findRemote(finderCallback, 2, 1000));
        Page.pass(0.5);
        assertEquals(List.of(2), remote.alerts);
        Page.pass(1);
        assertEquals(List.of("finder " + IFinderCallBack.FINDER_TIMED_OUT), events);

        // A find with no timeout is cancelled after 0.5. The cancel adds alert 0 after the 1, and
        // the result is FINDER_CANCELLED.
        assertTrue(finder.findRemote(finderCallback, 1));
        Page.pass(0.5);
        assertTrue(finder.cancelFindRemote());
        Page.pass(0.5);
        assertEquals(List.of(2, 1, 0), remote.alerts);
        assertEquals("finder " + IFinderCallBack.FINDER_CANCELLED, events.get(1));

        // A find at level 7 is expected to end with FINDER_INTERRUPTED within half a step.
        finder.findRemote(finderCallback, 7);
        Page.pass(0.5);
        assertEquals("finder " + IFinderCallBack.FINDER_INTERRUPTED, events.get(2));
    }

    @Test
    public void anEarlierFindsTimeoutDoesNotEndALaterFind() throws Exception {
        uas = Library.start(FINDER);
        IFinderController finder = Library.rcu(uas).getFinderController();
        // Timeline: the first find starts at 0 with a 1000 timeout and is cancelled at 0.3; the
        // second starts at 0.5 with a 3000 timeout. At 2.0 the first timeout's moment has passed,
        // yet only the cancel is recorded. At 4.0, after the second timeout is due at 3.5,
        // FINDER_TIMED_OUT follows.
        finder.findRemote(finderCallback, 2, 1000);
        Page.pass(0.3);
        finder.cancelFindRemote();
        Page.pass(0.2);
        finder.findRemote(finderCallback, 1, 3000);
        Page.pass(1.5);
        assertEquals(List.of("finder " + IFinderCallBack.FINDER_CANCELLED), events);
        Page.pass(2);
        assertEquals("finder " + IFinderCallBack.FINDER_TIMED_OUT, events.get(1));
    }

    @Test
    public void aFindIsRefusedWhileAnUpdateHoldsTheSession() throws Exception {
        uas = Library.start(FINDER + "<ota enabled=\"true\"/>");
        IOtaController ota = Library.rcu(uas).getOTAController();
        IOtaCallback otaCallback = new IOtaCallback() {
            public void onOtaProgress(int percentDone) { }
            public void onOtaFinished(int result) { events.add("ota " + result); }
        };
        // A 20000-byte update is still running after 0.2, so it holds the session when the find is
        // tried.
        assertTrue(ota.updateFirmware(otaCallback, new byte[20000]));
        Page.pass(0.2);
        assertFalse(Library.rcu(uas).getFinderController().findRemote(finderCallback, 1));
        ota.cancelFirmwareUpdate();
        Page.pass(0.2);
        assertEquals(List.of("ota " + IOtaCallback.OTA_CANCELLED), events);
        // The refused find sent no alert, and cancelling the update reports OTA_CANCELLED.
        assertEquals(List.of(), remote.alerts);
    }

    @Test
    public void aLostLinkEndsAFind() throws Exception {
        uas = Library.start(FINDER);
        Library.rcu(uas).getFinderController().findRemote(finderCallback, 1);
        Page.pass(0.5);
        // Dropping the link during a find ends it with FINDER_INTERRUPTED.
        remote.disconnect();
        Page.pass(1);
        assertEquals(List.of("finder " + IFinderCallBack.FINDER_INTERRUPTED), events);
    }

    @Test
    public void anExtraServicesCharacteristicIsReadWrittenAndNotified() throws Exception {
        // The service is added before the library starts, so it is already present when the remote
        // connects.
        remote.addService(SERVICE, VALUE);
        uas = Library.start("<service name=\"Extra\" uuid=\"" + SERVICE + "\"><characteristic name=\"Value\" uuid=\""
                + VALUE + "\" read=\"true\" write=\"true\" notification=\"true\"/></service>");
        IRcuBleService.IRcuBleCharacteristic value = Library.rcu(uas).getServiceByName("Extra").getCharacteristicByName("Value");
        value.setValueCallback(new IRcuBleService.IRcuBleCharacteristicValueCbk() {
            public void onNotification(byte[] data) { events.add("notified " + data[0]); }
            public void onRead(boolean success, byte[] data) { events.add("read " + success + " " + data[0]); }
            public void onWritten(boolean success) { events.add("written " + success); }
        });

        // The synchronous write and read report through their return values; only the async calls
        // trigger onWritten and onRead. Each written value also comes back as a notification, so
        // events holds notified 5, written true, notified 6, and read true 6, in that order.
        assertTrue(value.write(new byte[] {5}));
        assertArrayEquals(new byte[] {5}, value.read());
        Page.pass(0.1);
        assertTrue(value.writeAsync(new byte[] {6}, 1000));
        Page.pass(0.1);
        assertTrue(value.readAsync(1000));
        Page.pass(0.1);
        assertEquals(List.of("notified 5", "written true", "notified 6", "read true 6"), events);
    }
}
