package com.elvora.impl;

import android.bluetooth.BluetoothGatt;

/**
 * Delivers a failed MTU change, with size -1, to the operation's own GATT callback.
 */
class MtuChangedRunnable implements Runnable {
	final RcuBleConnection.RemoteOperation op;
	
	MtuChangedRunnable(RcuBleConnection.RemoteOperation o) {
		op = o;
	}
	
	@Override
	public void run() {
        op.connection.gattCallback.onMtuChanged( op.connection.btGatt, -1,
        		BluetoothGatt.GATT_FAILURE );
	}
}
