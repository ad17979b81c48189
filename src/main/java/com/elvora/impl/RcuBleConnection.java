/*
 * Declares what a BLE GATT link to a remote control offers: notification setup, characteristic and
 * descriptor reads and writes bounded by millisecond timeouts, and service lookup. It also exposes
 * link readings such as ATT MTU, RSSI and battery level. Link events arrive through a single
 * GattCallback registered with setGattCallback.
 */
package com.elvora.impl;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.elvora.uas.IRcuAttributes;

import java.util.UUID;

public interface RcuBleConnection {
    /**
     * Connection state codes, ordered from disconnected (0) through connecting (1) to connected
     * (2).
     */
    static final int STATE_DISCONNECTED = 0;
    static final int STATE_CONNECTING   = 1;
    static final int STATE_CONNECTED    = 2;
    public interface GattCallback {
        void onMtuChanged(int mtu);
        void onReady();
        void onCharacteristicChanged(BluetoothGattCharacteristic ch, byte[] value);
        void onNotify(byte[] data);
        void onWriteComplete(byte[] data);
    }
    String getAddress();
    boolean setGattCallback(GattCallback callback);
    boolean setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enable, boolean indicate);
    boolean writeCharacteristic(BluetoothGattCharacteristic ch, byte[] data, long timeoutMs);
    /**
     * The callback type comes from RcuBleUugConnection, so this interface depends on that class.
     */
    boolean writeCharacteristicWithType(BluetoothGattCharacteristic ch, byte[] data, RcuBleUugConnection.CharacteristicCallback callback, long timeoutMs);
    boolean writeDescriptor(BluetoothGattDescriptor desc, byte[] data, long timeoutMs);
    BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, UUID uuid);
    boolean setAlertLevel(int level);
    /**
     * Asynchronous read: the callback gets the value, or null on failure or timeout.
     */
    boolean readCharacteristic(BluetoothGattCharacteristic ch, RcuBleUugConnection.CharacteristicCallback callback, long timeoutMs);
    /**
     * Overload of the callback read above that hands the value back as its return value instead.
     */
    byte[] readCharacteristic(BluetoothGattCharacteristic ch, long timeoutMs);
    byte[] readDescriptor(BluetoothGattDescriptor desc, long timeoutMs);
    BluetoothGattService getService(UUID uuid);
    boolean writeBytes(byte[] data);
    public int getAttMtu();
    public int getRssi();
    public int getBatteryLevel();
    public int readBatteryLevel();

    public IRcuAttributes getRcuAttributes();

}
