package com.elvora.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.elvora.uas.ICfgRcuBleUugConnectionParams;
import com.elvora.uas.ICfgRcuConnectionParams;
import com.elvora.uas.ICfgSupportedRcuType;
import com.elvora.uas.ICfgVoiceProtocol;

/**
 * <p>Creates the RCU connection object for an RCU connected over BLE UUG.</p>
 *
 *
 */
public class BleRcuFactory {
    /**
     * Returns null when the RCU type has no usable BLE UUG entry or when the connection cannot be
     * constructed.
     */
    public static RcuDevice createRcuConnection (
            Context context,
            BTConnectionMonitor connectionMonitor,
            Handler handler,
            ICfgSupportedRcuType supportedRcuType,
            BluetoothDevice bluetoothDevice,
            RcuDevice.RcuDeviceListener listener
    ) {
        RcuDevice device = null;
        ICfgRcuConnectionParams[] connectionParams = supportedRcuType.getRcuConnectionParameters();
        ICfgRcuBleUugConnectionParams bleUugParams = null;

        // Only the first BLE UUG entry is considered
        for (ICfgRcuConnectionParams c: connectionParams) {
            // The first BLE UUG entry ends the search even if it is not an
            // ICfgRcuBleUugConnectionParams, and later entries are then never used.
            if (ICfgRcuConnectionParams.CONNECTION_PROTO_BLE_UUG == c.getConnectionProto()) {
                if (c instanceof ICfgRcuBleUugConnectionParams) {
                    bleUugParams = (ICfgRcuBleUugConnectionParams) c;
                }
                break;
            }
        }

        if (bleUugParams != null) {
            try {
                device = new RcuBleUugConnection(
                        context,
                        connectionMonitor,
                        handler,
                        bluetoothDevice,
                        bleUugParams,
                        supportedRcuType,
                        listener
                        );
            } catch (Exception e) {
                // A constructor failure is printed and swallowed, so the caller sees only a null
                // result.
                e.printStackTrace();
            }
        }

        return device;
    }
}
