package com.elvora.impl;

import android.os.Handler;

import com.elvora.uas.IBatteryInfo;
import com.elvora.uas.IBatteryLevelHandler;
import com.elvora.uas.IUasLogControl;

import java.security.InvalidParameterException;

/**
 * Polls the level inside a session from RcuSessionManager and reports changes and threshold
 * crossings to the one registered handler. Polling runs only while a handler is registered, and it
 * restarts on every onConnected.
 */
public class BleBatteryInfo implements IBatteryInfo, RcuSessionManager.SessionOwner
{
    private String           logTag          = "BleBatteryInfo";

    private boolean          pollingEnabled  = false;
    private boolean          pollRunning     = false;

    private boolean          rcuConnected    = false;
    private boolean          rcuReady        = false;

    private Object          lock          = new Object();
    private IBatteryLevelHandler   batteryLevelHandler = null;

    private int alertThreshold = 0;
    private int pollDelayMs    = DEFAULT_BATTERY_LEVEL_POLL_DELAY;

    private int                    lastBatteryLevel   = -1;
    private RcuSessionManager      sessionManager     = null;
    private RcuDataChannel         rcu                = null;
    private Handler                handler;

    // Rcu Connection/disconnection monitor
    private RcuDataChannel.StateListener rcuCallback  = new RcuDataChannel.StateListener() {

        @Override
        public void onConnected() {
            rcuConnected = true;
            if(pollingEnabled)
                startPoll(); // connected and polling enabled: start polling
        }

        // Only pollRunning is cleared here. pollingEnabled stays set, so the next onConnected
        // restarts polling for the handler that is still registered.
        @Override
        public void onDisconnected() {
            rcuConnected = false;
            stopPoll();  // however, allow polling to resume on GATT re-init
        }
    };

    // polling task
    private Runnable               pollTask           = new Runnable() {
        @Override
        public void run() {
            if(!pollingEnabled) // if polling disallowed, do nothing
                return;

            if(!pollRunning)  // don't poll, don't schedule anything. wait for GATT init and restart poll there...
                return;

            // ok, we are connected and polling...
            if(rcuConnected)
                rcuReady = sessionManager.startSession(BleBatteryInfo.this);
            else
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, logTag, "Rcu not connected");


            // determine battery level
            int batteryLevel = rcuReady? rcu.readBatteryLevel() : 0; // get battery level if we have a session...or else just assume 0
            if(!rcuReady)
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, logTag, "Rcu Busy. Will poll later");

            // end session, if we have one
            sessionManager.endSession(BleBatteryInfo.this);
            // endSession runs whether or not startSession succeeded. rcuReady is cleared so that
            // it is true only between startSession and this point.
            rcuReady = false;


            // do we have to issue a notification?
            boolean notify = false;
            boolean alert = false;

            // A changed value always notifies. An alert fires only when the level crosses from
            // above the threshold to at or below it. Example with threshold 20: last 25, now 20
            // gives notify and alert; then 15 gives notify only. A busy remote reads as 0, which
            // counts as a change and can raise an alert.
            if(batteryLevel != lastBatteryLevel) {
                notify = true;
                if(batteryLevel <= alertThreshold &&
                    lastBatteryLevel > alertThreshold)
                    alert = true;
            }

            // Stored even when no handler is set, so the next comparison is against the last
            // polled value.
            lastBatteryLevel = batteryLevel;

            // notify if the user registered such a callback.
            synchronized (lock) {

                // The handler is read under lock, so registerBatteryLevelHandler cannot swap it
                // between the two callbacks of one poll.
                if(notify) {
                    UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, logTag,
                        "Battery Level: " + batteryLevel);

                    if(batteryLevelHandler != null)
                        batteryLevelHandler.handleBatteryLevelChange(batteryLevel);
                }

                if(alert) {
                    // battery level alert ...
                    UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, logTag,
                        "Battery Level ALERT: " + batteryLevel);

                    if(batteryLevelHandler != null)
                        batteryLevelHandler.handleBatteryLevelAlert(batteryLevel);
                }
            }

            // schedule next poll since polling is still enabled
            handler.postDelayed(pollTask, pollDelayMs);
        }
    };


    /**
     * Unused; it forces callers through the checked constructor.
     */
    private BleBatteryInfo() {
        rcu = null;
        sessionManager = null;
        handler = null;
    }

    public BleBatteryInfo(RcuDataChannel pRcu, RcuSessionManager sessMgr, Handler _handler) {

        rcu = pRcu;
        sessionManager = sessMgr;
        handler = _handler;

        // check parameters
        if(null == rcu)
            throw new InvalidParameterException("rcu = null!");
        if(null == sessionManager)
            throw new InvalidParameterException("sessMgr = null!");
        if(null == handler)
            throw new InvalidParameterException("handler = null!");

        // add address to log tag
        logTag = logTag + "[" + rcu.getAddress() + "]";
        rcu.registerStateListener(rcuCallback);

        // Starting from rcu.getBatteryLevel() means the first poll notifies only if its value
        // differs from that.
        lastBatteryLevel = rcu.getBatteryLevel();
    }

    /**
     * The first poll is posted at once; pollDelayMs applies only between later polls. A poll
     * already scheduled is replaced, so one chain runs.
     */
    private void startPoll() {
        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, logTag, "Starting poll");
        pollRunning = true;
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
    }

    private void stopPoll() {
        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, logTag, "Stopping poll");
        pollRunning = false;
        handler.removeCallbacks(pollTask);
    }


    /*
     * (non-Javadoc)
     *
     * @see com.elvora.uas.IBatteryInfo#getBatteryLevel()
     */
    @Override
    public int getBatteryLevel()  { return  rcu.getBatteryLevel(); }

    /*
     * (non-Javadoc)
     *
     * @see com.elvora.uas.IBatteryInfo#readBatteryLevel()
     */
    @Override
    public int readBatteryLevel() {
        int level = rcu.readBatteryLevel();
        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, logTag, "readBatteryLevel():  " + level + "%");
        return level;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.elvora.uas.IBatteryInfo#registerBatteryLevelHandler(com.elvora.uas.IBatteryLevelHandler
     * , int)
     */
    @Override
    public boolean registerBatteryLevelHandler(IBatteryLevelHandler cbk,
                                               int alert) {
        return registerBatteryLevelHandler(cbk, alert, DEFAULT_BATTERY_LEVEL_POLL_DELAY);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.elvora.uas.IBatteryInfo#registerBatteryLevelHandler(com.elvora.uas.IBatteryLevelHandler
     * , int, int)
     */
    @Override
    public boolean registerBatteryLevelHandler(IBatteryLevelHandler cbk,
                                               int alert, int delayMs) {

        // check what happens
        boolean cbkWasSet = (cbk != null && batteryLevelHandler == null);
        // Decided against the previous handler before the swap. Only null to non-null starts
        // polling and only non-null to null stops it. Replacing one handler with another just
        // updates threshold and delay, and the next postDelayed uses the new delay.
        boolean cbkGotCleared = (cbk == null && batteryLevelHandler != null);

        synchronized (lock) {
            batteryLevelHandler = cbk;
            alertThreshold = alert;
            pollDelayMs = delayMs;
        }

        // did the user just set a non-null cbk' ? If so start polling...
        if(cbkWasSet) {
            pollingEnabled = true;
            UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, logTag, "Registered CBK with alert [" + alertThreshold + "] and Delay [" + pollDelayMs + "]");
            startPoll();
        }

        // has it just been cleared?
        if(cbkGotCleared) {
            // stop polling
            pollingEnabled = false;
            stopPoll();
        }

        return true;
    }

    /* (non-Javadoc)
     * @see com.elvora.impl.RcuSessionManager.SessionOwner#getPriority()
     */
    @Override
    public int getPriority() {
        return RcuSessionManager.LEVEL_BATTERY;
    }

    /* (non-Javadoc)
     * @see com.elvora.impl.RcuSessionManager.SessionOwner#wantsSession()
     */
    @Override
    public boolean wantsSession() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.elvora.impl.RcuSessionManager.SessionOwner#onKicked()
     */
    @Override
    public void onKicked() {
        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, logTag, "onKicked()");
        // The poll task reads the level only while rcuReady is true, so clearing it here makes the
        // next run start a fresh session.
        rcuReady = false;
    }

}
