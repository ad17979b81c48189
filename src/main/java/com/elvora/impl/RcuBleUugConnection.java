package com.elvora.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Binder;
import android.os.Handler;

import com.elvora.uas.ICfgBatteryProtocol;
import com.elvora.uas.ICfgFinderProtocol;
import com.elvora.uas.ICfgRcuBleParams;
import com.elvora.uas.ICfgRcuBleUugConnectionParams;
import com.elvora.uas.ICfgRcuFeatures;
import com.elvora.uas.ICfgSupportedRcuType;
import com.elvora.uas.ICfgVoiceProtocol;
import com.elvora.uas.IRcuAttributes;
import com.elvora.uas.IUasLogControl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RcuBleUugConnection
        implements RcuBleConnection, RcuDevice
{
    /**
     * The constants below are standard 16-bit Bluetooth SIG assigned numbers expanded into the
     * Bluetooth base UUID. discoverAndValidateServices, the subscribe methods and
     * GattCallback.onCharacteristicChanged compare discovered services, characteristics and
     * notifications against them by UUID equality.
     */
    private static final UUID HID_SERVICE_UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");
    private static final UUID HID_REPORT_UUID = UUID.fromString("00002a4d-0000-1000-8000-00805f9b34fb");
    private static final UUID HID_REPORT_MAP_UUID = UUID.fromString("00002a4b-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    private static final UUID ALERT_LEVEL_UUID = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID MANUFACTURER_NAME_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID MODEL_NUMBER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_NUMBER_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private static final UUID HARDWARE_VERSION_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    private static final UUID FIRMWARE_VERSION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID SOFTWARE_VERSION_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    private static final UUID SYSTEM_ID_UUID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    private static final UUID PNP_ID_UUID = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");
    /**
     * Report Reference descriptor. subscribeHidKeys reads it on each HID characteristic to tell
     * the keyboard and consumer report characteristics apart, because they all share
     * HID_REPORT_UUID.
     */
    private static final UUID REPORT_REFERENCE_UUID = UUID.fromString("00002908-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor. Writing it makes the remote side send
     * notifications, while BluetoothGatt.setCharacteristicNotification only changes local
     * delivery, so every subscribe path here does both.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The constructor appends the device address in brackets, so log lines from several
     * connections can be told apart.
     */
    private String logTag = "RcuBleUugConnection";
    private ICfgRcuBleUugConnectionParams connParams = null;
    private ICfgSupportedRcuType rcuMatchingCfg = null;
    private RcuAttributes rcuAttributes = null;
    private BTConnectionMonitor connectionMonitor = null;
    private Handler handler = null;
    private RcuDeviceListener connectionListener = null;
    /**
     * Starts 10 s in the past so the first connect() is not throttled. connect() records the time
     * of each successful connectGatt here and ignores further calls within 10000 ms.
     * resetLastConnectTime moves it back 10 s after a disconnect or teardown.
     */
    private long lastConnectTime = System.currentTimeMillis() - 10000L;
    private static final long DEVICE_ADDED_WINDOW_MS = 10000L;
    private ICfgRcuBleParams bleParams = null;
    /**
     * Attribute UUIDs cached from connParams by parseConnectionParams. A null entry means the
     * configuration does not use that attribute: subscribeUugService treats it as success and
     * skips the lookup, and onCharacteristicChanged skips the matching route.
     */
    private UUID uugServiceUuid = null;
    private UUID uugOutUuid = null;
    private UUID uugInUuid = null;
    private UUID voiceInUuid = null;
    private UUID vlmUuid = null;
    /**
     * -1 means not known. attMtu is set by onMtuChanged, rssi by onReadRemoteRssi and batteryLevel
     * by onReceiveBatteryLevel. clearServices puts all three back to -1 at teardown.
     */
    private int attMtu = -1;
    private int rssi = -1;
    private int batteryLevel = -1;
    /**
     * The live GATT client. connect() replaces it, onConnectionStateChange stores the connected
     * instance, and terminateConnection clears it before closing the old client, so code running
     * after teardown sees null.
     */
    BluetoothGatt btGatt = null;
    /**
     * Cached service and characteristic handles. discoverAndValidateServices and the subscribe
     * methods fill them from the discovered attribute table, readers treat null as not available,
     * and clearServices nulls them all when a connection is torn down.
     */
    private BluetoothGattService deviceInfoService = null;
    private BluetoothGattCharacteristic manufacturerNameChar = null;
    private BluetoothGattCharacteristic modelNumberChar = null;
    private BluetoothGattCharacteristic serialNumberChar = null;
    private BluetoothGattCharacteristic hardwareVersionChar = null;
    private BluetoothGattCharacteristic firmwareVersionChar = null;
    private BluetoothGattCharacteristic softwareVersionChar = null;
    private BluetoothGattCharacteristic systemIdChar = null;
    private BluetoothGattCharacteristic pnpIdChar = null;
    private BluetoothGattService uugService = null;
    private BluetoothGattCharacteristic uugUapiOutChar = null;
    private BluetoothGattCharacteristic uugUapiInChar = null;
    private BluetoothGattCharacteristic uugVoiceInChar = null;
    private BluetoothGattCharacteristic uugVlmChar = null;
    private BluetoothGattService immediateAlertService = null;
    private BluetoothGattCharacteristic alertLevelChar = null;
    private BluetoothGattService batteryService = null;
    private BluetoothGattCharacteristic batteryLevelChar = null;
    private BluetoothGattService hidService = null;
    /**
     * Raw HID Report Map bytes. The report-map read in subscribeHidKeys stores and logs them, and
     * clearServices clears them.
     */
    private byte[] reportMap = null;
    private BluetoothGattCharacteristic consumerReportChar = null;
    private BluetoothGattCharacteristic keyboardReportChar = null;
    private BluetoothGattCharacteristic hidReportChar = null;
    /**
     * A new callback object is made for every connectGatt call in connect().
     */
    GattCallback gattCallback = null;
    /**
     * Upper-layer receiver registered through setGattCallback. It is read without locking from the
     * handler thread and from the Bluetooth callback thread, every use checks it for null, and
     * resetConnectionState sets it to null at teardown.
     */
    private RcuBleConnection.GattCallback rxListener;
    /**
     * Guards connectionState and the connectionCheckTask and timeoutTask fields. attemptConnection
     * runs serviceDiscoveryRunnable and builds both task types while holding it, and each of those
     * locks it again, which works because a thread may re-enter a monitor it already holds.
     */
    private final Object stateLock = new Object();
    private static final int STATE_IDLE = 1;
    private static final int STATE_ESTABLISHING = 2;
    private static final int STATE_ESTABLISHED = 3;
    /**
     * STATE_IDLE (1) until attemptConnection sets STATE_ESTABLISHING (2). ConnectionCheckTask
     * promotes it to STATE_ESTABLISHED (3) once the required services validate, and
     * resetConnectionState returns it to STATE_IDLE. isConnected() reads it without taking
     * stateLock.
     */
    private int connectionState = STATE_IDLE;
    /**
     * This runs only while connecting (STATE_ESTABLISHING). A rejected discoverServices() is
     * retried every 2 s. A ConnectionCheckTask is posted 3 s later either way, and creating it
     * cancels any earlier pending check.
     */
    private final Runnable serviceDiscoveryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (RcuBleUugConnection.this.stateLock)
            {
                if (STATE_ESTABLISHING == RcuBleUugConnection.this.connectionState)
                {
                    // A true return only starts discovery. The result arrives in
                    // GattCallback.onServicesDiscovered, which posts a ConnectionCheckTask at
                    // once; building that task cancels the delayed one scheduled below, so the
                    // delay matters only when the callback is late or never comes.
                    if (!RcuBleUugConnection.this.btGatt.discoverServices())
                    {
                        UasLogger.logDebug(
                                IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "attemptEstablishConnection(): discoverServices() returned false");
                        RcuBleUugConnection.this.handler.postDelayed(RcuBleUugConnection.this.serviceDiscoveryRunnable, 2000L);
                    }
                    RcuBleUugConnection.this.handler.postDelayed(new ConnectionCheckTask(), 3000L);
                }
            }
        }
    };
    private final Runnable fetchUuidsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (RcuBleUugConnection.this.stateLock)
            {
                if (STATE_ESTABLISHING == RcuBleUugConnection.this.connectionState)
                {
                    if (!RcuBleUugConnection.this.device.fetchUuidsWithSdp())
                    {
                        UasLogger.logDebug(
                                IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "attemptEstablishConnection(): fetchUuidsWithSdp() returned false");
                        RcuBleUugConnection.this.handler.postDelayed(RcuBleUugConnection.this.fetchUuidsRunnable, 2000L);
                    } else
                    {
                        RcuBleUugConnection.this.handler.postDelayed(RcuBleUugConnection.this.serviceDiscoveryRunnable, 2000L);
                    }
                }
            }
        }
    };
    /**
     * The most recently built connection check. Building a ConnectionCheckTask registers it here
     * and cancels the one it replaces, so only the newest posted check acts.
     */
    private ConnectionCheckTask connectionCheckTask = null;
    private static final int PAIR_DELAY_MS = 1500;
    private static final int CHECK_DELAY_MS = 3000;
    private static final int RETRY_DELAY_MS = 2000;
    private static final int ATTEMPT_TIMEOUT_MS = 60000;
    private static final int SCAN_TIMEOUT_MS = 15000;
    private static final long CONNECTION_TIMEOUT_MS = 240000L;
    /**
     * The pending give-up timer of the current attempt, registered and replaced the same way as
     * connectionCheckTask.
     */
    private ConnectionTimeoutTask timeoutTask = null;
    static final long READ_TIMEOUT_MS = 30000L;
    static final long WRITE_TIMEOUT_MS = 30000L;
    static final long NOTIFY_TIMEOUT_MS = 30000L;
    static final long DESCRIPTOR_TIMEOUT_MS = 30000L;
    private static final long DEFAULT_IDLE_TIMEOUT_MS = 120000L;
    private static final long RSSI_POLL_INTERVAL_MS = 120000L;
    /**
     * This calls blocking helpers (exchangeMtu, readBatteryLevel) that wait for completions
     * delivered on the handler's thread. It must therefore run on its own thread, as
     * initializeUugConnServices does.
     */
    private Runnable mtuAndBatteryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The MTU exchange blocks this thread for up to 6000 ms inside requestAttMtu. When the
            // parameters disable the exchange, this step leaves attMtu at -1.
            if (RcuBleUugConnection.this.bleParams.isAttMtuExchangeAvailable())
            {
                RcuBleUugConnection.this.rcuMatchingCfg.getSupportedFeatures().isHidKeySupported();
                RcuBleUugConnection.this.requestAttMtu(RcuBleUugConnection.this.bleParams.getAttMtuExchangeSize());
            } else
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "ATT MTU Exchange not available");
            }
            // subscribeServicesAsync only queues the CCCD writes and does not wait for them, and
            // its result does not include the UUG outcome. The queue is first-in first-out, so the
            // device information reads queued next, and the blocking battery read after them, run
            // only once those writes have finished or timed out.
            boolean status = true & RcuBleUugConnection.this.subscribeServicesAsync(true);

            // Returns false only when no Device Information service was cached. Failures of the
            // individual reads it queues do not affect this status.
            status &= RcuBleUugConnection.this.readAllDeviceInfoAsync();
            // readBatteryLevel returns -1 for a failed or timed-out read, which fails this step.
            // Example: a battery read that times out after 30 s makes status false.
            status &= RcuBleUugConnection.this.readBatteryLevel() >= 0;
            // This is the only caller of notifyConnectionReady, so if any of the three steps
            // fails, the listener never receives onConnected for this connection.
            if (status)
            {
                // Posting here, and again inside notifyConnectionReady, moves the listener call
                // off this worker thread onto the handler thread, where the other listener
                // notifications run.
                RcuBleUugConnection.this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RcuBleUugConnection.this.notifyConnectionReady();
                    }
                });
            }
        }
    };
    /**
     * Inputs accepted by mapReportType. subscribeHidKeys passes the keyboard value (6) and the
     * consumer value (12).
     */
    private static final int REPORT_TYPE_G31 = 31;
    private static final int REPORT_TYPE_CONSUMER = 12;
    private static final int REPORT_TYPE_KEYBOARD = 6;
    private static final int REPORT_TYPE_G7 = 7;
    private static final int REPORT_TYPE_G8 = 8;
    // GATT operations are executed one at a time, head of the queue first
    private ArrayList<RemoteOperation> operationQueue = new ArrayList<>(24);
    /**
     * context and device are set once by the public constructor, which rejects null for both, and
     * the rest of the class dereferences them without checks.
     */
    private Context context;
    private BluetoothDevice device;

    private RcuBleUugConnection()
    {
        this.rcuMatchingCfg = null;
        this.context = null;
        this.device = null;
    }

    /**
     * Checks that every collaborator is non-null and throws IllegalArgumentException naming the
     * first missing one, then caches the connection parameters. No Bluetooth call is made here;
     * the link starts only when connect() is called for the same device.
     */
    public RcuBleUugConnection(Context context, BTConnectionMonitor connMonitor, Handler evtLooper, BluetoothDevice btDev,
                               ICfgRcuBleUugConnectionParams connParams,
                               ICfgSupportedRcuType matchingCfg, RcuDeviceListener cbk)
    {
        this.context = context;
        this.connectionMonitor = connMonitor;
        this.handler = evtLooper;
        this.device = btDev;
        this.connParams = connParams;
        this.rcuMatchingCfg = matchingCfg;
        this.connectionListener = cbk;
        if (this.context == null) {
            throw new IllegalArgumentException("RcuBleUugConnection: context=[null]");
        }
        if (this.connectionMonitor == null) {
            throw new IllegalArgumentException("RcuBleUugConnection: connMon=[null]");
        }
        if (this.handler == null) {
            throw new IllegalArgumentException("RcuBleUugConnection: handler=[null]");
        }
        if (this.device == null) {
            throw new IllegalArgumentException("RcuBleUugConnection: btDev=[null]");
        }
        if (this.rcuMatchingCfg == null) {
            throw new IllegalArgumentException("RcuBleUugConnection: rcuMatchingCfg=[null]");
        }
        if (this.connParams == null) {
            throw new IllegalArgumentException("RcuBleUugConnection: uugConnParams=[null]");
        }
        if (this.connectionListener == null) {
            throw new IllegalArgumentException("RcuBleUugConnection: cbk=[null]");
        }
        this.connectionState = STATE_IDLE;
        if (!parseConnectionParams()) {
            throw new IllegalArgumentException("RcuBleUugConnection: Bad rcuMatchingCfg");
        }
        // The tag becomes the class name followed by the device address in square brackets.
        this.logTag = (this.logTag + "[" + this.device.getAddress() + "]");
        // rcuAttributes is still null here because no earlier step assigns it, so a fresh
        // RcuAttributes seeded with the device name is created. clearServices later empties it but
        // never replaces it, and clearServices and refreshRcuAttributes use it without null
        // checks.
        if (this.rcuAttributes == null)
        {
            this.rcuAttributes = new RcuAttributes();
            this.rcuAttributes.setRcuName(this.device.getName());
        }
        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "Initialized");
    }

    /**
     * -1 until onMtuChanged reports a successful exchange, and again after clearServices.
     */
    @Override
    public int getAttMtu() {
        return this.attMtu;
    }

    @Override
    public BluetoothDevice getBluetoothDevice()
    {
        return this.device;
    }

    /**
     * Returns null whenever there is no GATT client, even for a non-null service, so a handle
     * cached from a torn-down connection is not resolved further.
     */
    @Override
    public BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, UUID charUuid)
    {
        if ((this.btGatt != null) && (service != null)) {
            return service.getCharacteristic(charUuid);
        }
        return null;
    }

    /**
     * Looks the UUID up in the platform's table from the last service discovery on the current
     * client. Returns null without a client or when the service was not discovered.
     */
    @Override
    public BluetoothGattService getService(UUID srvcUuid)
    {
        if (this.btGatt != null) {
            return this.btGatt.getService(srvcUuid);
        }
        return null;
    }

    @Override
    public RcuBleConnection getConnection()
    {
        return this;
    }

    @Override
    public ICfgSupportedRcuType getSupportedRcuType()
    {
        return this.rcuMatchingCfg;
    }

    /**
     * Builds multi-line diagnostic text: the configured RCU type, the device name, the receiver if
     * one is set, the numeric connectionState (1, 2 or 3), and an indented list of the cached
     * service and characteristic handles that are non-null. Fields are read without locking.
     */
    String describeState()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("matchingRcuCfg: [" + this.rcuMatchingCfg.getRcuType() + "]\n");
        sb.append("BTDev: [\"" + this.device.getName() + "\"]\n");
        if (this.rxListener != null) {
            sb.append("mRcuRx: [" + this.rxListener.toString() + "]\n");
        }
        sb.append("State: [" + this.connectionState + "],  Has: \n");
        if (this.deviceInfoService != null) {
            sb.append("  mDeviceInfoService\n");
        }
        if (this.manufacturerNameChar != null) {
            sb.append("    mManufactureNameCharacteristic\n");
        }
        if (this.modelNumberChar != null) {
            sb.append("    mModelNumberCharacteristic\n");
        }
        if (this.serialNumberChar != null) {
            sb.append("    mSerialNumberCharacteristic\n");
        }
        if (this.hardwareVersionChar != null) {
            sb.append("    mHardwareVersionCharacteristic\n");
        }
        if (this.firmwareVersionChar != null) {
            sb.append("    mFirmwareVersionCharacteristic\n");
        }
        if (this.softwareVersionChar != null) {
            sb.append("    mSoftwareVersionCharacteristic\n");
        }
        if (this.systemIdChar != null) {
            sb.append("    mSystemIDCharacteristic\n");
        }
        if (this.uugService != null) {
            sb.append("  mUugSrvc\n");
        }
        if (this.uugUapiOutChar != null) {
            sb.append("    mUugUapiOutCharacteristic\n");
        }
        if (this.uugUapiInChar != null) {
            sb.append("    mUugUapiInCharacteristic\n");
        }
        if (this.uugVoiceInChar != null) {
            sb.append("    mUugVoiceInCharacteristic\n");
        }
        if (this.uugVlmChar != null) {
            sb.append("    mUugVlmCharacteristic\n");
        }
        if (this.immediateAlertService != null) {
            sb.append("  mImmediateAlertSrvc\n");
        }
        if (this.alertLevelChar != null) {
            sb.append("    mAlertLevelCharacteristic\n");
        }
        if (this.batteryService != null) {
            sb.append("  mBatterySrvc\n");
        }
        if (this.batteryLevelChar != null) {
            sb.append("    mBatteryLevelCharacteristic\n");
        }
        if (this.hidService != null) {
            sb.append("  mHidSrvc\n");
        }
        if (this.hidReportChar != null) {
            sb.append("    mHidReportCharacteristic\n");
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Opens a fresh GATT client for this object's device; calls for another address are only
     * logged. The call returns before the link exists: the outcome arrives in
     * GattCallback.onConnectionStateChange, and connectionState is not changed here.
     */
    @Override
    public void connect(BluetoothDevice btDev)
    {
        if (this.device.getAddress().equals(btDev.getAddress()))
        {
            long now = System.currentTimeMillis();
            // Throttle window example: after a successful connect at time 0, a call at 4000 ms is
            // ignored, while a call at 10000 ms proceeds because 10000 < 10000 is false.
            if (now - this.lastConnectTime < 10000L)
            {
                UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "deviceAdded() ignored because previous call was recent.");
                return;
            }
            // Closing the previous client first keeps this object from holding two registered
            // clients at once.
            if (this.btGatt != null)
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "Closing old Gatt");
                this.btGatt.close();
            }
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "Creating new Gatt");
            this.gattCallback = new GattCallback();
            // autoConnect is false, so this makes a direct connection attempt. The last two
            // literals fill the transport and PHY parameters of connectGatt.
            this.btGatt = this.device.connectGatt(this.context, false, this.gattCallback, 2, 2);
            // The throttle window starts only when a client object was created. A null return
            // leaves lastConnectTime alone, so an immediate retry is allowed.
            if (this.btGatt != null) {
                this.lastConnectTime = now;
            } else {
                UasLogger.logError(IUasLogControl.LOG_BLE_CONN, this.logTag, "connectGatt() failed!!");
            }
        }
        else
        {
            UasLogger.logError(IUasLogControl.LOG_BLE_CONN, this.logTag, "deviceAdded() called with wrong btDev");
        }
    }

    /**
     * Teardown is posted to the handler rather than run here, so it happens on the same thread as
     * queue completions and connection checks. Calls for another address are only logged.
     */
    @Override
    public void disconnect(BluetoothDevice btDev)
    {
        if (this.device.getAddress().equals(btDev.getAddress()))
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "deviceLost() on State [" + RcuBleUugConnection.this.connectionState + "]");
                    RcuBleUugConnection.this.terminateConnection();
                }
            });
        }
        else
        {
            UasLogger.logError(IUasLogControl.LOG_BLE_CONN, this.logTag, "deviceLost() on Connection");
        }
    }

    /**
     * Unlike disconnect, this runs terminateConnection at once on the caller's thread.
     */
    @Override
    public void close()
    {
        terminateConnection();
    }

    /**
     * Replaces the receiver and always returns true. resetConnectionState clears the receiver at
     * teardown, so a receiver set before a disconnect gets no calls for a later connection unless
     * it is set again.
     */
    @Override
    public boolean setGattCallback(RcuBleConnection.GattCallback cbk)
    {
        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "setRx()");
        this.rxListener = cbk;
        return true;
    }

    /**
     * Sends raw bytes to the UUG UAPI Out characteristic through the blocking writeCharacteristic,
     * with a 30 s timeout. It returns false without sending when the UUG service or that
     * characteristic is not cached, or when the state is not established. It must not be called on
     * the handler's thread, because the completion and the timeout that wake it are both delivered
     * there.
     */
    @Override
    public boolean writeBytes(byte[] data)
    {
        UasLogger.logBytes(IUasLogControl.LOG_BLE_MSGS, this.logTag, "sendUapiOut(): ", data);
        if (this.uugService != null)
        {
            if (isConnected())
            {
                if (this.uugUapiOutChar != null) {
                    return writeCharacteristic(this.uugUapiOutChar, data, 30000L);
                }
                UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "sendUapiOut(): mUugUapiOutCharacteristic = null!!");
            }
            else
            {
                UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "sendUapiOut(): Not Connected!!");
            }
        }
        return false;
    }

    /**
     * Blocking write: queues a write and parks the caller until the operation completes, fails or
     * times out. Returns true only for GATT_SUCCESS, and false at once if the operation cannot be
     * queued. The same handler-thread rule as writeBytes applies.
     */
    @Override
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data, long timeoutMs) {
        final Object lock = new Object();
        final Object lockRef = lock;
        // success becomes true only when the completion passes a non-null characteristic.
        // completeCharacteristic and handleOperationTimeout pass null for every failure, timeout
        // or drain.
        class CharWriteResult implements RcuBleUugConnection.CharacteristicCallback
        {
            boolean success = false;

            CharWriteResult() { success = false;
            }

            @Override
            public void onCharacteristicComplete(BluetoothGattCharacteristic characteristic)
            {
                synchronized (lockRef)
                {
                    if (characteristic != null) {
                        success = true;
                    }
                    lockRef.notify();
                }
            }

            @Override
            public void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] buffer) {}

            public boolean isSuccess()
            {
                return success;
            }
        }
        CharWriteResult result = new CharWriteResult();
        // The value is set only when the operation reaches the head and executes, just before
        // BluetoothGatt.writeCharacteristic. A value set now could be overwritten by another
        // queued write to the same characteristic object before this one runs.
        CharacteristicValueSetter setter = new CharacteristicValueSetter()
        {
            @Override
            public void applyCharacteristicValue(BluetoothGattCharacteristic characteristic)
            {
                characteristic.setValue(data);
            }
        };
        // The lock is held from before the enqueue until wait() releases it. A completion that
        // arrives quickly therefore blocks on lockRef and cannot notify before this thread is
        // waiting.
        synchronized (lock)
        {
            RemoteOperation oper = new RemoteOperation(characteristic, setter, result, timeoutMs);
            if (enqueueOperation(oper))
            {
                scheduleOperationTimeout(oper, timeoutMs);
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    // On interruption the operation stays queued; its later completion notifies no
                    // one, and the caller sees false.
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return result.isSuccess();
    }

    /**
     * Non-blocking write: returns whether the operation was queued, and reports the outcome later
     * through callback, which may be null. The value is applied at execution time, as in the
     * blocking form, and a timer with timeoutMs is started only when queuing succeeds.
     */
    @Override
    public boolean writeCharacteristicWithType(BluetoothGattCharacteristic characteristic, byte[] data, CharacteristicCallback callback, long timeoutMs)
    {
        CharacteristicValueSetter setter = new CharacteristicValueSetter()
        {
            @Override
            public void applyCharacteristicValue(BluetoothGattCharacteristic characteristic)
            {
                characteristic.setValue(data);
            }
        };
        RemoteOperation oper = new RemoteOperation(characteristic, setter, callback, timeoutMs);
        boolean queued = enqueueOperation(oper);
        if (queued) {
            scheduleOperationTimeout(oper, timeoutMs);
        }
        return queued;
    }

    /**
     * Blocking descriptor write using the same lock-before-enqueue scheme as writeCharacteristic.
     * Returns true only when the write completes with GATT_SUCCESS, and false on failure, timeout,
     * drain, interruption or a refused enqueue. It must not run on the handler's thread.
     */
    @Override
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor, byte[] data, long timeoutMs)
    {
        final Object lock = new Object();
        final Object lockRef = lock;
        class DescWriteResult implements RcuBleUugConnection.DescriptorCallback
        {
            boolean success = false;

            DescWriteResult() { success = false;
            }

            @Override
            public void onDescriptorComplete(BluetoothGattDescriptor descriptor)
            {
                synchronized (lockRef)
                {
                    if (descriptor != null) {
                        success = true;
                    }
                    lockRef.notify();
                }
            }

            @Override
            public void onDescriptorValue(BluetoothGattDescriptor descriptor, byte[] buffer) {}

            public boolean isSuccess()
            {
                return success;
            }
        }
        DescWriteResult result = new DescWriteResult();
        DescriptorValueSetter setter = new DescriptorValueSetter()
        {
            @Override
            public void applyDescriptorValue(BluetoothGattDescriptor descriptor)
            {
                descriptor.setValue(data);
            }
        };
        synchronized (lock)
        {
            RemoteOperation oper = new RemoteOperation(descriptor, setter, result, timeoutMs);
            if (enqueueOperation(oper))
            {
                scheduleOperationTimeout(oper, timeoutMs);
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return result.isSuccess();
    }

    /**
     * Blocking battery read with three kinds of result. It returns the first byte of the value as
     * a signed Java byte (0x64 reads as 100), also stored through onReceiveBatteryLevel. It
     * returns -1 when not established, when the level characteristic is not cached, or when the
     * read fails or times out after 30 s. It returns 0 when no battery service is cached at all.
     */
    @Override
    public int readBatteryLevel()
    {
        if (this.batteryService != null)
        {
            if (isConnected())
            {
                if (this.batteryLevelChar != null)
                {
                    byte[] value = readCharacteristic(this.batteryLevelChar, 30000L);
                    if (value != null)
                    {
                        int lvl = value[0];
                        onReceiveBatteryLevel(value[0]);
                        return lvl;
                    }
                }
                else
                {
                    UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "readBatteryLevel(): mBatteryLevelCharacteristic = null!!");
                }
            }
            else
            {
                UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "readBatteryLevel(): Not Connected!!");
            }
            return -1;
        }
        UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "readBatteryLevel(): Unsupported RCU Feature!!");
        // 0 rather than -1 marks an RCU without a cached battery service, so the >= 0 test in
        // mtuAndBatteryRunnable treats this case as success.
        return 0;
    }

    /**
     * Asynchronous read: queues the request with its timeout and returns whether it was queued.
     * callback later receives onCharacteristicValue with the value, or with a null characteristic
     * on failure or timeout.
     */
    @Override
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, CharacteristicCallback callback, long timeoutMs)
    {
        RemoteOperation oper = new RemoteOperation(characteristic, callback, timeoutMs);
        boolean queued = enqueueOperation(oper);
        if (queued) {
            scheduleOperationTimeout(oper, timeoutMs);
        } else {
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "uugConnReadCharacteristicAsync(): addRemoteRWOperationToQueue() failed!!");
        }
        return queued;
    }

    /**
     * Blocking read that returns the bytes reported by onCharacteristicRead. It returns null on
     * GATT failure, timeout, drain, interruption or a refused enqueue. It uses the same
     * lock-before-enqueue scheme as writeCharacteristic and must not run on the handler's thread.
     */
    @Override
    public byte[] readCharacteristic(BluetoothGattCharacteristic characteristic, long timeoutMs)
    {
        final Object lock = new Object();
        final Object lockRef = lock;
        // On failure the characteristic argument is null, so value stays null even when a buffer
        // is passed alongside it.
        class CharReadResult implements RcuBleUugConnection.CharacteristicCallback
        {
            byte[] value = null;

            CharReadResult() { value = null;
            }

            @Override
            public void onCharacteristicComplete(BluetoothGattCharacteristic characteristic) {}

            @Override
            public void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] buffer)
            {
                synchronized (lockRef)
                {
                    if (characteristic != null) {
                        value = buffer;
                    }
                    lockRef.notify();
                }
            }

            public byte[] getValue()
            {
                return value;
            }
        }
        CharReadResult callback = new CharReadResult();
        synchronized (lock)
        {
            RemoteOperation oper = new RemoteOperation(characteristic, callback, timeoutMs);
            if (enqueueOperation(oper))
            {
                scheduleOperationTimeout(oper, timeoutMs);
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return callback.getValue();
    }

    /**
     * Descriptor version of the blocking read. Returns the value reported by onDescriptorRead, or
     * null on failure, timeout, drain, interruption or a refused enqueue.
     */
    @Override
    public byte[] readDescriptor(BluetoothGattDescriptor descriptor, long timeoutMs)
    {
        final Object lock = new Object();
        final Object lockRef = lock;
        class DescReadResult implements RcuBleUugConnection.DescriptorCallback
        {
            byte[] value = null;

            DescReadResult() { value = null;
            }

            @Override
            public void onDescriptorComplete(BluetoothGattDescriptor descriptor) {}

            @Override
            public void onDescriptorValue(BluetoothGattDescriptor descriptor, byte[] buffer)
            {
                synchronized (lockRef)
                {
                    if (descriptor != null) {
                        value = buffer;
                    }
                    lockRef.notify();
                }
            }

            public byte[] getValue()
            {
                return value;
            }
        }
        DescReadResult callback = new DescReadResult();
        synchronized (lock)
        {
            RemoteOperation oper = new RemoteOperation(descriptor, callback, timeoutMs);
            if (enqueueOperation(oper))
            {
                scheduleOperationTimeout(oper, timeoutMs);
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return callback.getValue();
    }

    /**
     * Turns notifications and/or indications on or off for one characteristic and blocks until the
     * CCCD write finishes. Returns false when there is no client, when the characteristic has no
     * CCCD, or when the local registration or the 30 s descriptor write fails.
     */
    @Override
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable, boolean useIndication)
    {
        // copy so the shared framework constant is not modified
        byte[] value = (enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE).clone();
        // ORs the indication bit into the first CCCD byte. Examples: enable with useIndication
        // gives {0x03, 0x00}; enable alone gives {0x01, 0x00}; useIndication alone gives {0x02,
        // 0x00}; neither gives {0x00, 0x00}.
        value[0] =(byte)(value[0] | (useIndication ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0] : 0));
        boolean status = true;
        if (this.btGatt == null)
        {
            UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "subscribeCharacteristic(): btGatt = null!");
            status = false;
        }
        else
        {
            // Local delivery is switched on when either kind is requested, which matches the CCCD
            // value written below.
            status &= this.btGatt.setCharacteristicNotification(characteristic, enable || useIndication);

            BluetoothGattDescriptor descr = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            if (descr != null) {
                // writeDescriptor blocks, so this method must not run on the handler's thread
                // either.
                status = status & writeDescriptor(descr, value, 30000L);
            } else {
                UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "subscribeCharacteristic(): no CCCD descriptor!");
                status = false;
            }
        }
        UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "subscribeCharacteristic(): char: " + characteristic.getUuid() + ", status: " + status + ", cccd val: " + value[0]);
        return status;
    }

    @Override
    public int getRssi()
    {
        return this.rssi;
    }

    @Override
    public int getBatteryLevel()
    {
        return this.batteryLevel;
    }

    @Override
    public IRcuAttributes getRcuAttributes()
    {
        return this.rcuAttributes;
    }

    @Override
    public String getAddress()
    {
        return this.device.getAddress();
    }

    /**
     * Writes one byte to the Alert Level characteristic of the Immediate Alert service.
     * writeCharacteristicSync schedules no timeout, so the caller stays blocked until the write
     * completes or fails, or until a teardown drains it.
     */
    @Override
    public boolean setAlertLevel(int level)
    {
        // Example: level 3 or -1 returns false here with no I/O, while level 2 becomes the single
        // byte {0x02}.
        if ((level < 0) || (level > 2))
        {
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "Invalid Alert level!");
            return false;
        }
        if ((this.immediateAlertService != null) && (this.alertLevelChar != null))
        {
            byte alertLevel = (byte)level;
            byte[] dataBuffer = { alertLevel };

            return writeCharacteristicSync(this.alertLevelChar, dataBuffer);
        }
        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "No Alert Service!");
        return false;
    }

    private int requestMtuSync(int bytes) {
        final Object lock = new Object();
        final Object lockRef = lock;
        class SyncMtuResult implements RcuBleUugConnection.MtuCallback
        {
            int result = -1;

            SyncMtuResult() { result = -1;
            }

            public int getResult()
            {
                return result;
            }

            @Override
            public void onResult(int value)
            {
                synchronized (lockRef)
                {
                    result = value;
                    lockRef.notify();
                }
            }
        }
        SyncMtuResult callback = new SyncMtuResult();
        synchronized (lock)
        {
            if (enqueueOperation(new RemoteOperation(bytes, callback)))
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return -1;
                }
            }
        }
        return callback.getResult();
    }

    /**
     * Blocking ATT MTU request with a timeout. Example: asking for 247 when the remote accepts 185
     * returns 185 from onMtuChanged. It returns -1 when the exchange fails, times out, is drained,
     * is interrupted or cannot be queued.
     */
    private int exchangeMtu(int bytes, long timeoutMs)
    {
        final Object lock = new Object();
        final Object lockRef = lock;
        class ExchangeMtuResult implements RcuBleUugConnection.MtuCallback
        {
            int result = -1;

            ExchangeMtuResult() { result = -1;
            }

            public int getResult()
            {
                return result;
            }

            @Override
            public void onResult(int value)
            {
                synchronized (lockRef)
                {
                    result = value;
                    lockRef.notify();
                }
            }
        }
        ExchangeMtuResult callback = new ExchangeMtuResult();
        synchronized (lock)
        {
            RemoteOperation oper = new RemoteOperation(bytes, callback, timeoutMs);
            if (enqueueOperation(oper))
            {
                scheduleOperationTimeout(oper, timeoutMs);
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return -1;
                }
            }
            else
            {
                UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "uugConnExchangeMtu(): addRemoteRWOperationToQueue() failed");
            }
        }
        return callback.getResult();
    }

    /**
     * Maps a report ID to the code compared against the first Report Reference byte. 6 gives 1, 12
     * gives 3, and 7, 8 and 31 map to themselves; any other ID gives -1.
     */
    private int mapReportType(int reportId, byte[] reportMap)
    {
        switch (reportId)
        {
            case REPORT_TYPE_KEYBOARD:
                return 1;
            case REPORT_TYPE_G7:
                return 7;
            case REPORT_TYPE_G8:
                return 8;
            case REPORT_TYPE_G31:
                return 31;
            case REPORT_TYPE_CONSUMER:
                return 3;
        }
        return -1;
    }

    /**
     * Caches the BLE parameters and the five UUIDs from connParams. A null UUID turns off the
     * matching lookup, subscription and notification route. Called once, from the constructor.
     */
    private boolean parseConnectionParams()
    {
        this.bleParams = this.connParams.getBleParams();

        this.uugServiceUuid = this.connParams.getUugServiceUuid();
        this.uugOutUuid = this.connParams.getUugOutUuid();
        this.uugInUuid = this.connParams.getUugInUuid();
        this.voiceInUuid = this.connParams.getVoiceInUuid();
        this.vlmUuid = this.connParams.getVlmUuid();
        return true;
    }

    /**
     * Forgets every cached handle, the report map and the link metrics, and empties rcuAttributes,
     * so a later connection rebuilds all of them from a fresh discovery. resetConnectionState
     * calls it while holding the queue lock.
     */
    private void clearServices()
    {
        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "clearRcuServices()");
        this.deviceInfoService = null;
        this.manufacturerNameChar = null;
        this.modelNumberChar = null;
        this.serialNumberChar = null;
        this.hardwareVersionChar = null;
        this.firmwareVersionChar = null;
        this.softwareVersionChar = null;
        this.systemIdChar = null;
        this.pnpIdChar = null;
        this.uugService = null;
        this.uugUapiOutChar = null;
        this.uugUapiInChar = null;
        this.uugVoiceInChar = null;
        this.uugVlmChar = null;
        this.immediateAlertService = null;
        this.alertLevelChar = null;
        this.batteryService = null;
        this.batteryLevelChar = null;
        this.hidService = null;
        this.hidReportChar = null;
        this.reportMap = null;
        this.consumerReportChar = null;
        this.keyboardReportChar = null;
        this.batteryLevel = -1;
        this.rssi = -1;
        this.attMtu = -1;

        this.rcuAttributes.clear();
    }

    /**
     * Reloads the device name into rcuAttributes and logs their summary. Each device-info callback
     * calls this whenever rcuAttributes reports itself complete, so it may run more than once per
     * connection.
     */
    private void refreshRcuAttributes()
    {
        this.rcuAttributes.setRcuName(this.device.getName());

        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, this.rcuAttributes.describe());
    }

    /**
     * Queues one read, with a 30 s timeout, for each cached Device Information characteristic, and
     * returns at once. Each callback stores its value into rcuAttributes and refreshes them once
     * complete; a failed read (null characteristic) is skipped. Returns false only when the
     * service itself was not cached, and true otherwise, whatever the reads report later. The
     * queue runs the reads in the order written here.
     */
    boolean readAllDeviceInfoAsync()
    {
        this.rcuAttributes.setRcuName(this.device.getName());
        if (this.deviceInfoService == null) {
            return false;
        }
        if (this.manufacturerNameChar != null) {
            readCharacteristic(this.manufacturerNameChar, new CharacteristicCallback()
            {
                @Override
                public void onCharacteristicComplete(BluetoothGattCharacteristic characteristic) {}

                @Override
                public void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value)
                {
                    if ((RcuBleUugConnection.this.rcuAttributes == null) || (characteristic == null)) {
                        return;
                    }
                    if (value != null) {
                        // Text values are decoded with the platform default charset through new
                        // String(byte[]).
                        RcuBleUugConnection.this.rcuAttributes.setManufacturerName(new String(value));
                    }
                    if (RcuBleUugConnection.this.rcuAttributes.isComplete()) {
                        RcuBleUugConnection.this.refreshRcuAttributes();
                    }
                }
            }, 30000L);
        }
        if (this.modelNumberChar != null) {
            readCharacteristic(this.modelNumberChar, new CharacteristicCallback()
            {
                @Override
                public void onCharacteristicComplete(BluetoothGattCharacteristic characteristic) {}

                @Override
                public void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value)
                {
                    if ((RcuBleUugConnection.this.rcuAttributes == null) || (characteristic == null)) {
                        return;
                    }
                    if (value != null) {
                        RcuBleUugConnection.this.rcuAttributes.setModelNum(new String(value));
                    }
                    if (RcuBleUugConnection.this.rcuAttributes.isComplete()) {
                        RcuBleUugConnection.this.refreshRcuAttributes();
                    }
                }
            }, 30000L);
        }
        if (this.serialNumberChar != null) {
            readCharacteristic(this.serialNumberChar, new CharacteristicCallback()
            {
                @Override
                public void onCharacteristicComplete(BluetoothGattCharacteristic characteristic) {}

                @Override
                public void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value)
                {
                    if ((RcuBleUugConnection.this.rcuAttributes == null) || (characteristic == null)) {
                        return;
                    }
                    if (value != null) {
                        RcuBleUugConnection.this.rcuAttributes.setSerialNum(new String(value));
                    }
                    if (RcuBleUugConnection.this.rcuAttributes.isComplete()) {
                        RcuBleUugConnection.this.refreshRcuAttributes();
                    }
                }
            }, 30000L);
        }
        if (this.hardwareVersionChar != null) {
            readCharacteristic(this.hardwareVersionChar, new CharacteristicCallback()
            {
                @Override
                public void onCharacteristicComplete(BluetoothGattCharacteristic characteristic) {}

                @Override
                public void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value)
                {
                    if ((RcuBleUugConnection.this.rcuAttributes == null) || (characteristic == null)) {
                        return;
                    }
                    if (value != null) {
                        RcuBleUugConnection.this.rcuAttributes.setHardwareVersion(new String(value));
                    }
                    if (RcuBleUugConnection.this.rcuAttributes.isComplete()) {
                        RcuBleUugConnection.this.refreshRcuAttributes();
                    }
                }
            }, 30000L);
        }
        if (this.firmwareVersionChar != null) {
            readCharacteristic(this.firmwareVersionChar, new CharacteristicCallback()
            {
                @Override
                public void onCharacteristicComplete(BluetoothGattCharacteristic characteristic) {}

                @Override
                public void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value)
                {
                    if ((RcuBleUugConnection.this.rcuAttributes == null) || (characteristic == null)) {
                        return;
                    }
                    if (value != null) {
                        RcuBleUugConnection.this.rcuAttributes.setFirmwareVersion(new String(value));
                    }
                    if (RcuBleUugConnection.this.rcuAttributes.isComplete()) {
                        RcuBleUugConnection.this.refreshRcuAttributes();
                    }
                }
            }, 30000L);
        }
        if (this.softwareVersionChar != null) {
            readCharacteristic(this.softwareVersionChar, new CharacteristicCallback()
            {
                @Override
                public void onCharacteristicComplete(BluetoothGattCharacteristic characteristic) {}

                @Override
                public void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value)
                {
                    if ((RcuBleUugConnection.this.rcuAttributes == null) || (characteristic == null)) {
                        return;
                    }
                    if (value != null) {
                        RcuBleUugConnection.this.rcuAttributes.setSoftwareVersion(new String(value));
                    }
                    if (RcuBleUugConnection.this.rcuAttributes.isComplete()) {
                        RcuBleUugConnection.this.refreshRcuAttributes();
                    }
                }
            }, 30000L);
        }
        if (this.systemIdChar != null) {
            readCharacteristic(this.systemIdChar, new CharacteristicCallback()
            {
                @Override
                public void onCharacteristicComplete(BluetoothGattCharacteristic characteristic) {}

                @Override
                public void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value)
                {
                    if ((RcuBleUugConnection.this.rcuAttributes == null) || (characteristic == null)) {
                        return;
                    }
                    // The System ID is kept only when exactly 8 bytes arrive, written as 0x
                    // followed by 16 upper-case hex digits. Example:
                    // {0x01,0x23,0x45,0x67,0x89,0xAB,0xCD,0xEF} gives 0x0123456789ABCDEF, while a
                    // 6-byte value is ignored.
                    if ((value != null) && (value.length == 8))
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("0x");
                        for (byte b : value) {
                            // For a Byte argument, %02X prints a negative value in its unsigned
                            // form, so 0xAB appears as AB, not as a sign-extended string.
                            sb.append(String.format("%02X", new Object[] { Byte.valueOf(b) }));
                        }
                        RcuBleUugConnection.this.rcuAttributes.setSystemId(sb.toString());
                    }
                    if (RcuBleUugConnection.this.rcuAttributes.isComplete()) {
                        RcuBleUugConnection.this.refreshRcuAttributes();
                    }
                }
            }, 30000L);
        }
        if (this.pnpIdChar != null) {
            readCharacteristic(this.pnpIdChar, new CharacteristicCallback()
            {
                @Override
                public void onCharacteristicComplete(BluetoothGattCharacteristic characteristic) {}

                @Override
                public void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value)
                {
                    if ((RcuBleUugConnection.this.rcuAttributes == null) || (characteristic == null)) {
                        return;
                    }
                    // The PnP ID is little-endian. Byte 0 is stored as the PnP version, bytes 1-2
                    // form the VID, bytes 3-4 the PID, and bytes 5-6 the product version when
                    // seven bytes are present. Example: {0x02,0x34,0x12,0x78,0x56,0x00,0x01} gives
                    // VID 0x1234, PID 0x5678 and product version 0x0100. Values shorter than 5
                    // bytes are ignored.
                    if ((value != null) && (value.length >= 5))
                    {
                        int ppntVersion = value[0] & 0xFF;
                        int vid = (value[2] & 0xFF) << 8 | value[1] & 0xFF;
                        int pid = (value[4] & 0xFF) << 8 | value[3] & 0xFF;

                        RcuBleUugConnection.this.rcuAttributes.setPnpVersion(ppntVersion);
                        RcuBleUugConnection.this.rcuAttributes.setVid(vid);
                        RcuBleUugConnection.this.rcuAttributes.setPid(pid);
                        if (value.length >= 7)
                        {
                            int prodVersion = (value[6] & 0xFF) << 8 | value[5] & 0xFF;

                            RcuBleUugConnection.this.rcuAttributes.setProdVersion(prodVersion);
                        }
                    }
                    if (RcuBleUugConnection.this.rcuAttributes.isComplete()) {
                        RcuBleUugConnection.this.refreshRcuAttributes();
                    }
                }
            }, 30000L);
        }
        return true;
    }

    /**
     * Blocking version of readAllDeviceInfoAsync. It reads the same characteristics one after
     * another with 30 s timeouts and stops at the first read that returns null, then returns
     * false. Returns true when every cached characteristic was read, and false without a Device
     * Information service. It must not run on the handler's thread.
     */
    boolean readDeviceInfoSync()
    {
        this.rcuAttributes.setRcuName(this.device.getName());
        if (this.deviceInfoService == null) {
            return false;
        }
        boolean result = true;
        byte[] value;
        if (this.manufacturerNameChar != null)
        {
            value = readCharacteristic(this.manufacturerNameChar, 30000L);
            if ((this.rcuAttributes != null) && (value != null))
            {
                this.rcuAttributes.setManufacturerName(new String(value));
                if (this.rcuAttributes.isComplete()) {
                    refreshRcuAttributes();
                }
            }
            else
            {
                result = false;
            }
        }
        if ((result) &&
                (this.modelNumberChar != null))
        {
            value = readCharacteristic(this.modelNumberChar, 30000L);
            if ((this.rcuAttributes != null) && (value != null))
            {
                this.rcuAttributes.setModelNum(new String(value));
                if (this.rcuAttributes.isComplete()) {
                    refreshRcuAttributes();
                }
            }
            else
            {
                result = false;
            }
        }
        if ((result) &&
                (this.serialNumberChar != null))
        {
            value = readCharacteristic(this.serialNumberChar, 30000L);
            if ((this.rcuAttributes != null) && (value != null))
            {
                this.rcuAttributes.setSerialNum(new String(value));
                if (this.rcuAttributes.isComplete()) {
                    refreshRcuAttributes();
                }
            }
            else
            {
                result = false;
            }
        }
        if ((result) &&
                (this.hardwareVersionChar != null))
        {
            value = readCharacteristic(this.hardwareVersionChar, 30000L);
            if ((this.rcuAttributes != null) && (value != null))
            {
                this.rcuAttributes.setHardwareVersion(new String(value));
                if (this.rcuAttributes.isComplete()) {
                    refreshRcuAttributes();
                }
            }
            else
            {
                result = false;
            }
        }
        if ((result) &&
                (this.firmwareVersionChar != null))
        {
            value = readCharacteristic(this.firmwareVersionChar, 30000L);
            if ((this.rcuAttributes != null) && (value != null))
            {
                this.rcuAttributes.setFirmwareVersion(new String(value));
                if (this.rcuAttributes.isComplete()) {
                    refreshRcuAttributes();
                }
            }
            else
            {
                result = false;
            }
        }
        if ((result) &&
                (this.softwareVersionChar != null))
        {
            value = readCharacteristic(this.softwareVersionChar, 30000L);
            if ((this.rcuAttributes != null) && (value != null))
            {
                this.rcuAttributes.setSoftwareVersion(new String(value));
                if (this.rcuAttributes.isComplete()) {
                    refreshRcuAttributes();
                }
            }
            else
            {
                result = false;
            }
        }
        if ((result) &&
                (this.systemIdChar != null))
        {
            value = readCharacteristic(this.systemIdChar, 30000L);
            if ((this.rcuAttributes != null) && (value != null))
            {
                if (value.length == 8)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("0x");
                    for (byte bt : value) {
                        sb.append(String.format("%02X", new Object[] { Byte.valueOf(bt) }));
                    }
                    this.rcuAttributes.setSystemId(sb.toString());
                }
                if (this.rcuAttributes.isComplete()) {
                    refreshRcuAttributes();
                }
            }
            else
            {
                result = false;
            }
        }
        if ((result) &&
                (this.pnpIdChar != null))
        {
            value = readCharacteristic(this.pnpIdChar, 30000L);
            if ((this.rcuAttributes != null) && (value != null))
            {
                if (value.length >= 5)
                {
                    int ppntVersion = value[0] & 0xFF;
                    int vid = (value[2] & 0xFF) << 8 | value[1] & 0xFF;
                    int pid = (value[4] & 0xFF) << 8 | value[3] & 0xFF;

                    this.rcuAttributes.setVid(vid);
                    this.rcuAttributes.setPid(pid);
                    this.rcuAttributes.setPnpVersion(ppntVersion);
                    if (value.length >= 7)
                    {
                        int prodVersion = (value[6] & 0xFF) << 8 | value[5] & 0xFF;

                        this.rcuAttributes.setProdVersion(prodVersion);
                    }
                }
                if (this.rcuAttributes.isComplete()) {
                    refreshRcuAttributes();
                }
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Starts the establishing phase only from STATE_IDLE. It sets STATE_ESTABLISHING, requests
     * service discovery at once, and schedules a ConnectionCheckTask at 3 s and a
     * ConnectionTimeoutTask at 60 s. In any other state it does nothing, and it returns true in
     * every case.
     */
    private boolean attemptConnection()
    {
        synchronized (this.stateLock)
        {
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "attemptEstablishConnection(): mConnectionState [" + this.connectionState + "]");
            if ((STATE_ESTABLISHED != this.connectionState) && (STATE_ESTABLISHING != this.connectionState))
            {
                this.connectionState = STATE_ESTABLISHING;
                // Runs the discovery step directly on this thread while stateLock is held. The
                // check that step schedules is replaced by the one posted next, because building a
                // ConnectionCheckTask cancels the previous one.
                this.serviceDiscoveryRunnable.run();
                this.handler.postDelayed(new ConnectionCheckTask(), 3000L);
                // Timeline example: discovery at 0 s. If the services are not yet valid at the 3 s
                // check, discovery is requested again at 5 s and checked at 8 s, and so on, until
                // validation succeeds or this task ends the attempt at 60 s.
                this.handler.postDelayed(new ConnectionTimeoutTask(), 60000L);
            }
            return true;
        }
    }

    /**
     * Example: after a reset at time T, lastConnectTime becomes T - 10000, so a connect() at T
     * passes the throttle check at once.
     */
    private void resetLastConnectTime()
    {
        this.lastConnectTime = (System.currentTimeMillis() - 10000L);
    }

    /**
     * Returns the object to STATE_IDLE and releases everything tied to the old link. Queued
     * operations fail and wake their waiters, the receiver is dropped, pending check and timeout
     * tasks are cancelled, and cached handles are cleared. It does nothing when already idle, so a
     * second teardown changes nothing.
     */
    private void resetConnectionState()
    {
        synchronized (this.stateLock)
        {
            if (STATE_IDLE != this.connectionState)
            {
                this.connectionState = STATE_IDLE;
                if (this.btGatt != null) {
                    subscribeServicesAsync(false);
                }
                synchronized (this.operationQueue)
                {
                    // Draining completes every waiting operation with GATT_FAILURE, so threads
                    // blocked in the synchronous helpers wake up with a failure instead of
                    // hanging.
                    drainOperationQueue();
                    this.operationQueue.clear();
                    this.rxListener = null;
                    // Cancelling clears each task's flag, so a task already posted to the handler
                    // returns without acting when it runs.
                    if (this.connectionCheckTask != null)
                    {
                        this.connectionCheckTask.cancel();
                        this.connectionCheckTask = null;
                    }
                    if (this.timeoutTask != null)
                    {
                        this.timeoutTask.cancel();
                        this.timeoutTask = null;
                    }
                    clearServices();
                }
            }
        }
    }

    /**
     * Delivers onConnected on the handler thread and always returns true.
     */
    private boolean notifyConnectionReady()
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                RcuBleUugConnection.this.connectionListener.onConnected(RcuBleUugConnection.this);
            }
        });
        return true;
    }

    /**
     * Delivers onDisconnected on the handler thread. Its only caller is terminateConnection, when
     * leaving STATE_ESTABLISHED.
     */
    private boolean notifyDisconnected()
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                RcuBleUugConnection.this.connectionListener.onDisconnected(RcuBleUugConnection.this);
            }
        });
        return true;
    }

    /**
     * Reads connectionState without stateLock; used as a quick gate before queuing user I/O.
     */
    private boolean isConnected()
    {
        return STATE_ESTABLISHED == this.connectionState;
    }

    private void scheduleRssiRead()
    {
        synchronized (this.stateLock)
        {
            if (STATE_ESTABLISHED == this.connectionState)
            {
                this.btGatt.readRemoteRssi();
                this.handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RcuBleUugConnection.this.scheduleRssiRead();
                    }
                }, 120000L);
            }
        }
    }

    /**
     * Requests the given ATT MTU with a 6000 ms timeout, blocking the calling thread. The result
     * goes to the receiver's onMtuChanged, including -1 when the exchange failed. Always returns
     * true.
     */
    private boolean requestAttMtu(int mtuSize)
    {
        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "Requesting ATT MTU [" + mtuSize + "]");
        int newMtu = exchangeMtu(mtuSize, 6000L);
        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "new ATT MTU: " + newMtu);
        if (this.rxListener != null) {
            this.rxListener.onMtuChanged(newMtu);
        }
        return true;
    }

    private boolean closeUugConnection()
    {
        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "closeUugConn()");
        synchronized (this.stateLock)
        {
            terminateConnection();
            if (this.btGatt != null) {
                this.btGatt.disconnect();
            }
            this.btGatt = null;
        }
        return true;
    }

    /**
     * Resolves the UUG service and its UAPI In, UAPI Out, Voice In and VLM characteristics, then
     * sets notifications on UAPI In and Voice In and writes {0x01} to VLM. When subscribing, each
     * lookup runs only if the previous one succeeded and only for handles not yet cached. An
     * unconfigured UUID counts as success, and a missing VLM characteristic is tolerated. With
     * sync true the writes are only queued, each with a 30 s timeout; with sync false each call
     * blocks until its write completes.
     */
    private boolean subscribeUugService(boolean subscribe, boolean sync)
    {
        boolean status = true;
        if (subscribe)
        {
            // No UUG service is configured, so there is nothing to do, and this counts as success.
            if (this.uugServiceUuid == null)
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "UUG Service not supported");
                return true;
            }
            if (this.uugService == null)
            {
                BluetoothGattService srvc = this.btGatt.getService(this.uugServiceUuid);
                if (srvc == null)
                {
                    UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "UUG Service not found");
                    status = false;
                }
                else
                {
                    this.uugService = srvc;
                    status = true;
                }
            }
        }
        if ((status) && (subscribe) && (this.uugService != null))
        {
            if (this.uugInUuid == null)
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "UUG UAPI In not supported");
                status = true;
            }
            else if (this.uugUapiInChar == null)
            {
                BluetoothGattCharacteristic ch = this.uugService.getCharacteristic(this.uugInUuid);
                if (ch == null)
                {
                    UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "UUG UAPI In characteristic not found");
                    status = false;
                }
                else
                {
                    this.uugUapiInChar = ch;
                    status = true;
                }
            }
        }
        if ((status) && (subscribe) && (this.uugService != null))
        {
            if (this.uugOutUuid == null)
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "UUG UAPI Out not supported");
                status = true;
            }
            else if (this.uugUapiOutChar == null)
            {
                BluetoothGattCharacteristic ch = this.uugService.getCharacteristic(this.uugOutUuid);
                if (ch == null)
                {
                    UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "UUG UAPI Out characteristic not found");
                    status = false;
                }
                else
                {
                    this.uugUapiOutChar = ch;
                    status = true;
                }
            }
        }
        if ((status) && (subscribe) && (this.uugService != null))
        {
            if (this.voiceInUuid == null)
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "UUG Voice In not supported");
                status = true;
            }
            else if (this.uugVoiceInChar == null)
            {
                BluetoothGattCharacteristic ch = this.uugService.getCharacteristic(this.voiceInUuid);
                if (ch == null)
                {
                    UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "UUG Voice In characteristic not found");
                    status = false;
                }
                else
                {
                    this.uugVoiceInChar = ch;
                    status = true;
                }
            }
        }
        if ((status) && (subscribe) && (this.uugService != null))
        {
            if (this.vlmUuid == null)
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "UUG VLM not supported");
                status = true;
            }
            else if (this.uugVlmChar == null)
            {
                BluetoothGattCharacteristic ch = this.uugService.getCharacteristic(this.vlmUuid);
                if (ch == null) {
                    UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "UUG VLM characteristic not found");
                } else {
                    this.uugVlmChar = ch;
                }
                status = true;
            }
        }
        // Runs for both subscribing and unsubscribing, using whatever handles are cached. A
        // missing CCCD is logged but does not change status.
        if ((status) && (this.uugService != null))
        {
            if ((status) && (this.uugUapiInChar != null))
            {
                status &= this.btGatt.setCharacteristicNotification(this.uugUapiInChar, subscribe);
                BluetoothGattDescriptor descriptor = this.uugUapiInChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                if (descriptor != null)
                {
                    byte[] value = subscribe ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                    if (sync) {
                        status &= enqueueDescriptorWriteWithTimeout(descriptor, value, null, 30000L);
                    } else {
                        status &= writeDescriptor(descriptor, value, 30000L);
                    }
                }
                else
                {
                    UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "UUG UAPI In CCCD not found");
                }
            }
            if ((status) && (this.uugVoiceInChar != null))
            {
                status &= this.btGatt.setCharacteristicNotification(this.uugVoiceInChar, subscribe);
                BluetoothGattDescriptor descriptor = this.uugVoiceInChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                if (descriptor != null)
                {
                    byte[] value = subscribe ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                    if (sync) {
                        status &= enqueueDescriptorWriteWithTimeout(descriptor, value, null, 30000L);
                    } else {
                        status &= writeDescriptor(descriptor, value, 30000L);
                    }
                }
                else
                {
                    UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "UUG Voice In CCCD not found");
                }
            }
            if ((status) && (this.uugVlmChar != null))
            {
                byte[] value = { 1 };

                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "UUG VLM Writing now..");
                // With sync true this queues the one-byte write and adds true once it is queued;
                // with sync false it adds the result of the blocking write.
                status &= (sync ? writeCharacteristicWithType(this.uugVlmChar, value, null, 30000L) : writeCharacteristic(this.uugVlmChar, value, 30000L));
            }
        }
        if (status)
        {
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "subscribeServices(): Done for UUG.");
        }
        else
        {
            UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "subscribeServices(): for UUG Failed!");
        }
        return status;
    }

    /**
     * Turns battery level notifications on or off, but only when the features list BLE as a
     * battery protocol; otherwise it returns true without touching the link. The service and
     * characteristic are looked up only when not cached. The CCCD write is queued (sync true) or
     * waited for (sync false), with a 30 s timeout. Returns false when the service or
     * characteristic is missing, or when a registration or write fails.
     */
    private boolean subscribeBatteryLevel(boolean enable, boolean sync)
    {
        boolean status = true;
        ICfgRcuFeatures supportedFunctions = this.rcuMatchingCfg.getSupportedFeatures();
        boolean operSupported = false;
        if (supportedFunctions == null)
        {
            UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "getSupportedFeatures() failed!!");
        }
        else if (supportedFunctions.isBatterySupported())
        {
            if (supportedFunctions.isBatteryProtocolSupported(ICfgBatteryProtocol.BATTERY_PROTO_BLE)) {
                operSupported = true;
            }
        }
        else
        {
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "Battery Srvc unsupported");
        }
        // When BATTERY_PROTO_BLE is not enabled, nothing is subscribed and the result is success.
        if (!operSupported) {
            return status;
        }
        if (enable)
        {
            if (this.batteryService == null)
            {
                BluetoothGattService srvc = this.btGatt.getService(BATTERY_SERVICE_UUID);
                if (srvc == null)
                {
                    status = false;
                }
                else
                {
                    this.batteryService = srvc;
                }
            }
            // A failed service lookup leaves status false, which keeps the null batteryService
            // from being used here.
            if ((status) && (this.batteryLevelChar == null))
            {
                BluetoothGattCharacteristic ch = this.batteryService.getCharacteristic(BATTERY_LEVEL_UUID);
                if (ch == null)
                {
                    status = false;
                }
                else
                {
                    this.batteryLevelChar = ch;
                }
            }
        }
        if ((status) && (this.batteryLevelChar != null))
        {
            status &= this.btGatt.setCharacteristicNotification(this.batteryLevelChar, enable);
            BluetoothGattDescriptor descriptor = this.batteryLevelChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            if (descriptor != null)
            {
                byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                if (sync)
                {
                    status &= enqueueDescriptorWriteWithTimeout(descriptor, value, null, 30000L);
                }
                else
                {
                    status &= writeDescriptor(descriptor, value, 30000L);
                }
            }
            else
            {
                UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "mBatteryLevelChar desc = null");
            }
        }
        if (status)
        {
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "subscribeServices(): Done for Battery.");
        }
        else
        {
            UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "subscribeServices(): for Battery Failed!");
        }
        return status;
    }

    /**
     * Starts the chain that subscribes the HID keyboard and consumer reports, and needs the
     * BLUETOOTH_PRIVILEGED permission. Every step is queued without a timeout and without waiting.
     * Checked case by case, it returns false only when the permission is held and
     * getSupportedFeatures() returned null. Every other path returns true, including a missing
     * permission or a missing HID service.
     */
    private boolean subscribeHidKeys(boolean subscribe)
    {
        ICfgRcuFeatures supportedFunctions = this.rcuMatchingCfg.getSupportedFeatures();
        boolean hidSupported = false;
        boolean status = false;
        if (supportedFunctions == null)
        {
            UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "getSupportedFeatures() failed!!");
        }
        else if (supportedFunctions.isHidKeySupported())
        {
            hidSupported = true;
        }
        else
        {
            status = true;
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "HID Keys unsupported");
        }
        // The permission is checked for the Binder calling identity; outside an incoming binder
        // call, that identity is this process itself.
        if (this.context.checkPermission("android.permission.BLUETOOTH_PRIVILEGED", Binder.getCallingPid(), Binder.getCallingUid()) == 0)
        {
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "Subscribing HID");
            if (!hidSupported) {
                return status;
            }
            boolean queued = true;
            if (subscribe)
            {
                if (HID_SERVICE_UUID != null)
                {
                    final BluetoothGattService srvc = this.btGatt.getService(HID_SERVICE_UUID);
                    if (srvc == null)
                    {
                        UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "Cant retrieve HID Service");
                    }
                    else
                    {
                        this.hidService = srvc;
                        BluetoothGattCharacteristic reportMapChar = srvc.getCharacteristic(HID_REPORT_MAP_UUID);
                        if (reportMapChar != null) {
                            // First step of the chain: read the Report Map. Its callback runs on
                            // the handler thread while the queue lock is held and this read is
                            // still at the head. enqueueOperation therefore does not start the
                            // descriptor reads it queues; they start once this read is removed and
                            // handleCharacteristicCompleted finds entries left.
                            queued = enqueueCharacteristicRead(reportMapChar, new CharacteristicCallback()
                            {
                                @Override
                                public void onCharacteristicComplete(BluetoothGattCharacteristic characteristic) {}

                                @Override
                                public void onCharacteristicValue(final BluetoothGattCharacteristic characteristic, final byte[] value)
                                {
                                    if ((characteristic == null) || (value == null))
                                    {
                                        UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "HID Report map read failed!");
                                        return;
                                    }
                                    RcuBleUugConnection.this.reportMap = value;
                                    UasLogger.logBytes(IUasLogControl.LOG_BLE_HID_MSGS, RcuBleUugConnection.this.logTag, "subscribeHIDKeysAsync(): Report Map: ", RcuBleUugConnection.this.reportMap);

                                    // Each characteristic of the HID service that carries a Report
                                    // Reference descriptor gets a descriptor read, queued in list
                                    // order.
                                    List<BluetoothGattCharacteristic> charList = srvc.getCharacteristics();
                                    if ((charList != null) && (charList.size() > 0)) {
                                        for (BluetoothGattCharacteristic chara : charList)
                                        {
                                            final BluetoothGattDescriptor descr = chara.getDescriptor(RcuBleUugConnection.REPORT_REFERENCE_UUID);
                                            if (descr != null) {
                                                RcuBleUugConnection.this.enqueueDescriptorOp(descr, new RcuBleUugConnection.DescriptorCallback()
                                                {
                                                    @Override
                                                    public void onDescriptorComplete(BluetoothGattDescriptor descriptor) {}

                                                    @Override
                                                    public void onDescriptorValue(BluetoothGattDescriptor descriptor, byte[] value)
                                                    {
                                                        BluetoothGattCharacteristic reportChar = descr.getCharacteristic();
                                                        if (value != null)
                                                        {
                                                            // Report Reference bytes: value[1] must be 1,
                                                            // otherwise the entry is skipped. value[0] is then
                                                            // compared with mapReportType(6) = 1 for the
                                                            // keyboard report and mapReportType(12) = 3 for the
                                                            // consumer report. Examples: {0x01, 0x01} selects
                                                            // keyboard, {0x03, 0x01} selects consumer, and
                                                            // {0x02, 0x01} and {0x01, 0x02} are ignored.
                                                            byte reportType = value[0];
                                                            if (1 != value[1]) {
                                                                return;
                                                            }
                                                            if (reportType == RcuBleUugConnection.this.mapReportType(6, RcuBleUugConnection.this.reportMap))
                                                            {
                                                                RcuBleUugConnection.this.keyboardReportChar = reportChar;
                                                                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "Found HID Keyboard Page Report Characteristic. Subscribing...");
                                                            }
                                                            else if (reportType == RcuBleUugConnection.this.mapReportType(12, RcuBleUugConnection.this.reportMap))
                                                            {
                                                                RcuBleUugConnection.this.consumerReportChar = reportChar;
                                                                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "Found HID Consumer Page Report Characteristic. Subscribing...");
                                                            }
                                                            else
                                                            {
                                                                return;
                                                            }
                                                            // The local registration takes effect now. The CCCD
                                                            // enable write is queued behind the remaining Report
                                                            // Reference reads, with no callback and no timeout.
                                                            RcuBleUugConnection.this.btGatt.setCharacteristicNotification(reportChar, true);
                                                            BluetoothGattDescriptor cccd = reportChar.getDescriptor(RcuBleUugConnection.CLIENT_CHARACTERISTIC_CONFIG_UUID);
                                                            if (cccd != null) {
                                                                RcuBleUugConnection.this.enqueueDescriptorWrite(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, null);
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "Cant retrieve reportMap characteristic!");
                        }
                    }
                }
            }
            else
            {
                // When unsubscribing, only report characteristics found by an earlier chain are
                // turned off, each through a queued CCCD write with no timeout.
                if (this.consumerReportChar != null)
                {
                    this.btGatt.setCharacteristicNotification(this.consumerReportChar, false);
                    BluetoothGattDescriptor descr = this.consumerReportChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                    if (descr != null) {
                        enqueueDescriptorWrite(descr, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, null);
                    }
                }
                if (this.keyboardReportChar != null)
                {
                    this.btGatt.setCharacteristicNotification(this.keyboardReportChar, false);
                    BluetoothGattDescriptor descr = this.keyboardReportChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                    if (descr != null) {
                        enqueueDescriptorWrite(descr, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, null);
                    }
                }
            }
            if (queued)
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "subscribeServices(): Queued for HID Keys.");
                return queued;
            }
            UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "subscribeServices(): Not queued for HID Keys!");
        }
        else
        {
            UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "No BLUETOOTH_PRIVILEGED permission. Will not subscribe HID keys. Please install UAS in a system app.");
        }
        return true;
    }

    /**
     * Runs the UUG, battery and HID subscriptions in that order, with all writes only queued. The
     * UUG result is not part of the return value; a battery failure skips HID and is returned as
     * false. Returns false when there is no client.
     */
    private boolean subscribeServicesAsync(boolean subscribe)
    {
        boolean queued = true;
        if (this.btGatt != null)
        {
            subscribeUugService(subscribe, true);
            queued = subscribeBatteryLevel(subscribe, true);
            if (queued) {
                queued = subscribeHidKeys(subscribe);
            }
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "subscribeServicesAsync(): All required services" + (queued ? " " : " NOT ") + (subscribe ? "subscribed" : "unsubscribed"));
        }
        else
        {
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "subscribeServicesAsync(): mBtGatt = null");
            queued = false;
        }
        return queued;
    }

    /**
     * Runs on the Bluetooth callback thread when the link comes up. It reads and requests the PHY
     * at once, then moves to the handler thread for the state decision. An established connection
     * is checked again against the fresh client: it is kept if its services still pass and torn
     * down otherwise. An idle object then starts a new attempt, while one in STATE_ESTABLISHING is
     * left to its running attempt.
     */
    private void onDeviceConnected()
    {
        // setPreferredPhy takes the platform's PHY-mask and option arguments; the outcome is only
        // logged, by onPhyRead and onPhyUpdate.
        btGatt.readPhy();
        btGatt.setPreferredPhy(2, 2, 0);
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "deviceAdded() on State [" + RcuBleUugConnection.this.connectionState + "]");
                if (STATE_ESTABLISHED == RcuBleUugConnection.this.connectionState)
                {
                    if (RcuBleUugConnection.this.discoverAndValidateServices()) {
                        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "deviceAdded(): ignored. Already connected");
                    } else {
                        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "deviceAdded(): Old Connection silently lost. Reconnecting...");
                        RcuBleUugConnection.this.terminateConnection();
                    }
                }
                // This test follows the first branch, so a teardown there leaves STATE_IDLE and
                // the same run starts a new attempt.
                if (STATE_IDLE == RcuBleUugConnection.this.connectionState)
                {
                    UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "deviceAdded()  Attempting connection now...");
                    RcuBleUugConnection.this.attemptConnection();
                }
            }
        });
    }

    /**
     * Decides whether the discovered attribute table holds every service the configured features
     * need, caching handles along the way. Device Information is always required. The UUG service
     * is required when any of OTA, UAPI voice, RAPI, QS API, UAPI finder or UAPI battery is
     * supported; Immediate Alert is required for BLE finder, Battery for BLE battery, and HID for
     * HID keys. Each requirement is checked only while all earlier ones passed, and the first one
     * missing makes the result false.
     */
    private boolean discoverAndValidateServices()
    {
        ICfgSupportedRcuType matchingCfg = this.rcuMatchingCfg;
        if ((this.btGatt == null) || (matchingCfg == null))
        {
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, this.btGatt == null ? "No BtGatt" : "No RcuMatchingCfg");

            return false;
        }
        ICfgRcuFeatures supportedFunctions = matchingCfg.getSupportedFeatures();

        // The platform list stays empty until discovery has completed, so an early check returns
        // false and the attempt keeps retrying.
        List<BluetoothGattService> serviceList = this.btGatt.getServices();
        boolean queued = true;
        if ((serviceList == null) || (serviceList.size() <= 0))
        {
            queued = false;
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "getServices() returned no services!");
        }
        if (queued)
        {
            // The service tree below is built only for the debug log and changes no state.
            StringBuilder sb = new StringBuilder();
            for (BluetoothGattService srvc : serviceList)
            {
                sb.append("Srvc: ").append(srvc.getUuid().toString());
                List<BluetoothGattCharacteristic> chList = srvc.getCharacteristics();
                List<BluetoothGattService> srvcList = srvc.getIncludedServices();
                if (chList != null) {
                    sb.append(", [").append(chList.size()).append("] Characteristics");
                }
                if (srvcList != null) {
                    sb.append(", [").append(srvcList.size()).append("] Included Services");
                }
                sb.append("\n");
                if ((chList != null) && (chList.size() > 0)) {
                    for (BluetoothGattCharacteristic ch : chList)
                    {
                        sb.append("  Char: ").append(ch.getUuid().toString());
                        List<BluetoothGattDescriptor> dscList = ch.getDescriptors();
                        if (dscList != null) {
                            sb.append(", [").append(dscList.size()).append("] Descriptors");
                        }
                        sb.append("\n");
                        if ((dscList != null) && (dscList.size() > 0)) {
                            for (BluetoothGattDescriptor dsc : dscList) {
                                sb.append("    Desc: ").append(dsc.getUuid().toString()).append("\n");
                            }
                        }
                    }
                }
                if ((srvcList != null) && (srvcList.size() > 0)) {
                    for (BluetoothGattService echo : srvcList)
                    {
                        sb.append("  IncSrvc: ").append(echo.getUuid().toString());
                        sb.append("\n");
                    }
                }
            }
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "RCU Services: \n" + sb.toString());
        }
        if (queued)
        {
            queued = false;
            for (BluetoothGattService srvc : serviceList) {
                if (DEVICE_INFO_SERVICE_UUID.equals(srvc.getUuid()))
                {
                    // Characteristic handles are fetched again only when discovery produced a
                    // different service object than the cached one; the same object keeps its
                    // handles. The UUG service below follows the same rule, while the alert,
                    // battery and HID characteristics are fetched again on every call.
                    if (srvc != this.deviceInfoService)
                    {
                        this.deviceInfoService = srvc;
                        this.manufacturerNameChar = this.deviceInfoService.getCharacteristic(MANUFACTURER_NAME_UUID);
                        this.modelNumberChar = this.deviceInfoService.getCharacteristic(MODEL_NUMBER_UUID);
                        this.serialNumberChar = this.deviceInfoService.getCharacteristic(SERIAL_NUMBER_UUID);
                        this.hardwareVersionChar = this.deviceInfoService.getCharacteristic(HARDWARE_VERSION_UUID);
                        this.firmwareVersionChar = this.deviceInfoService.getCharacteristic(FIRMWARE_VERSION_UUID);
                        this.softwareVersionChar = this.deviceInfoService.getCharacteristic(SOFTWARE_VERSION_UUID);
                        this.systemIdChar = this.deviceInfoService.getCharacteristic(SYSTEM_ID_UUID);
                        this.pnpIdChar = this.deviceInfoService.getCharacteristic(PNP_ID_UUID);
                    }
                    queued = true;
                    break;
                }
            }
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, queued ? "DeviceInfoService Found" : "DeviceInfoService Not available");
        }
        if (queued) {
            // Example: a configuration supporting only voice over UAPI needs the UUG service. One
            // supporting voice over another protocol, and nothing else in this list, does not need
            // it and logs UugSrvc Not needed.
            if (((supportedFunctions.isOtaSupported()) || ((supportedFunctions.isVoiceSupported()) && (supportedFunctions.isVoiceProtocolSuported(ICfgVoiceProtocol.VOICE_PROTO_UAPI))) || (supportedFunctions.isRapiSupported()) || (supportedFunctions.isQsApiSupported()) || ((supportedFunctions.isFinderSupported()) && (supportedFunctions.isFinderProtocolSupported(ICfgFinderProtocol.FINDER_PROTO_UAPI))) || ((supportedFunctions.isBatterySupported()) && (supportedFunctions.isBatteryProtocolSupported(ICfgBatteryProtocol.BATTERY_PROTO_UAPI)))))
            {
                queued = false;
                // A configuration that needs UUG but gives no service UUID fails this validation
                // on every check.
                if (this.uugServiceUuid == null)
                {
                    UasLogger.logError(IUasLogControl.LOG_BLE_CONN, this.logTag, "mUugSrvcUuid uninitialized! Bad configuration??");
                    queued = false;
                }
                else
                {
                    for (BluetoothGattService srvc : serviceList) {
                        if (this.uugServiceUuid.equals(srvc.getUuid()))
                        {
                            if (srvc != this.uugService)
                            {
                                this.uugService = srvc;
                                if (this.uugOutUuid != null) {
                                    this.uugUapiOutChar = this.uugService.getCharacteristic(this.uugOutUuid);
                                }
                                if (this.uugInUuid != null) {
                                    this.uugUapiInChar = this.uugService.getCharacteristic(this.uugInUuid);
                                }
                                if (this.voiceInUuid != null) {
                                    this.uugVoiceInChar = this.uugService.getCharacteristic(this.voiceInUuid);
                                }
                                if (this.vlmUuid != null) {
                                    this.uugVlmChar = this.uugService.getCharacteristic(this.vlmUuid);
                                }
                            }
                            queued = true;
                            break;
                        }
                    }
                    UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, queued ? "UugSrvc Found" : "UugSrvc Not available");
                }
            }
            else
            {
                queued = true;
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "UugSrvc Not needed");
            }
        }
        if (queued) {
            if ((supportedFunctions.isFinderSupported()) && (supportedFunctions.isFinderProtocolSupported(ICfgFinderProtocol.FINDER_PROTO_BLE)))
            {
                queued = false;
                for (BluetoothGattService srvc : serviceList) {
                    if (IMMEDIATE_ALERT_SERVICE_UUID.equals(srvc.getUuid()))
                    {
                        if (srvc != this.immediateAlertService) {
                            this.immediateAlertService = srvc;
                        }
                        this.alertLevelChar = this.immediateAlertService.getCharacteristic(ALERT_LEVEL_UUID);
                        queued = true;
                        break;
                    }
                }
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, queued ? "ImmediateAlertSrvc Found" : "ImmediateAlertSrvc Not available");
            }
            else
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "ImmediateAlertSrvc Not needed");
                queued = true;
            }
        }
        if (queued) {
            if ((supportedFunctions.isBatterySupported()) && (supportedFunctions.isBatteryProtocolSupported(ICfgBatteryProtocol.BATTERY_PROTO_BLE)))
            {
                queued = false;
                for (BluetoothGattService srvc : serviceList) {
                    if (BATTERY_SERVICE_UUID.equals(srvc.getUuid()))
                    {
                        if (srvc != this.batteryService) {
                            this.batteryService = srvc;
                        }
                        this.batteryLevelChar = this.batteryService.getCharacteristic(BATTERY_LEVEL_UUID);
                        queued = true;
                        break;
                    }
                }
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, queued ? "BatterySrvc Found" : "BatterySrvc Not available");
            }
            else
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "BatterySrvc Not needed");
                queued = true;
            }
        }
        if (queued) {
            if (supportedFunctions.isHidKeySupported())
            {
                queued = false;
                for (BluetoothGattService srvc : serviceList) {
                    if (HID_SERVICE_UUID.equals(srvc.getUuid()))
                    {
                        if (srvc != this.hidService) {
                            this.hidService = srvc;
                        }
                        // hidReportChar is the first characteristic with the Report UUID; the
                        // keyboard and consumer report handles come from subscribeHidKeys instead.
                        this.hidReportChar = this.hidService.getCharacteristic(HID_REPORT_UUID);
                        queued = true;
                        break;
                    }
                }
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, queued ? "HidSrvc Found" : "HidSrvc Not available");
            }
            else
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "HidSrvc Not needed");
                queued = true;
            }
        }
        if (queued) {
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "All required services available...");
        }
        return queued;
    }

    /**
     * Tears down the current link from any thread. It detaches the client, resets state under
     * stateLock, resets the connect throttle and closes the client when one existed, and finally
     * reports onDisconnected if the link had been established. Always returns false.
     */
    private boolean terminateConnection()
    {
        // btGatt is cleared before the state reset, so code running after this point sees no
        // client.
        BluetoothGatt tmpGatt = this.btGatt;
        this.btGatt = null;
        boolean forDeviceLost = false;
        // toState holds the state from before the reset; it is read outside stateLock.
        int toState = this.connectionState;
        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "terminateConnection()");
        synchronized (this.stateLock)
        {
            // Only leaving STATE_ESTABLISHED reports onDisconnected to the listener. Giving
            // up while still connecting tears down without a callback. From STATE_IDLE,
            // resetConnectionState() changes nothing.
            forDeviceLost = STATE_IDLE == this.connectionState ? false : STATE_ESTABLISHED == toState ? true : false;
            resetConnectionState();
        }
        // The throttle is reset and the client closed only when a client existed, which lets the
        // next connect() proceed at once.
        if (tmpGatt != null)
        {
            resetLastConnectTime();
            tmpGatt.close();
        }
        if (forDeviceLost) {
            notifyDisconnected();
        }
        return false;
    }

    private boolean subscribeServices(boolean subscribe)
    {
        boolean subscribed = false;
        if (this.btGatt != null)
        {
            subscribeUugService(subscribe, false);
            boolean batteryDone = subscribeBatteryLevel(subscribe, false);
            subscribed = batteryDone ? subscribeHidKeys(subscribe) : batteryDone;
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "subscribeServices(): All required services" + (subscribed ? " " : " NOT ") + (subscribe ? "subscribed" : "unsubscribed"));
        }
        else
        {
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "subscribeServices(): mBtGatt = null");
        }
        return subscribed;
    }

    /**
     * Starts mtuAndBatteryRunnable on a new thread, because that worker blocks on queue
     * completions delivered by the handler. When HID keys and the MTU exchange are both enabled,
     * the start waits until RcuHidEnumMonitor reports a status, with 12000 ms passed to it. The
     * status value is only logged: the worker starts whatever it is. Called from
     * ConnectionCheckTask on the handler thread with stateLock held.
     */
    private void initializeUugConnServices()
    {
        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "initializeUugConnServices()");
        if ((this.rcuMatchingCfg.getSupportedFeatures().isHidKeySupported()) && (this.connParams.getBleParams().isAttMtuExchangeAvailable()))
        {
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "Wait-for-HID is required");
            new RcuHidEnumMonitor(this.connectionMonitor, this.handler, this.device, new RcuHidEnumMonitor.EnumStatusListener()
            {
                @Override
                public void onStatusChanged(int status)
                {
                    UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "RcuHidEnumMon: status: " + status);

                    new Thread(RcuBleUugConnection.this.mtuAndBatteryRunnable).start();
                }
            }, 12000L);
        }
        else
        {
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "Wait-for-HID NOT required");
            new Thread(this.mtuAndBatteryRunnable).start();
        }
    }

    /**
     * One GATT request waiting in operationQueue. Its kind follows from which fields are set: a
     * positive mtu means an MTU exchange; otherwise a characteristic or descriptor target with a
     * value setter means a write, and one without a setter means a read. It carries the caller's
     * callback, the attempt count and the time it was built, which canRetry uses.
     */
    class RemoteOperation
    {
        final RcuBleUugConnection connection = RcuBleUugConnection.this;
        private BluetoothGattCharacteristic characteristic = null;
        private BluetoothGattDescriptor descriptor = null;
        private RcuBleUugConnection.CharacteristicValueSetter characteristicSetter = null;
        private RcuBleUugConnection.CharacteristicCallback characteristicCallback = null;
        private RcuBleUugConnection.DescriptorValueSetter descriptorSetter = null;
        private RcuBleUugConnection.DescriptorCallback descriptorCallback = null;
        private int mtu = -1;
        private RcuBleUugConnection.MtuCallback mtuCallback = null;
        private int maxAttempts = -1;
        private long timeoutMs = -1L;
        private int attemptCount = 0;
        /**
         * Set when the object is built, so the retry window counts from enqueue time, not from
         * first execution.
         */
        private long startTime = System.currentTimeMillis();

        private RemoteOperation() {}

        public RemoteOperation(int bytes, RcuBleUugConnection.MtuCallback callback)
        {
            this.mtu = bytes;
            this.mtuCallback = callback;
        }

        public RemoteOperation(int bytes, RcuBleUugConnection.MtuCallback callback, long timeoutMs)
        {
            this.mtu = bytes;
            this.mtuCallback = callback;
            this.timeoutMs = timeoutMs;
        }

        public RemoteOperation(BluetoothGattCharacteristic characteristic, RcuBleUugConnection.CharacteristicCallback callback)
        {
            this.characteristic = characteristic;
            this.characteristicCallback = callback;
        }

        public RemoteOperation(BluetoothGattCharacteristic characteristic, RcuBleUugConnection.CharacteristicCallback callback, long timeoutMs)
        {
            this.characteristic = characteristic;
            this.characteristicCallback = callback;
            this.timeoutMs = timeoutMs;
        }

        public RemoteOperation(BluetoothGattCharacteristic characteristic, RcuBleUugConnection.CharacteristicValueSetter setter, RcuBleUugConnection.CharacteristicCallback callback)
        {
            this.characteristic = characteristic;
            this.characteristicSetter = setter;
            this.characteristicCallback = callback;
        }

        public RemoteOperation(BluetoothGattCharacteristic characteristic, RcuBleUugConnection.CharacteristicValueSetter setter, RcuBleUugConnection.CharacteristicCallback callback, long timeoutMs)
        {
            this.characteristic = characteristic;
            this.characteristicSetter = setter;
            this.characteristicCallback = callback;
            this.timeoutMs = timeoutMs;
        }

        public RemoteOperation(BluetoothGattDescriptor descriptor, RcuBleUugConnection.DescriptorValueSetter setter, RcuBleUugConnection.DescriptorCallback callback)
        {
            this.descriptor = descriptor;
            this.descriptorSetter = setter;
            this.descriptorCallback = callback;
        }

        public RemoteOperation(BluetoothGattDescriptor descriptor, RcuBleUugConnection.DescriptorValueSetter setter, RcuBleUugConnection.DescriptorCallback callback, long timeoutMs)
        {
            this.descriptor = descriptor;
            this.descriptorSetter = setter;
            this.descriptorCallback = callback;
            this.timeoutMs = timeoutMs;
        }

        public RemoteOperation(BluetoothGattDescriptor descriptor, RcuBleUugConnection.DescriptorCallback callback)
        {
            this.descriptor = descriptor;
            this.descriptorCallback = callback;
        }

        public RemoteOperation(BluetoothGattDescriptor descriptor, RcuBleUugConnection.DescriptorCallback callback, long timeoutMs)
        {
            this.descriptor = descriptor;
            this.descriptorCallback = callback;
            this.timeoutMs = timeoutMs;
        }

        /**
         * Completions are matched to the head by this UUID, not by object identity: the
         * characteristic's UUID when the operation has a characteristic, otherwise the
         * descriptor's.
         */
        private UUID getUuid() {
            if (hasCharacteristic()) {
                return this.characteristic.getUuid();
            }
            return this.descriptor.getUuid();
        }

        /**
         * Issues the platform call for this operation on the handler thread, applying a write's
         * value just before it. A refusal or exception becomes an immediate GATT_FAILURE
         * completion through the matching handle...Completed method, which either ends the
         * operation or leaves it at the head for another attempt. Returns whether the platform
         * accepted the request; an MTU refusal returns false without that completion.
         */
        private boolean execute()
        {
            boolean callWasPartOfOperation = true;
            try
            {
                if (isMtuRequest())
                {
                    callWasPartOfOperation = RcuBleUugConnection.this.btGatt.requestMtu(this.mtu);
                }
                else if (!isReadOperation())
                {
                    if (hasCharacteristic())
                    {
                        if (this.characteristicSetter != null) {
                            this.characteristicSetter.applyCharacteristicValue(this.characteristic);
                        }
                        callWasPartOfOperation = RcuBleUugConnection.this.btGatt.writeCharacteristic(this.characteristic);
                    }
                    else
                    {
                        if (this.descriptorSetter != null) {
                            this.descriptorSetter.applyDescriptorValue(this.descriptor);
                        }
                        callWasPartOfOperation = RcuBleUugConnection.this.btGatt.writeDescriptor(this.descriptor);
                    }
                }
                else if (hasCharacteristic()) {
                    callWasPartOfOperation = RcuBleUugConnection.this.btGatt.readCharacteristic(this.characteristic);
                } else {
                    callWasPartOfOperation = RcuBleUugConnection.this.btGatt.readDescriptor(this.descriptor);
                }
                // A refused read or write gets no completion from the stack either: it is
                // cancelled below, as a thrown one is.
                if (!callWasPartOfOperation && !isMtuRequest()) {
                    throw new IllegalStateException("GATT request refused");
                }
            }
            catch (Exception e)
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "Exception during RW oper.. Cancelling");
                e.printStackTrace();
                callWasPartOfOperation = false;
                if (isMtuRequest())
                {
                    UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "uugConnExchangeMtuAsync(" + this.mtu + ") cancelled");
                    RcuBleUugConnection.this.handleMtuOperationComplete(-1, BluetoothGatt.GATT_FAILURE);
                }
                else if (hasCharacteristic())
                {
                    UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "Characteristic op (" + this.characteristic + ") cancelled");
                    RcuBleUugConnection.this.handleCharacteristicCompleted(this.characteristic, null, BluetoothGatt.GATT_FAILURE);
                }
                else
                {
                    UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "Descriptor op (" + this.descriptor + ") cancelled");
                    RcuBleUugConnection.this.handleDescriptorCompleted(this.descriptor, null, BluetoothGatt.GATT_FAILURE);
                }
            }
            this.attemptCount += 1;
            return callWasPartOfOperation;
        }

        private boolean hasCharacteristic() {
            return this.characteristic != null;
        }

        /**
         * Characteristic and descriptor operations keep the default mtu of -1, which makes this
         * false for them.
         */
        private boolean isMtuRequest() {
            return this.mtu > 0;
        }

        /**
         * MTU operations also have no setters, but execute tests isMtuRequest first, so they never
         * reach the read branch.
         */
        private boolean isReadOperation() {
            return (this.characteristicSetter == null) && (this.descriptorSetter == null);
        }

        // a failed attempt may be retried while under the attempt limit, or else within the timeout
        private boolean canRetry()
        {
            // attemptCount is still 0 when execute reports its own refusal, because the attempt is
            // counted only afterwards, so a refused first attempt is always tried again. Failures
            // reported later by GATT callbacks see a count of at least 1.
            if (this.attemptCount == 0) {
                return true;
            }
            if (this.maxAttempts >= 0) {
                return this.attemptCount <= this.maxAttempts;
            }
            // Example: an operation built with a 30000 ms timeout that fails 12 s after being
            // queued is executed again; one that fails after 31 s is completed as failed.
            // Operations built without a timeout keep -1, so none is retried once an attempt has
            // been counted.
            return (this.timeoutMs >= 0L) && (System.currentTimeMillis() - this.startTime < this.timeoutMs);
        }

        /**
         * Any status other than GATT_SUCCESS replaces the value with -1: (247, GATT_FAILURE)
         * reports -1. A null callback is allowed.
         */
        public void completeMtu(int value, int status)
        {
            int mtu = value;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mtu = -1;
            }
            if (this.mtuCallback != null) {
                this.mtuCallback.onResult(mtu);
            }
        }

        /**
         * Failure is signalled by passing a null characteristic, while the buffer is forwarded
         * unchanged. Reads get onCharacteristicValue and writes get onCharacteristicComplete; a
         * null callback is allowed.
         */
        public void completeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] buffer, int status)
        {
            BluetoothGattCharacteristic ch = characteristic;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                ch = null;
            }
            if (this.characteristicCallback != null) {
                if (isReadOperation()) {
                    this.characteristicCallback.onCharacteristicValue(ch, buffer);
                } else {
                    this.characteristicCallback.onCharacteristicComplete(ch);
                }
            }
        }

        /**
         * Descriptor version of completeCharacteristic, with the same null-on-failure rule.
         */
        public void completeDescriptor(BluetoothGattDescriptor descriptor, byte[] buffer, int status)
        {
            BluetoothGattDescriptor desc = descriptor;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                desc = null;
            }
            if (this.descriptorCallback != null) {
                if (isReadOperation()) {
                    this.descriptorCallback.onDescriptorValue(desc, buffer);
                } else {
                    this.descriptorCallback.onDescriptorComplete(desc);
                }
            }
        }
    }

    /**
     * Receives the platform's GATT events on the Bluetooth callback thread. Read and write
     * completions are posted to the handler before they touch the queue. onMtuChanged handles the
     * queue directly on this thread under the queue lock, and unmatched notifications reach the
     * receiver on this thread.
     */
    class GattCallback
            extends BluetoothGattCallback
    {
        private GattCallback() {}

        /**
         * Turns a GATT status into log text; only onCharacteristicWrite uses it, for failed
         * writes.
         */
        private String describeGattStatus(int status)
        {
            // GATT_FAILURE is also the code this class uses for cancellations and timeouts.
            switch (status)
            {
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    return "Read not permitted";
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    return "Write not permitted";
                case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                    return "Insufficient authentication";
                case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                    return "Request not supported";
                case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                    return "Insufficient encryption";
                case BluetoothGatt.GATT_INVALID_OFFSET:
                    return "Invalid offset";
                case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                    return "Invalid attribute length";
                case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                    return "Connection congested";
                case BluetoothGatt.GATT_FAILURE:
                    return "Failure";
            }
            return "GATT error with unknown status code: " + status;
        }

        /**
         * Only STATE_CONNECTED and STATE_DISCONNECTED act. A disconnect closes this client and
         * resets the connect throttle, but leaves connectionState, the cached handles and the
         * queue alone and does not call the listener. Those change only in terminateConnection,
         * reached through disconnect(), close(), the connection timeout, or onDeviceConnected
         * finding an established link invalid.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "onConnectionStateChange(" + status + ", " + newState + ")");
            switch (newState)
            {
                case BluetoothProfile.STATE_DISCONNECTED:
                    UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "STATE_DISCONNECTED");
                    RcuBleUugConnection.this.resetLastConnectTime();
                    gatt.close();
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "STATE_CONNECTING");
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "STATE_CONNECTED");

                    // The connected client replaces btGatt before onDeviceConnected uses it for
                    // the PHY calls.
                    RcuBleUugConnection.this.btGatt = gatt;
                    RcuBleUugConnection.this.onDeviceConnected();
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "STATE_DISCONNECTING");
            }
        }

        /**
         * Posts a check whatever the status. discoverAndValidateServices then judges the table, so
         * a failed discovery simply fails validation and schedules another attempt.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            super.onServicesDiscovered(gatt, status);
            RcuBleUugConnection.this.handler.post(new RcuBleUugConnection.ConnectionCheckTask());
        }

        /**
         * The value is taken from the characteristic here, on the callback thread, and handed with
         * the status to the completion on the handler thread.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicRead(gatt, characteristic, status);
            byte[] buffer = characteristic.getValue();
            RcuBleUugConnection.this.notifyCharacteristicCompleted(characteristic, buffer, status);
        }

        /**
         * Writes carry no buffer; the status alone decides success in
         * handleCharacteristicCompleted.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "onCharacteristicWrite(): " + describeGattStatus(status));
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
            RcuBleUugConnection.this.postCharacteristicCompletion(characteristic, status);
        }

        /**
         * Routes notifications by characteristic UUID, and the first match wins. UAPI In goes to
         * the receiver's onWriteComplete, Voice In to onNotify, battery level to batteryLevel, and
         * any HID report characteristic to onReady (its bytes are only logged). Anything else, VLM
         * included, goes straight to the receiver's onCharacteristicChanged on this callback
         * thread.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicChanged(gatt, characteristic);
            if ((RcuBleUugConnection.this.uugInUuid != null) && (RcuBleUugConnection.this.uugInUuid.equals(characteristic.getUuid())))
            {
                RcuBleUugConnection.this.onUapiInData(characteristic.getValue());
            }
            else if ((RcuBleUugConnection.this.voiceInUuid != null) && (RcuBleUugConnection.this.voiceInUuid.equals(characteristic.getUuid())))
            {
                RcuBleUugConnection.this.notifyRxData(characteristic.getValue());
            }
            else if ((RcuBleUugConnection.BATTERY_LEVEL_UUID != null) && (RcuBleUugConnection.BATTERY_LEVEL_UUID.equals(characteristic.getUuid())))
            {
                // Unlike readBatteryLevel, the notified level is decoded by the platform's
                // getIntValue at offset 0, and it is stored without posting to the handler.
                RcuBleUugConnection.this.onReceiveBatteryLevel(characteristic.getIntValue(17, 0).intValue());
            }
            else if ((RcuBleUugConnection.HID_REPORT_UUID != null) && (RcuBleUugConnection.HID_REPORT_UUID.equals(characteristic.getUuid())))
            {
                byte[] buffer = characteristic.getValue();

                UasLogger.logBytes(IUasLogControl.LOG_BLE_HID_MSGS, RcuBleUugConnection.this.logTag, "HID Report: ", buffer);
                RcuBleUugConnection.this.onHidReport(buffer);
            }
            else if (RcuBleUugConnection.this.rxListener != null)
            {
                RcuBleUugConnection.this.rxListener.onCharacteristicChanged(characteristic, characteristic.getValue());
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorRead(gatt, descriptor, status);
            byte[] buffer = descriptor.getValue();
            RcuBleUugConnection.this.notifyDescriptorCompleted(descriptor, buffer, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorWrite(gatt, descriptor, status);
            RcuBleUugConnection.this.postDescriptorCompletion(descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
            super.onReliableWriteCompleted(gatt, status);
        }

        /**
         * Completes the head MTU operation first, which may wake the thread waiting in
         * exchangeMtu. The MTU is then recorded only for a successful status, so a failed exchange
         * keeps the earlier attMtu.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            super.onMtuChanged(gatt, mtu, status);
            RcuBleUugConnection.this.handleMtuOperationComplete(mtu, status);

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                RcuBleUugConnection.this.attMtu = mtu;
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "RCU ATT MTU: " + RcuBleUugConnection.this.attMtu);
            }
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status)
        {
            UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "onPhyRead(" + status + ") tx: " + txPhy + ", rx: " + rxPhy);

            super.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status)
        {
            UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "onPhyUpdate(" + status + ") tx: " + txPhy + ", rx: " + rxPhy);

            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        /**
         * Only a successful RSSI read replaces the stored rssi.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                RcuBleUugConnection.this.rssi = rssi;
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "RCU RSSI: " + RcuBleUugConnection.this.rssi);
            }
        }
    }

    /**
     * One-shot check of the establishing phase, run on the handler. Building one registers it in
     * connectionCheckTask and cancels the previously registered check, so at most one posted check
     * acts. The flag named cancelled starts true and cancel() sets it false; run() acts only while
     * it is still true.
     */
    class ConnectionCheckTask
            implements Runnable
    {
        boolean cancelled = true;

        public ConnectionCheckTask()
        {
            synchronized (RcuBleUugConnection.this.stateLock)
            {
                if (RcuBleUugConnection.this.connectionCheckTask != null)
                {
                    RcuBleUugConnection.this.connectionCheckTask.cancel();
                    RcuBleUugConnection.this.connectionCheckTask = null;
                }
                RcuBleUugConnection.this.connectionCheckTask = this;
            }
        }

        public void cancel()
        {
            this.cancelled = false;
            // The unlocked test skips stateLock when this task is no longer registered, and the
            // locked test repeats it before clearing the field.
            if (equals(RcuBleUugConnection.this.connectionCheckTask)) {
                synchronized (RcuBleUugConnection.this.stateLock)
                {
                    if (equals(RcuBleUugConnection.this.connectionCheckTask)) {
                        RcuBleUugConnection.this.connectionCheckTask = null;
                    }
                }
            }
        }

        @Override
        public void run()
        {
            if (!this.cancelled) {
                return;
            }
            synchronized (RcuBleUugConnection.this.stateLock)
            {
                switch (RcuBleUugConnection.this.connectionState)
                {
                    case STATE_ESTABLISHED:
                        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "checkConnectionEstablished(): Already connected.");
                        break;
                    // Either promotes the connection and starts initialization, or asks for
                    // discovery again in 2 s. That discovery step posts the next check 3 s later,
                    // giving a 5 s retry cycle until ConnectionTimeoutTask ends the attempt.
                    case STATE_ESTABLISHING:
                        if (RcuBleUugConnection.this.discoverAndValidateServices())
                        {
                            UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "checkConnectionEstablished(): Connected!");
                            // The state becomes connected before initialization starts, so
                            // initializeUugConnServices and the threads it starts see
                            // isConnected() as true.
                            RcuBleUugConnection.this.connectionState = STATE_ESTABLISHED;
                            RcuBleUugConnection.this.initializeUugConnServices();
                        }
                        else
                        {
                            UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "checkConnectionEstablished(): Not yet connected. Check later...");

                            RcuBleUugConnection.this.handler.postDelayed(RcuBleUugConnection.this.serviceDiscoveryRunnable, 2000L);
                        }
                        break;
                    // In STATE_IDLE the check stops, and no further discovery is scheduled from
                    // here.
                    default:
                        UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "checkConnectionEstablished(): wrong state [" + RcuBleUugConnection.this.connectionState + "]. Won't check anymore...");
                }
            }
        }
    }

    /**
     * Ends an attempt that has not reached STATE_ESTABLISHED 60 s after attemptConnection posted
     * this task. Registration through timeoutTask and the cancelled flag work as in
     * ConnectionCheckTask.
     */
    class ConnectionTimeoutTask
            implements Runnable
    {
        boolean cancelled = true;

        public ConnectionTimeoutTask()
        {
            synchronized (RcuBleUugConnection.this.stateLock)
            {
                if (RcuBleUugConnection.this.timeoutTask != null)
                {
                    RcuBleUugConnection.this.timeoutTask.cancel();
                    RcuBleUugConnection.this.timeoutTask = null;
                }
                RcuBleUugConnection.this.timeoutTask = this;
            }
        }

        void cancel()
        {
            this.cancelled = false;
            if (equals(RcuBleUugConnection.this.timeoutTask)) {
                synchronized (RcuBleUugConnection.this.stateLock)
                {
                    if (equals(RcuBleUugConnection.this.timeoutTask)) {
                        RcuBleUugConnection.this.timeoutTask = null;
                    }
                }
            }
        }

        @Override
        public void run()
        {
            if (!this.cancelled) {
                return;
            }
            synchronized (RcuBleUugConnection.this.stateLock)
            {
                // The two conditions together mean the task acts only in STATE_ESTABLISHING.
                if ((STATE_ESTABLISHED == RcuBleUugConnection.this.connectionState) || (STATE_ESTABLISHING != RcuBleUugConnection.this.connectionState)) {
                    return;
                }
                UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "attemptEstablishConnection(): Timeout before connection established. Giving up...");
                // stateLock is reentrant for this thread, so terminateConnection can lock it
                // again while it is held here.
                RcuBleUugConnection.this.terminateConnection();
            }
        }
    }

    /**
     * Applies a descriptor value at execution time, just before BluetoothGatt.writeDescriptor.
     */
    interface DescriptorValueSetter  {
        void applyDescriptorValue(BluetoothGattDescriptor descriptor);
    }

    /**
     * Completion for a queued descriptor operation. Writes receive onDescriptorComplete and reads
     * onDescriptorValue, and a null descriptor means failure, timeout or drain.
     */
    interface DescriptorCallback {
        void onDescriptorComplete(BluetoothGattDescriptor descriptor);

        void onDescriptorValue(BluetoothGattDescriptor descriptor, byte[] value);
    }

    /**
     * Applies a characteristic value at execution time, just before
     * BluetoothGatt.writeCharacteristic.
     */
    interface CharacteristicValueSetter {
        void applyCharacteristicValue(BluetoothGattCharacteristic characteristic);
    }

    /**
     * Completion for a queued characteristic operation, with the same split between writes and
     * reads and the same null-on-failure rule as DescriptorCallback.
     */
    interface CharacteristicCallback {
        void onCharacteristicComplete(BluetoothGattCharacteristic characteristic);

        void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value);
    }

    /**
     * Receives the negotiated MTU, or -1 on failure, timeout or drain.
     */
    interface MtuCallback {
        void onResult(int mtu);
    }
    /**
     * Posts execution of the current head to the handler. The head stays in the list while its
     * request is in flight and is removed only by its completion or its timeout, so only one GATT
     * request is outstanding at a time. Called when the queue goes from empty to one entry, and
     * after a completion or a head timeout that leaves entries behind.
     */
    private void triggerNextOperation() {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (RcuBleUugConnection.this.operationQueue)
                {
                    if (RcuBleUugConnection.this.operationQueue.size() > 0)
                    {
                        // Executing under the queue lock keeps enqueue, completion and timeout
                        // from changing the head while its platform call is made. A refusal
                        // handled inside execute re-enters this lock on the same thread.
                        RcuBleUugConnection.RemoteOperation op = RcuBleUugConnection.this.operationQueue.get(0);
                        if (op != null) {
                            // A refused MTU request gets no callback from the stack: report it
                            // as failed, so its waiter is released.
                            if (!op.execute() && op.isMtuRequest()) {
                                RcuBleUugConnection.this.handler.post(new MtuChangedRunnable(op));
                            }
                        } else {
                            UasLogger.logError(IUasLogControl.LOG_BLE_CONN, RcuBleUugConnection.this.logTag, "triggerNextRemoteOperation(): oper = null!!");
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores the level as given and logs it; no range check is applied.
     */
    private void onReceiveBatteryLevel(int level) {
        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "onReceiveBatteryLevel(): [" + level + "]");
        this.batteryLevel = level;
    }

    /**
     * Applies a characteristic completion or refusal to the head of the queue. On a UUID match,
     * the head is completed and removed when the status is GATT_SUCCESS or no retry is left;
     * otherwise it stays in place. The callback runs while the queue lock is held, so callbacks
     * may queue new operations from the same thread.
     */
    private void handleCharacteristicCompleted(BluetoothGattCharacteristic characteristic, byte[] buffer, int status)
    {
        synchronized (this.operationQueue)
        {
            if (this.operationQueue.size() > 0)
            {
                RemoteOperation op = this.operationQueue.get(0);
                if (op != null)
                {
                    if (op.getUuid().equals(characteristic.getUuid()))
                    {
                        // Example: a read that fails with GATT_FAILURE 5 s into a 30 s window
                        // stays at the head and is executed again by the trigger below. The same
                        // failure after 31 s reaches the callback with a null characteristic.
                        if ((status == BluetoothGatt.GATT_SUCCESS) || (!op.canRetry()))
                        {
                            op.completeCharacteristic(characteristic, buffer, status);

                            // Removal comes after the callback, so operations queued from inside
                            // the callback see a non-empty queue and wait for the trigger below
                            // instead of starting at once.
                            removeOperation(op);
                        }
                    }
                    else
                    {
                        UUID opUuid = op.getUuid();
                        String opUuidText = opUuid != null ? opUuid.toString() : "<null>";
                        UUID charUuid = characteristic.getUuid();
                        String charUuidText = charUuid != null ? charUuid.toString() : "<null>";

                        UasLogger.logError(IUasLogControl.LOG_BLE_CONN, this.logTag, "handleCharacteristicOperationCompleted(): oper uuid Mismatch (expected = " + charUuidText + ", found = " + opUuidText + ")!");
                    }
                }
                else
                {
                    UasLogger.logError(IUasLogControl.LOG_BLE_CONN, this.logTag, "handleCharacteristicOperationCompleted(): oper = null!");
                }
            }
            // Whenever entries remain, the head is executed: after a removal this starts the next
            // operation, and after a retryable failure it executes the same one again.
            boolean shoulTrigger = this.operationQueue.size() > 0;
            if (shoulTrigger) {
                triggerNextOperation();
            }
        }
    }

    /**
     * Descriptor version of handleCharacteristicCompleted, with the same matching, retry, removal
     * and trigger rules.
     */
    private void handleDescriptorCompleted(BluetoothGattDescriptor descriptor, byte[] buffer, int status)
    {
        synchronized (this.operationQueue)
        {
            if (this.operationQueue.size() > 0)
            {
                RemoteOperation op = this.operationQueue.get(0);
                if (op != null)
                {
                    if (op.getUuid().equals(descriptor.getUuid()))
                    {
                        if ((status == BluetoothGatt.GATT_SUCCESS) || (!op.canRetry()))
                        {
                            op.completeDescriptor(descriptor, buffer, status);

                            removeOperation(op);
                        }
                    }
                    else
                    {
                        UUID opUuid = op.getUuid();
                        String opUuidText = opUuid != null ? opUuid.toString() : "<null>";
                        UUID descUuid = descriptor.getUuid();
                        String descUuidText = descUuid != null ? descUuid.toString() : "<null>";

                        UasLogger.logError(IUasLogControl.LOG_BLE_CONN, this.logTag, "handleDescriptorOperationCompleted(status: " + status + "): oper uuid Mismatch (expected = " + descUuidText + ", found = " + opUuidText + ")!");
                    }
                }
                else
                {
                    UasLogger.logError(IUasLogControl.LOG_BLE_CONN, this.logTag, "handleDescriptorOperationCompleted(): oper = null!");
                }
            }
            boolean shoulTrigger = this.operationQueue.size() > 0;
            if (shoulTrigger) {
                triggerNextOperation();
            }
        }
    }

    /**
     * MTU version of the completion handler. It is called from onMtuChanged on the callback thread
     * and from execute when the request throws. The head must be an MTU request to be completed.
     */
    private void handleMtuOperationComplete(int mtu, int status)
    {
        synchronized (this.operationQueue)
        {
            if (this.operationQueue.size() > 0)
            {
                RemoteOperation op = this.operationQueue.get(0);
                if (op != null)
                {
                    if (op.isMtuRequest())
                    {
                        if ((status == BluetoothGatt.GATT_SUCCESS) || (!op.canRetry()))
                        {
                            op.completeMtu(mtu, status);
                            removeOperation(op);
                        }
                    }
                    else
                    {
                        UasLogger.logError(IUasLogControl.LOG_BLE_CONN, this.logTag, "handleMtuOperationComplete(status: " + status + "): too late!");
                    }
                }
                else
                {
                    UasLogger.logError(IUasLogControl.LOG_BLE_CONN, this.logTag, "handleMtuOperationComplete(): oper = null!");
                }
            }
            boolean shoulTrigger = this.operationQueue.size() > 0;
            if (shoulTrigger) {
                triggerNextOperation();
            }
        }
    }

    /**
     * Hands a write completion to the handler thread with no buffer, so queue handling for writes
     * stays on that thread.
     */
    private void postCharacteristicCompletion(final BluetoothGattCharacteristic characteristic, final int status)
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                RcuBleUugConnection.this.handleCharacteristicCompleted(characteristic, null, status);
            }
        });
    }

    /**
     * Descriptor-write version of postCharacteristicCompletion.
     */
    private void postDescriptorCompletion(final BluetoothGattDescriptor descriptor, final int status)
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                RcuBleUugConnection.this.handleDescriptorCompleted(descriptor, null, status);
            }
        });
    }

    /**
     * Removes by object identity, since RemoteOperation keeps Object.equals. Returns false when
     * the operation is already gone, which lets a timeout recognise an operation that has already
     * completed.
     */
    private boolean removeOperation(RemoteOperation op)
    {
        synchronized (this.operationQueue)
        {
            return this.operationQueue.remove(op);
        }
    }

    /**
     * Read completions carry their value and status over to the handler thread.
     */
    private void notifyCharacteristicCompleted(final BluetoothGattCharacteristic characteristic, final byte[] buffer, final int status)
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                RcuBleUugConnection.this.handleCharacteristicCompleted(characteristic, buffer, status);
            }
        });
    }

    private void notifyDescriptorCompleted(final BluetoothGattDescriptor descriptor, final byte[] buffer, final int status)
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                RcuBleUugConnection.this.handleDescriptorCompleted(descriptor, buffer, status);
            }
        });
    }

    /**
     * UAPI In data is handed to the receiver's onWriteComplete on the handler thread, passing the
     * array reference received with the notification.
     */
    private void onUapiInData(final byte[] value)
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                UasLogger.logBytes(IUasLogControl.LOG_BLE_MSGS, RcuBleUugConnection.this.logTag, "UapiIn(): ", value);
                if (RcuBleUugConnection.this.rxListener != null) {
                    RcuBleUugConnection.this.rxListener.onWriteComplete(value);
                }
            }
        });
    }

    private void notifyRxData(final byte[] value)
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (RcuBleUugConnection.this.rxListener != null) {
                    RcuBleUugConnection.this.rxListener.onNotify(value);
                }
            }
        });
    }

    /**
     * HID report notifications only trigger the receiver's onReady; the report bytes are not
     * passed on.
     */
    private void onHidReport(final byte[] report)
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (RcuBleUugConnection.this.rxListener != null) {
                    RcuBleUugConnection.this.rxListener.onReady();
                }
            }
        });
    }

    /**
     * The timer starts when the operation is queued, not when it reaches the head, so time spent
     * waiting behind earlier operations counts against it. Example: two 30 s operations queued
     * together, where the first takes 25 s, leave the second 5 s before its timer fires. An
     * operation still waiting when its timer fires is failed without ever being executed.
     */
    private void scheduleOperationTimeout(final RemoteOperation op, long timeout)
    {
        this.handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (RcuBleUugConnection.this.operationQueue)
                {
                    // removeOperation returns false when the operation has already completed, so a
                    // late timer does nothing and an operation is never reported twice. A head
                    // that timed out hands on to the next operation, as a completion does.
                    boolean wasHead = RcuBleUugConnection.this.operationQueue.indexOf(op) == 0;
                    if (RcuBleUugConnection.this.removeOperation(op)) {
                        RcuBleUugConnection.this.handleOperationTimeout(op);
                        if (wasHead && RcuBleUugConnection.this.operationQueue.size() > 0) {
                            RcuBleUugConnection.this.triggerNextOperation();
                        }
                    }
                }
            }
        }, timeout);
    }

    /**
     * Timeouts report GATT_FAILURE with null objects. Waiting callers wake with false or null, as
     * they do for a GATT failure.
     */
    private void handleOperationTimeout(RemoteOperation oper)
    {
        if (oper != null) {
            if (oper.isMtuRequest())
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "uugConnExchangeMtuAsync(" + oper.mtu + ") timed out");
                // completeMtu turns the GATT_FAILURE status into -1, so the first argument does
                // not change the reported result.
                oper.completeMtu(-1, BluetoothGatt.GATT_FAILURE);
            }
            else if (oper.hasCharacteristic())
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "Characteristic op (" + oper.getUuid() + ") timed out");
                oper.completeCharacteristic(null, null, BluetoothGatt.GATT_FAILURE);
            }
            else
            {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "Descriptor op (" + oper.getUuid() + ") timed out");
                oper.completeDescriptor(null, null, BluetoothGatt.GATT_FAILURE);
            }
        }
    }

    private boolean enqueueMtuOp(int bytes, MtuCallback callback)
    {
        return enqueueOperation(new RemoteOperation(bytes, callback));
    }

    private boolean enqueueMtuOpWithTimeout(int bytes, MtuCallback callback, long timeoutMs)
    {
        RemoteOperation oper = new RemoteOperation(bytes, callback, timeoutMs);
        boolean queued = enqueueOperation(oper);
        if (queued) {
            scheduleOperationTimeout(oper, timeoutMs);
        }
        return queued;
    }

    private boolean enqueueCharacteristicRead(BluetoothGattCharacteristic characteristic, CharacteristicCallback callback)
    {
        return enqueueOperation(new RemoteOperation(characteristic, callback));
    }

    private boolean enqueueDescriptorOp(BluetoothGattDescriptor descriptor, DescriptorCallback callback)
    {
        return enqueueOperation(new RemoteOperation(descriptor, callback));
    }

    private boolean enqueueDescriptorOpWithTimeout(BluetoothGattDescriptor descriptor, DescriptorCallback callback, long timeoutMs)
    {
        RemoteOperation oper = new RemoteOperation(descriptor, callback, timeoutMs);
        boolean queued = enqueueOperation(oper);
        if (queued) {
            scheduleOperationTimeout(oper, timeoutMs);
        }
        return queued;
    }

    /**
     * Appends to the queue and starts execution only when the queue was empty before, which makes
     * this operation the head. Otherwise the running head's completion or timeout starts it in
     * turn. Returns false only for a null operation or a refused add.
     */
    private boolean enqueueOperation(RemoteOperation oper)
    {
        boolean status = false;
        if (oper != null) {
            synchronized (this.operationQueue)
            {
                status = this.operationQueue.add(oper);

                boolean shouldTriggerNextOper = 1 == this.operationQueue.size();
                if (shouldTriggerNextOper) {
                    triggerNextOperation();
                }
            }
        }
        return status;
    }

    /**
     * Blocking write with no timeout of its own: the caller waits until the write completes or
     * fails, or until a teardown drains the queue. Used by setAlertLevel.
     */
    private boolean writeCharacteristicSync(final BluetoothGattCharacteristic characteristic, final byte[] buffer)
    {
        final Object lock = new Object();
        final Object lockRef = lock;
        class SyncCharWriteResult implements RcuBleUugConnection.CharacteristicCallback
        {
            boolean success = false;

            SyncCharWriteResult() { success = false;
            }

            @Override
            public void onCharacteristicComplete(BluetoothGattCharacteristic characteristic)
            {
                synchronized (lockRef)
                {
                    if (characteristic != null) {
                        success = true;
                    }
                    lockRef.notify();
                }
            }

            @Override
            public void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] buffer) {}

            public boolean isSuccess()
            {
                return success;
            }
        }
        SyncCharWriteResult result = new SyncCharWriteResult();
        CharacteristicValueSetter setter = new CharacteristicValueSetter()
        {
            @Override
            public void applyCharacteristicValue(BluetoothGattCharacteristic characteristic)
            {
                characteristic.setValue(buffer);
            }
        };
        synchronized (lock)
        {
            if (enqueueOperation(new RemoteOperation(characteristic, setter, result)))
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return result.isSuccess();
    }

    private boolean writeDescriptorSync(final BluetoothGattDescriptor descriptor, final byte[] buffer)
    {
        final Object lock = new Object();
        final Object lockRef = lock;
        class SyncDescWriteResult implements RcuBleUugConnection.DescriptorCallback
        {
            boolean success = false;

            @Override
            public void onDescriptorComplete(BluetoothGattDescriptor descriptor)
            {
                synchronized (lockRef)
                {
                    if (descriptor != null) {
                        success = true;
                    }
                    lockRef.notify();
                }
            }

            @Override
            public void onDescriptorValue(BluetoothGattDescriptor descriptor, byte[] buffer) {}

            public boolean isSuccess()
            {
                return success;
            }
        }
        SyncDescWriteResult result = new SyncDescWriteResult();
        DescriptorValueSetter setter = new DescriptorValueSetter()
        {
            @Override
            public void applyDescriptorValue(BluetoothGattDescriptor descriptor)
            {
                descriptor.setValue(buffer);
            }
        };
        synchronized (lock)
        {
            if (enqueueOperation(new RemoteOperation(descriptor, setter, result)))
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return result.isSuccess();
    }

    private byte[] readCharacteristicSync(BluetoothGattCharacteristic characteristic)
    {
        final Object lock = new Object();
        final Object lockRef = lock;
        class SyncCharReadResult implements RcuBleUugConnection.CharacteristicCallback
        {
            byte[] value = null;

            @Override
            public void onCharacteristicComplete(BluetoothGattCharacteristic characteristic) {}

            @Override
            public void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] buffer)
            {
                synchronized (lockRef)
                {
                    if (characteristic != null) {
                        value = buffer;
                    }
                    lockRef.notify();
                }
            }

            public byte[] getValue()
            {
                return value;
            }
        }
        SyncCharReadResult callback = new SyncCharReadResult();
        synchronized (lock)
        {
            if (enqueueOperation(new RemoteOperation(characteristic, callback)))
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return callback.getValue();
    }

    private byte[] readDescriptorSync(BluetoothGattDescriptor descriptor)
    {
        final Object lock = new Object();
        final Object lockRef = lock;
        class SyncDescReadResult implements RcuBleUugConnection.DescriptorCallback
        {
            byte[] value = null;

            @Override
            public void onDescriptorComplete(BluetoothGattDescriptor descriptor) {}

            @Override
            public void onDescriptorValue(BluetoothGattDescriptor descriptor, byte[] buffer)
            {
                synchronized (lockRef)
                {
                    if (descriptor != null) {
                        value = buffer;
                    }
                    lockRef.notify();
                }
            }

            public byte[] getValue()
            {
                return value;
            }
        }
        SyncDescReadResult callback = new SyncDescReadResult();
        synchronized (lock)
        {
            if (enqueueOperation(new RemoteOperation(descriptor, callback)))
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return callback.getValue();
    }

    private boolean enqueueCharacteristicWrite(final BluetoothGattCharacteristic characteristic, final byte[] buffer, CharacteristicCallback callback)
    {
        CharacteristicValueSetter setter = new CharacteristicValueSetter()
        {
            @Override
            public void applyCharacteristicValue(BluetoothGattCharacteristic characteristic)
            {
                characteristic.setValue(buffer);
            }
        };
        return enqueueOperation(new RemoteOperation(characteristic, setter, callback));
    }

    /**
     * Queues a descriptor write with no timeout and without waiting; the callback may be null. The
     * HID chain uses it for CCCD enable and disable writes.
     */
    private boolean enqueueDescriptorWrite(final BluetoothGattDescriptor descriptor, final byte[] buffer, DescriptorCallback callback)
    {
        DescriptorValueSetter setter = new DescriptorValueSetter()
        {
            @Override
            public void applyDescriptorValue(BluetoothGattDescriptor descriptor)
            {
                descriptor.setValue(buffer);
            }
        };
        return enqueueOperation(new RemoteOperation(descriptor, setter, callback));
    }

    /**
     * Queues a descriptor write with a timer. A null descriptor returns false without queuing
     * anything. Used by the sync-true subscribe paths.
     */
    private boolean enqueueDescriptorWriteWithTimeout(final BluetoothGattDescriptor descriptor, final byte[] buffer, DescriptorCallback callback, long timeoutMs)
    {
        boolean queued = false;
        if (descriptor != null)
        {
            DescriptorValueSetter setter = new DescriptorValueSetter()
            {
                @Override
                public void applyDescriptorValue(BluetoothGattDescriptor descriptor)
                {
                    descriptor.setValue(buffer);
                }
            };
            RemoteOperation oper = new RemoteOperation(descriptor, setter, callback, timeoutMs);
            queued = enqueueOperation(oper);
            if (queued) {
                scheduleOperationTimeout(oper, timeoutMs);
            }
        }
        return queued;
    }

    /**
     * Fails every queued operation, head first, through handleOperationTimeout, which wakes all
     * blocked helpers. The loop ends because each pass removes the current head. Drained
     * operations are no longer in the list, so their own timers later find nothing to remove and
     * do nothing.
     */
    private void drainOperationQueue()
    {
        synchronized (this.operationQueue)
        {
            while (!this.operationQueue.isEmpty())
            {
                RemoteOperation op = this.operationQueue.get(0);
                if (removeOperation(op)) {
                    handleOperationTimeout(op);
                }
            }
        }
    }

    private boolean readBatteryLevelAsync()
    {
        boolean status = true;

        if (this.batteryService != null)
        {
            if (this.batteryLevelChar != null)
            {
                status = readCharacteristic(this.batteryLevelChar, new CharacteristicCallback()
                {
                    @Override
                    public void onCharacteristicComplete(BluetoothGattCharacteristic characteristic) {}

                    @Override
                    public void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value)
                    {
                        if ((characteristic == null) || (value == null) || (value.length < 1)) {
                            return;
                        }
                        RcuBleUugConnection.this.onReceiveBatteryLevel(value[0]);
                    }
                }, 30000L);
                if (!status) {
                    UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, this.logTag, "readBatteryLevelAsync(): failed!");
                }
            }
            else
            {
                UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "readBatteryLevelAsync(): mBatteryLevelCharacteristic = null!!");
                status = false;
            }
        }
        else
        {
            UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, this.logTag, "readBatteryLevelAsync(): Unsupported RCU Feature!!");
            status = true;
        }
        return status;
    }
}
