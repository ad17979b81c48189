/*
 * Declares a remote control device that pairs a BluetoothDevice with its RcuBleConnection and
 * matched type config, with connect, disconnect and close, plus a connection-change listener.
 */
package com.elvora.impl;

import android.bluetooth.BluetoothDevice;

import com.elvora.uas.ICfgSupportedRcuType;

public interface RcuDevice {
    BluetoothDevice getBluetoothDevice();
    RcuBleConnection getConnection();
    ICfgSupportedRcuType getSupportedRcuType();
    void connect(BluetoothDevice dev);
    void disconnect(BluetoothDevice dev);
    void close();

    public String getAddress();
    public interface RcuDeviceListener {
        void  onConnected(RcuDevice rcuDev);
        void onDisconnected(RcuDevice rcuDev);
    }

}
