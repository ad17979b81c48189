/*
 * Wraps one GATT characteristic of an RCU service, pairing the Android BluetoothGattCharacteristic
 * with its configuration entry and delegating reads, writes and notification setup to
 * RcuBleConnection. The synchronous read and write pass a 30000 ms timeout to the connection. The
 * async variants pass an internal callback, and their results, like incoming notifications, are
 * posted to the Handler and handed to the registered value callback. With no value callback
 * registered, async results and notifications are dropped.
 */
package com.elvora.impl;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.elvora.uas.ICfgRcuCharacteristic;
import com.elvora.uas.IRcuBleService;
import com.elvora.uas.IUasLogControl;

import java.util.UUID;

/** BLE characteristic of an RCU service. */
public class RcuBleCharacteristicImpl implements IRcuBleService.IRcuBleCharacteristic {

    private static final String TAG = "RcuBleCharacteristic";

    /**
     * Read on the Handler thread at delivery time, so a callback set or cleared after a post still
     * decides who receives that result.
     */
    private IRcuBleService.IRcuBleCharacteristicValueCbk valueCallback = null;
    private final RcuBleConnection gattAccess;
    private ICfgRcuCharacteristic configCharacteristic;
    private UUID uuid = null;
    private Handler handler = null;
    private BluetoothGattCharacteristic gattCharacteristic = null;

    /**
     * Success is signalled by a non-null characteristic argument; null becomes false for onWritten
     * and onRead.
     */
    private RcuBleUugConnection.CharacteristicCallback gattCallback = new RcuBleUugConnection.CharacteristicCallback() {

        public void onCharacteristicComplete(BluetoothGattCharacteristic status) {
            handler.post(new Runnable() {
                public void run() {
                    if (null != valueCallback) {
                        valueCallback.onWritten(null != status);
                    }
                }
            });
        }

        public void onCharacteristicValue(BluetoothGattCharacteristic status,
            final byte[] data) {
            handler.post(new Runnable() {
                public void run() {
                    if (null != valueCallback) {
                        valueCallback.onRead(null != status, data);
                    }
                }
            });
        }
    };

    /**
     * uuid is taken from the configuration entry, not from the GATT characteristic, and
     * configCharacteristic must be non-null because getUuid is called on it here.
     */
    public RcuBleCharacteristicImpl(Handler handler, final RcuBleConnection gattAccess,
        ICfgRcuCharacteristic configCharacteristic, BluetoothGattCharacteristic gattCharacteristic) {
        this.handler = handler;
        this.gattAccess = gattAccess;
        this.configCharacteristic = configCharacteristic;
        this.uuid = configCharacteristic.getUuid();
        this.gattCharacteristic = gattCharacteristic;
    }

    // internal use
    void onNotification(final byte value[]) {
        // Notifications go through the same Handler as read and write results, so the client sees
        // them in posting order on one thread.
        handler.post(new Runnable() {
            public void run() {
                if (null != valueCallback)
                    valueCallback.onNotification(value);
            }
        });
    }

    /** Check the availability of the characteristic. */
    public boolean isAvailable() {
        // Returns true unconditionally, so RcuBleService.isAllEnabled is true for any service
        // built from these objects.
        return true;
    }

    /**
     * Subscribe to the notifications from this characteristic.
     * 
     * @return true if the subscription succeeded, otherwise, false
     */
    public boolean subscribe() {
        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "subscribe(" + getName() + "): " + "perm:"
            + gattCharacteristic.getPermissions() + ", props: " + gattCharacteristic.getProperties());
        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "subscribe(" + getName() + "): " + "not: "
            + configCharacteristic.subscribeNotifications() + ", ind: "
            + configCharacteristic.subscribeIndications());
        UasLogger
            .logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "subscribe(" + getName() + "): " + "uuid: " + gattCharacteristic.getUuid());
        // Precedence makes this "(neither notify nor indicate) || setCharacteristicNotification".
        // A characteristic configured for neither succeeds without GATT I/O; otherwise the result
        // is whatever enabling the configured modes returns.
        return !configCharacteristic.subscribeNotifications()
            && !configCharacteristic.subscribeIndications()
            || gattAccess
                .setCharacteristicNotification(gattCharacteristic, configCharacteristic.subscribeNotifications(), configCharacteristic.subscribeIndications());
    }

    public String getName() {
        return configCharacteristic.getName();
    }

    public int getPermissions() {
        return gattCharacteristic.getPermissions();
    }

    public UUID getUuid() {
        return this.uuid;
    }

    /** Check if the characteristic is readable. */
    public boolean isReadable() {
        return configCharacteristic.hasRead();
    }

    /** Check if the characteristic is writable. */
    public boolean isWritable() {
        return configCharacteristic.hasWrite();
    }

    public byte[] read() {
        // The 30000L timeout is passed to the connection, and its returned bytes are handed back
        // unchanged.
        return gattAccess.readCharacteristic(gattCharacteristic, 30000L);
    }

    public boolean readAsync(final int msgId) {
        // msgId and gattCallback go to the connection; the value reaches the client later through
        // onCharacteristicValue and then onRead.
        return gattAccess.readCharacteristic(gattCharacteristic, gattCallback, msgId);
    }

    /** Register a characteristic value callback. */
    public boolean setValueCallback(IRcuBleService.IRcuBleCharacteristicValueCbk valueCbk) {
        // Always returns true. Passing null stops delivery, which RcuBleService.disconnectAll
        // relies on.
        valueCallback = valueCbk;
        return true;
    }

    /**
     * Write a value to the characteristic synchronously.
     * 
     * @param val
     *            - the value to be written.
     * @return true if the write was executed, otherwise, false.
     */
    public boolean write(byte[] val) {
        return gattAccess.writeCharacteristic(gattCharacteristic, val, 30000L);
    }

    public boolean writeAsync(final byte[] val, final int msgId) {
        // Completion comes back through gattCallback.onCharacteristicComplete, and the client sees
        // it as onWritten.
        return gattAccess.writeCharacteristicWithType(gattCharacteristic, val, gattCallback, msgId);
    }
}
