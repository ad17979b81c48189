/*
 * Receives Bluetooth adapter and device broadcasts and forwards each one to a BTConnectionMonitor,
 * running the handling on the Handler that monitor returns instead of on the thread that delivered
 * the broadcast. A provider or monitor missing at construction is looked up through
 * UasImpl.getInstance and getConnectionHub, both when the broadcast arrives and again inside the
 * posted task. ACL, UUID and bond actions go to the matching monitor methods, and adapter state
 * changes switch the monitor on or off. Discovery and input-profile actions are only logged.
 */
package com.elvora.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.elvora.uas.IUasLogControl;

/**
 * Routes Bluetooth broadcasts to the listener on the connection monitor's handler. Provider and
 * listener may be null at construction and are then looked up from the UasImpl instance.
 */
public class BTEventReceiver extends BroadcastReceiver{
	private static final String TAG = "BTEventReceiver";

    private UasImpl provider;
    private BTConnectionMonitor eventListener;
	
    /**
     * Either argument may be null. onReceive resolves it on first use and keeps the result in the
     * field for later broadcasts.
     */
    public BTEventReceiver(UasImpl provider, BTConnectionMonitor eventListener) {
    	this.provider = provider;
		this.eventListener = eventListener;
    }
    
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The application context is used for the UasImpl lookup and is the context passed to
		// every monitor method from the posted task.
		final Context appContext = context.getApplicationContext();
		if (provider == null) {
			provider = UasImpl.getInstance(appContext);
		}

        if (eventListener == null) {
            eventListener = provider.getConnectionHub();
        }

        // Events are dispatched on the connection monitor's thread
        Handler monitor = eventListener.getHandler();
        // A null handler means the monitor cannot take events yet. The broadcast is then logged as
        // an error and dropped, not queued for later.
        if (monitor != null) {
            monitor.post(new Runnable() {
                public void run() {
            		// The task repeats the lookups and returns early when no connection hub can be
            		// found, so a missing monitor ends the task without any dispatch.
            		if (provider == null) {
            			provider = UasImpl.getInstance(appContext);
            		}

                    if (eventListener == null) {
                        eventListener = provider.getConnectionHub();
                    }
                    
                    if (eventListener == null) {
                        return;
                    }
                    
                    try {
                        String s = intent.getAction();
                        
                        if (s.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                        	eventListener.handleAclConnected(appContext, intent);
                        } else if (s.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                        	eventListener.handleAclDisconnected(appContext, intent);
                        } else if (s.equals(BluetoothDevice.ACTION_UUID)) {
                        	eventListener.handleUuidRcvd(appContext, intent);
                        }else if (s.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                        	eventListener.handleBondStateChanged(appContext, intent);
                        } else if (s.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, TAG, "*******************ACTION_STATE_CHANGED*******************");
                            // EXTRA_STATE defaults to STATE_OFF, so only an explicit STATE_ON
                            // enables the monitor. STATE_TURNING_ON, STATE_TURNING_OFF, STATE_OFF
                            // and a missing extra all call disable.
                            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON)
                            	eventListener.enable();
                            else 
                            	eventListener.disable();
                        } else if (s.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                        	UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, TAG, "*******************ACTION_DISCOVERY_STARTED*******************");
                        } else if (s.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                        	UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, TAG, "*******************ACTION_DISCOVERY_FINISHED*******************");
                        } else if (s.equals("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")) {
                        	UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, TAG, "*******************CONNECTION_STATE_CHANGED*******************");
                        } else if (s.equals("android.bluetooth.input.profile.action.REPORT")) {
                        	UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, TAG, "*******************action.REPORT*******************");
						}
                    } catch (NullPointerException e) {
                    	e.printStackTrace();
                    }
                }
            });
        } else {
        	UasLogger.logError(IUasLogControl.LOG_BLE_CONN, TAG, "Connection Monitor not ready!!");
        }
	}
}
