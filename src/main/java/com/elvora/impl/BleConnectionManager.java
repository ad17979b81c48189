package com.elvora.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.HandlerThread;

import com.elvora.uas.IBleConnectionManager;
import com.elvora.uas.ICfgSupportedRcuType;
import com.elvora.uas.IConnectionManager;
import com.elvora.uas.IUasLogControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the {@link IBleConnectionManager} interface.
 * <p/>
 * Scans for BLE remotes, optionally filtered by {@link ICfgSupportedRcuType},
 * and reports IDs, Names and matching Rcu Types back as
 * {@link IConnectionManager.ScannedRcu} entries.
 *
 */

public class BleConnectionManager implements IBleConnectionManager {
    /**
     * Timeout for scanning
     **/

    private static final int SCAN_TIMEOUT_MS = 30 * 1000;
    private static final String TAG = "BleConnectionManager";

    /**
     * Reference to the shared BluetoothAdapter. <br/>
     * Obtained from the host passed in ctor
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * The host for assigning states
     **/
    private BTConnectionMonitor host;

    /**
     * Field to hold a reference to the optional rcuTypeFilter. If non-null, scan
     * results will get filtered and only those entries matching one of the
     * listed types are reported. <br/>
     * If the array is null, no filtering will be done.
     */
    private ICfgSupportedRcuType[] rcuTypeFilter;

    /**
     * We maintain a reference to the calling scanCallback. This callback has to
     * be informed about the found Rcus of the current scan
     */

    private IConnectionManager.IConnectionManagerCallback scanCallback;
    /**
     * The HandlerThread is created once per instance in the constructor. It carries the delayed
     * list updates and the scan-ended callbacks; the scan timeout runs on its own thread.
     */
    private Object threadLock = new Object();
    private HandlerThread scanThread = null;

    private Handler scanHandler = null;
    ScanTimeoutTask scanTimeoutTask = null;

    /**
     * List of already scanned devices
     */
    private List<BleScannedRcu> scannedRcus = new ArrayList<BleScannedRcu>(0);

    /**
     * Flag indicating a new build of a new list is pending
     */
    private boolean pendingUpdate = false;

    /**
     * Just used to lock around parts of the callback and the scanned list
     */
    private Object listLock = new Object();

    public BleConnectionManager(BTConnectionMonitor theHost) {

        host = theHost;
        bluetoothAdapter = host.getAdapter();

        // get the scan handler ready
        if (scanThread == null) {
            synchronized (threadLock) {
                if (scanThread == null) {
                    scanThread = new HandlerThread("BleConnMgr");
                    scanThread.start();
                    scanHandler = new Handler(scanThread.getLooper());
                }
            }
        }
    }

    /**
     * Helper to look for a scanned BLE device for a given BT address
     *
     * @return the scanned device or null if not in the current list
     */
    private BleScannedRcu findScanned(String address) {

        // A null address returns null. onDeviceFound keeps at most one entry per address, so the
        // first match is the only one.
        BleScannedRcu needle = null;

        if (address != null) {
            synchronized (listLock) {
                for (BleScannedRcu r : scannedRcus) {
                    if (address.equals(r.mAddress)) {
                        needle = r;
                        break;
                    }
                }
            }
        }
        return needle;
    }

    // trigger a notification in 1.5 seconds from now...

    private void scheduleNotify() {
        // Every found device posts another notifyTask; pendingUpdate lets only the first one
        // deliver. Example: finds at 0, 0.5 and 1.0 s post tasks for 1.5, 2.0 and 2.5 s. The 1.5 s
        // task sends one list holding all three, and the other two return.
        pendingUpdate = true;
        scanHandler.postDelayed(notifyTask, 1500);
    }



    ScanCallback leScanCallback = new ScanCallback() {

        // Results without a device are skipped.
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            BluetoothDevice device = null;
            for (ScanResult r : results) {
                device = r.getDevice();
                if (device != null)
                    onDeviceFound(device);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult r) {
            BluetoothDevice device = r.getDevice();
            if (device != null)
                onDeviceFound(device);
        }
    };

    /**
     * Adds or updates a found device in the list and schedules a delayed
     * list notification on the HandlerThread.
     */

    private void onDeviceFound(BluetoothDevice device) {

        // add or update device into the list
        BleScannedRcu r;

        // Lookup and insert share one lock, so two results for the same address cannot both add an
        // entry. findScanned takes listLock again, which Java monitors allow.
        synchronized (listLock) {
            // look if we already have it, if not add the sucker
            if (null == (r = findScanned(device.getAddress()))) {

                // ok, don't do duplicates: add it only after checking if we should include it

                ICfgSupportedRcuType matchedType = host.findMatchingType(device);

                // Rejected devices are not stored, so each later result for them runs the type
                // match again. With no filter, every device is stored, possibly with a null type.
                if (!isSupportedType(matchedType))
                    return;

                r = new BleScannedRcu(device.getAddress(), device.getName(),
                      device, matchedType);

                scannedRcus.add(r);
            } else {
                // Just update the name in case we're overwriting default name
                // Never overwrite an actual name with a null name
                if (device.getName() == null)
                    return;
                r.mName = device.getName();
                r.device = device;
            }

            // Also reached on a name update. A repeat result with a null name returns before this
            // and schedules nothing.
            scheduleNotify();
        }
    }

    /**
     * Delayed list update notification
     ***/
    private Runnable notifyTask = new Runnable() {

        @Override
        public void run() {

            synchronized (listLock) {
                if (pendingUpdate) {
                    pendingUpdate = false;
                    notifyListUpdated();
                }
            }
        }
    };

    /**
     * Notify helper
     ***/

    private void notifyScanEnded(IConnectionManager.IConnectionManagerCallback cbk) {

        // Did we even get a callback? If yes, then
        // shoot the list back, even if it's an empty one
        if (cbk != null) {
            // StopScan has already cleared scanCallback, so the final list goes to the callback
            // captured at stop time.
            final IConnectionManager.IConnectionManagerCallback c = cbk;

            scanHandler.post(new Runnable() {

                @Override
                public void run() {

                    // lock ourselves whilst building the array
                    IConnectionManager.ScannedRcu[] scanned;
                    synchronized (listLock) {
                        // A snapshot is taken under lock and the callback runs outside it, so the
                        // callback may call back into this manager.
                        scanned = scannedRcus.toArray(new IConnectionManager.ScannedRcu[0]);
                    }

                    c.onScanEnded(scanned);
                }
            });
        }
    }

    // Helper

    private boolean isSupportedType(ICfgSupportedRcuType t) {

        // A null filter accepts everything, including a null type. With a filter set, a null type
        // is always rejected.
        if (rcuTypeFilter == null) {
            return true;
            // Filter list not set, allow everything
        }

        if (t == null)
            return false;

        // Enforce RCU specific matches:
        for (ICfgSupportedRcuType f : rcuTypeFilter) {
            if (t.equals(f))
                return true;
        }
        return false;
    }

    /**
     * Helper - if the callback hasn't been de-assigned yet, call back with the
     * current list
     */

    private void notifyListUpdated() {
        // Empty lists are never sent as updates; only onScanEnded can deliver an empty array.
        IConnectionManager.ScannedRcu[] b = null;
        // Read once: StopScan may clear scanCallback on another thread meanwhile.
        final IConnectionManager.IConnectionManagerCallback c = scanCallback;

        if (c != null) {

            synchronized (listLock) {
                b = scannedRcus.toArray(new IConnectionManager.ScannedRcu[0]);
            }

            if (b != null && b.length > 0)
                c.onScannedListUpdated(b);
        }
    }

    /**
     * External app wants to connect.
     */

    @Override
    public boolean Connect(String address) {

        // StopScan does not clear the list, so addresses from the finished scan can still be
        // looked up. The return value means only that the device was handed to the host.
        StopScan();

        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, TAG, "Connect(" + address + ")");
        boolean connected = false;

        BleScannedRcu r = findScanned(address);
        if (r != null) {
            BluetoothDevice device = r.device;

            host.handleAppConnect(device);

            connected = true;
        } else {
            UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, TAG, "Connect(" + address + "): No such scanned device");
        }

        return connected;
    }

    @Override
    public boolean Pair(String address) {
        UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, TAG, "Pair(" + address + "): Not Implemented!");
        return false;
    }

    // Timeout thread stopping the scan after SCAN_TIMEOUT_MS
    class ScanTimeoutTask implements Runnable {

        /**
         * Written and read under the task's own monitor; run checks it again inside the lock
         * before stopping.
         */
        private boolean cancelled = false;

        void cancel() {
            synchronized (this) {
                cancelled = true;
            }
        }

        @Override
        public void run() {
            try {
                // An interrupt ends the wait early, and the scan is still stopped unless the task
                // was cancelled.
                Thread.sleep(SCAN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Do nothing if already cancelled
            if (cancelled)
                return;

            synchronized (this) {
                // Cancel the task if it wasn't cancelled externally
                if (!cancelled) {
                    UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, TAG, "Scan cancelled after timeout!");
                    cancel();
                    StopScan();
                }
            }
        }
    }

    @Override
    public boolean StartScan(
          ICfgSupportedRcuType[] rcuTypeFilter,
          IConnectionManager.IConnectionManagerCallback callback
    ) {

        BluetoothLeScanner scanner = bluetoothAdapter
              .getBluetoothLeScanner();

        // simply clear list...
        synchronized (listLock) {
            // Cleared even when no scanner is available, so a failed start still drops the
            // previous results.
            scannedRcus.clear();
        }

        if (scanner != null) {
            scanCallback = callback;

            // An empty array is treated the same as no filter.
            if (rcuTypeFilter == null || rcuTypeFilter.length <= 0)
                this.rcuTypeFilter = null;
            else
                this.rcuTypeFilter = rcuTypeFilter;

            scanner.startScan(leScanCallback);
            // Cancelling the old task makes a repeated StartScan restart the full 30 s window.
            if (scanTimeoutTask != null)
                scanTimeoutTask.cancel();

            scanTimeoutTask = new ScanTimeoutTask();
            new Thread(scanTimeoutTask).start();

        } else
            return false;

        return true;
    }

    @Override
    public boolean StopScan() {

        // Captured before clearing, so the scan-ended notification still has a target.
        IConnectionManager.IConnectionManagerCallback cbk = scanCallback;

        // Just clear callback and filter...
        scanCallback = null;
        rcuTypeFilter = null;

        BluetoothLeScanner scanner = bluetoothAdapter
              .getBluetoothLeScanner();

        // The timeout is cancelled even when no scanner is available.
        if (scanTimeoutTask != null) {
            scanTimeoutTask.cancel();
        }

        // no scanner available
        if (scanner == null)
            return false;

        scanner.stopScan(leScanCallback);

        // notify the list asynchronously on the scan handler
        notifyScanEnded(cbk);

        return true;
    }

    @Override
    public boolean Unpair(String address) {
        UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, TAG, "Unpair(" + address + "): Not Implemented!");
        return false;
    }

    @Override
    public IConnectionManager.ConnectionManagerType getConnectionManagerType() {
        return IConnectionManager.ConnectionManagerType.CONNECTION_MANGAGER_BLE;
    }

    // Simple class for list

    class BleScannedRcu extends IConnectionManager.ScannedRcu {

        BluetoothDevice device;

        BleScannedRcu(String addr, String name, BluetoothDevice device, ICfgSupportedRcuType type) {
            mAddress = addr;
            mName = name;
            this.device = device;
            mMatchingRcuType = type;
        }
    }
} // end class
