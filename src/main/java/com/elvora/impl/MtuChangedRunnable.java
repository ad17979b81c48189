/*
 * Delivers a failed MTU change to the operation's connection by calling its GATT callback
 * directly, passing -1 as the MTU.
 */
package com.elvora.impl;

import android.bluetooth.BluetoothGatt;

class MtuChangedRunnable implements Runnable {
	final RcuBleUugConnection.RemoteOperation op;
	
	MtuChangedRunnable(RcuBleUugConnection.RemoteOperation o) {
		op = o;
	}
	
	@Override
	public void run() {
        op.connection.gattCallback.onMtuChanged( op.connection.btGatt, -1,
        		BluetoothGatt.GATT_FAILURE );
	}
}
