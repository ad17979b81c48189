package com.elvora.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.elvora.uas.IUasLogControl;

import java.util.List;

/**
 * Polls the system for the Human Interface Device enumeration state of a
 * peripheral. <br/>
 * <br/>
 * The checks start on construction and repeat until the device is found HID
 * enumerated, the timeout has elapsed, an error occurred or {@link #cancel()}
 * was called. The final status is handed back in the registered
 * {@link EnumStatusListener}.
 */
public class RcuHidEnumMonitor {

    // Member data
    private String                  logTag            = "RcuHidEnumMon";
    private BluetoothDevice         device            = null;
    private Handler                 handler           = null;
    private BTConnectionMonitor     connectionMonitor = null;
    private EnumStatusListener      listener          = null;
    /**
     * Starts as STATUS_PENDING (1); the constructor always overwrites it.
     */
    private int                     status            = 1;
    private long                    startTime         = 0;
    private long                    timeoutMs         = -1;
    /**
     * With a 2000 ms timeout this gives roughly 20 checks before STATUS_TIMED_OUT.
     */
    private static final long       RETRY_DELAY_MS    = 100;

    // The Listener class
    public interface EnumStatusListener {
        // possible states...
        public final static int STATUS_FOUND     = 0;
        public final static int STATUS_PENDING   = 1;
        public final static int STATUS_TIMED_OUT = 2;
        public final static int STATUS_ERROR     = 3;
        public final static int STATUS_CANCELLED = 4;

        // method called by the monitor to signal a change in state
        public void onStatusChanged(int newStatus);
    }

    // The check runnable
    private Runnable checkTask = new Runnable() {
       @Override
       public void run() {
           checkStatus();
       }
    };

    // don't allow an empty ctor
    private RcuHidEnumMonitor() { }

    /**
     * Ctor for the monitor.
     *
     * @param cMon
     *            ConnectionMonitor implementation instance. Used to retrieve
     *            current HID connections in Android.
     * @param h
     *            Handler for internal scheduling and parts of the execution of
     *            this class.
     * @param btDevice
     *            The device to check for HID enumeration status.
     * @param l
     *            The listener to notify upon state change.
     * @param timeoutMillis
     *            timeout in Millis. After that time has elapsed, if the device is
     *            still not HID enumerated, the state switches to STATUS_TIMED_OUT.
     *            Set a negative value to avoid a timeout.
     */
    public RcuHidEnumMonitor(BTConnectionMonitor cMon, Handler h, BluetoothDevice btDevice, EnumStatusListener l, long timeoutMillis) {

       device            = btDevice;
       handler           = h;
       connectionMonitor = cMon;
       listener          = l;
       timeoutMs         = timeoutMillis;

       // check input parameters
       if(null == btDevice || null == handler || null == cMon) {
           // cannot check
           UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, logTag, "Invalid Parameters. Won't check");
           status = EnumStatusListener.STATUS_ERROR;

           if(null == listener)
               return; // nothing to do

           // A null handler means nothing can be posted, so the listener is called inside the
           // constructor. Otherwise the error is posted and arrives after the constructor has
           // returned.
           if(null == handler) {
               // signal immediate error at this point
               notifyAndClear(); // synchronous notification
           } else {
               // let the error be signaled asynchronously after returning...
               Runnable notifyNow = new Runnable() {
                   @Override
                   public void run() {
                       notifyAndClear();
                   }
               };

               handler.post(notifyNow);
           }
           return;
       }

       // ok, let's have a better Log tag
       this.status = EnumStatusListener.STATUS_PENDING;
       // Taken before the first check; every timeRunning is measured from here.
       startTime = System.currentTimeMillis();
       logTag = logTag + "[" + device.getAddress() + "]";

       UasLogger.logWarning(IUasLogControl.LOG_BLE_CONN, logTag, "Starting now");

       // queue the check in the scheduling handler
       handler.post(checkTask);
    }


    // helper to do actual status check and scheduling
    private void checkStatus() {

        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, logTag, "Checking now");

        // Feeds the timeout test below. With timeoutMs 500, a check at exactly 500 ms stays
        // pending and one at 600 ms becomes STATUS_TIMED_OUT.
        final long timeRunning = System.currentTimeMillis() - startTime;

        // wrap it up if we are cancelled
        if(EnumStatusListener.STATUS_CANCELLED == status)
            return; // do not reschedule, do nothing more

        // retrieve a current list of enumerated devices if pending
        List<BluetoothDevice> devices = null;  // null pointer to devices not usable
        // connectionMonitor is nulled by notifyAndClear, so a check running after that ends in
        // STATUS_ERROR instead of fetching.
        if(EnumStatusListener.STATUS_PENDING == status) {
            if(null != connectionMonitor) {
                devices = connectionMonitor.getConnectedDevices();
            } else {
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, logTag, "ConnectionMonitor unavailable. Cannot proceed");
                status = EnumStatusListener.STATUS_ERROR;
            }
        }

        // let's see if device is indeed enumerated
        if(EnumStatusListener.STATUS_PENDING == status) {
            // A null or empty list leaves the status pending; only the timeout can end that.
            if(null != devices && devices.size() > 0) {
                // OK, check for our device...
                StringBuilder b = new StringBuilder("Current HID Devices: [");
                for(BluetoothDevice d : devices)
                    b.append(" " + d.getAddress());
                b.append(" ]");

                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, logTag, b.toString());

                // Matched by address string, not by object identity.
                for(BluetoothDevice d : devices)
                    if(d.getAddress().equals(device.getAddress())) {
                        // we are good
                        status = EnumStatusListener.STATUS_FOUND;
                        UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, logTag, "Found HID enumerated ["
                                + timeRunning + "ms]");
                    }
            } else {
                // don't know about the list of HID enumerated devices
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, logTag, "Cannot retrieve current BT-HID list");
                // keep status at STATUS_PENDING
            }
        }

        // if the device is indeed HID connected, we are done
        // ELSE check if we timed out
        if(EnumStatusListener.STATUS_PENDING == status && timeoutMs >= 0 && timeoutMs - timeRunning < 0)
            status = EnumStatusListener.STATUS_TIMED_OUT;

        // if we are still pending, notify and re-schedule check
        if(EnumStatusListener.STATUS_PENDING == status) {
            // After notifyAndClear the handler is null, so a check that is still running stops
            // rescheduling.
            if(null != handler) {
                // schedule another check...
                UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, logTag, "Not found HID-enumerated yet [" + timeRunning
                        + "ms]. Rescheduling...");
                handler.postDelayed(checkTask, RETRY_DELAY_MS);
            }
        } else {
            // else notify + unset callback
            UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, logTag, "Status: " + status);
            // The listener is nulled after this call, so any later notification reaches no one and
            // the listener hears at most one final status.
            notifyAndClear();
        }
    }

    /**
     * The listener is copied to a local before the references are cleared, so the call still goes
     * out. Afterwards the monitor holds no device, handler or listener.
     */
    private void notifyAndClear() {

        int currentStatus = status;

        // notify on a local var
        EnumStatusListener l = listener;

        // do any notification, if any is needed.
        if(null != l)
            l.onStatusChanged(currentStatus);

        // finally clear the references
        handler           = null;
        connectionMonitor = null;
        listener          = null;
        device            = null;
    }

    /**
     * Get the current status. Can be any of
     * <p>
     * <ul>
     * <li> {@link EnumStatusListener#STATUS_CANCELLED}
     * <li> {@link EnumStatusListener#STATUS_ERROR}
     * <li> {@link EnumStatusListener#STATUS_FOUND}
     * <li> {@link EnumStatusListener#STATUS_PENDING}
     * <li> {@link EnumStatusListener#STATUS_TIMED_OUT} *
     * </ul>
     *
     */
    public int getStatus() {
        return status;
    }

    /**
     * Cancel a running query for HID enumeration. <br/>
     * <br/>
     * If the query was still pending, after calling this method the
     * status changes to {@link EnumStatusListener#STATUS_CANCELLED}. In any case
     * the {@link EnumStatusListener} gets notified with the current status.
     */
    public void cancel() {
        // Posting keeps the status change on the handler thread, in order with any queued
        // checkTask.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // Only a pending status becomes STATUS_CANCELLED; FOUND, TIMED_OUT and ERROR are
                // kept as they are.
                if(EnumStatusListener.STATUS_PENDING == status)
                    status = EnumStatusListener.STATUS_CANCELLED;

                // whatever was pending, notify and clear references
                notifyAndClear(); // synchronous updating
            }
        };

        // After a result has cleared the handler, or without one, there is nothing left to cancel
        // or notify.
        Handler h = handler;
        if(null != h)
            h.post(r);
    }
}
