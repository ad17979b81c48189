/*
 * Runs a firmware update of a remote (RCU) through LibUapi calls, driven by one state value
 * (otaState) and a Handler that serialises the steps. An updateFirmware call checks the request,
 * takes a session from RcuSessionManager unless background mode is asked for, writes the image to
 * a private file and posts startOta. startOta either first asks the RCU to set its background
 * mode, whose answer comes back through paramListener, or sends the new-image announcement (NIA)
 * directly; status packets arriving through packetListener then move the state through started,
 * progress and complete. Two self-cancelling timers guard the waits for the mode answer and the
 * first transfer status. Every failure, cancel, kick and disconnect goes through stopOta and
 * finishOta, which release the session, reset to idle, delete the file and post onOtaFinished to
 * the saved callback at most once.
 */
package com.elvora.impl;

import android.content.Context;
import android.os.Handler;

import com.elvora.libuapi.FeatureIdType;
import com.elvora.libuapi.LibUapi;
import com.elvora.libuapi.OtaParam;
import com.elvora.libuapi.UapiFeatureDataType;
import com.elvora.libuapi.UapiOtaActivateActionType;
import com.elvora.libuapi.UapiOtaDownloadStatusType;
import com.elvora.libuapi.UapiOtaStatusType;
import com.elvora.uas.IOtaCallback;
import com.elvora.uas.IOtaController;
import com.elvora.uas.IUasLogControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Registers as a session owner at OTA priority; onKicked is the path by which losing that session
 * ends a running update.
 */
public class OtaController implements IOtaController, RcuSessionManager.SessionOwner {

    /**
     * The image is written to "otafw.bin" in the app's private files directory, so every update
     * reuses and overwrites the same file; the idle-state check in updateFirmware keeps two
     * updates from sharing it.
     */
    private static final String FW_FILE_NAME = "otafw";
    private static final int SESSION_TIMEOUT_SEC = 60;
    private static final int MODE_TIMEOUT_SEC = 10;

    /**
     * Not final because the constructor appends the RCU address, so each controller's log lines
     * identify their remote.
     */
    private String TAG = "Ota";
    private static final int RETRY_LIMIT = 20;
    /**
     * Passed unchanged to whichever LibUapi send call sendNia picks.
     */
    private boolean forceUpdate = false;
    /**
     * In background mode no session is held, so the repeated "backgroundMode || hasSession" checks
     * treat either flag as leave to continue.
     */
    private boolean backgroundMode = false;
    /**
     * Fixed at construction; when true, every update goes through setRcuOtaMode before the NIA,
     * even a foreground one.
     */
    private boolean rcuSupportsBackground = false;
    /**
     * Cleared by finishOta, which is what limits each update to a single onOtaFinished report.
     */
    private IOtaCallback callback = null;
    private File firmwareFile = null;
    /**
     * Non-null selects the XML variants of the send calls in sendNia; cleared with the file in
     * finishOta.
     */
    private byte[] xmlInfo = null;
    private Context context = null;
    private RcuDataChannel rcu = null;
    private RcuSessionManager sessionManager = null;
    private Handler handler = null;

    /**
     * Set only from the startSession result for a foreground update and cleared in stopOta, so it
     * tracks whether this owner must end a session.
     */
    private boolean hasSession = false;

    /**
     * Normal path is IDLE, START, optionally SET_MODE, NIA_SENT, XFER, COMPLETE, then back to IDLE
     * in finishOta; any non-idle value makes updateFirmware refuse a new request.
     */
    private int otaState = 0;
    private static final int STATE_IDLE = 0;
    private static final int STATE_START = 1;
    private static final int STATE_SET_MODE = 2;
    private static final int STATE_NIA_SENT = 3;
    private static final int STATE_XFER = 4;
    private static final int STATE_COMPLETE = 5;

    private boolean isUpgrading = false;

    private OtaController()
    {
        rcu = null;
        context = null;
        sessionManager = null;
        handler = null;
    }

    /**
     * Fields are assigned before the null checks, but the listeners are registered only after all
     * four checks pass, so a rejected argument leaves nothing subscribed.
     */
    public OtaController(RcuDataChannel dc, Context context, RcuSessionManager sessMgr,
                         Handler handler, boolean rcuSupportsBackground)
    {
        rcu = dc;
        this.context = context;
        sessionManager = sessMgr;
        this.handler = handler;
        this.rcuSupportsBackground = rcuSupportsBackground;

        if (dc == null) {
            throw new IllegalArgumentException("rcu = null!");
        }

        if (context == null) {
            throw new IllegalArgumentException("context = null!");
        }

        if (sessMgr == null) {
            throw new IllegalArgumentException("sessMgr = null!");
        }

        if (handler == null) {
            throw new IllegalArgumentException("handler = null!");
        }

        // The three subscriptions feed disconnects, OTA status packets and OTA parameter
        // notifications into the listeners declared at the end of the class.
        dc.registerStateListener(connectionListener);
        rcu.subscribeWrite(FeatureIdType.UAPIFeatureIDOTA, packetListener);
        rcu.subscribeNotify(FeatureIdType.UAPIFeatureIDOTA, paramListener);

        TAG += "[" + dc.getAddress() + "]";
    }

    @Override
    public int getPriority() {
        return RcuSessionManager.LEVEL_OTA;
    }

    /**
     * The overloads that take forceUpdate fill in the missing arguments with no XML info and
     * foreground mode.
     */
    @Override
    public boolean updateFirmware(final IOtaCallback callback, final boolean forceUpdate,
            byte[] firmware) {
        return updateFirmware(callback, forceUpdate, firmware, null, false);
    }

    @Override
    public boolean updateFirmware(final IOtaCallback callback, final boolean forceUpdate,
            byte[] firmware, boolean backgroundMode) {
        return updateFirmware(callback, forceUpdate, firmware, null, backgroundMode);
    }

    @Override
    public boolean updateFirmware(final IOtaCallback callback, final boolean forceUpdate,
            byte[] firmware, byte[] xmlInfo) {
        return updateFirmware(callback, forceUpdate, firmware, xmlInfo, false);
    }

    /**
     * Returns true only once the image is on disk and startOta is posted; the outcome arrives
     * later through the callback. Example: backgroundMode true on an RCU built without background
     * support logs the background warning and returns false with no field changed.
     */
    @Override
    public boolean updateFirmware(final IOtaCallback callback, final boolean forceUpdate,
            byte[] firmware, byte[] xmlInfo, boolean backgroundMode)
    {
        String errorMsg = null;
        // Checked first so a running update's fields are never touched by a second request.
        if (otaState != STATE_IDLE) {
            errorMsg = "Cannot start";
        } else if (firmware == null) {
            errorMsg = "No FW provided";
        } else if (backgroundMode && !rcuSupportsBackground) {
            errorMsg = "Background OTA requested. RCU doesn't support it.";
        } else {
            this.forceUpdate = forceUpdate;
            this.backgroundMode = backgroundMode;
            // Only a foreground update claims a session; a background update runs without one.
            if (!backgroundMode) {
                hasSession = sessionManager.startSession(this);
            }
            // Passes for background mode, or for foreground mode when startSession granted the
            // session; a refused session gives "RCU Busy".
            if (!(this.backgroundMode || hasSession)) {
                errorMsg = "RCU Busy";
            } else {
                this.callback = callback;

                try {
                    firmwareFile = context.getFileStreamPath(FW_FILE_NAME + ".bin");
                    // try-with-resources closes the stream even when the write throws, and the
                    // IOException then lands in the catch below.
                    try (FileOutputStream fos = new FileOutputStream(firmwareFile)) {
                        fos.write(firmware);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Gives the session back so the RCU is not left held by an update that never
                    // started.
                    if (hasSession) {
                        sessionManager.endSession(this);
                        hasSession = false;
                        this.backgroundMode = false;
                    }
                    return false;
                }

                this.xmlInfo = xmlInfo;
                // Set before posting because startOta proceeds only from START; a cancel that runs
                // first resets it and startOta then finds another state.
                otaState = STATE_START;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startOta();
                    }
                });

                return true;
            }
        }

        UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, errorMsg);

        return false;
    }

    /**
     * These overloads always pass forceUpdate as true.
     */
    @Override
    public boolean updateFirmware(IOtaCallback callback, byte[] firmware) {
        return updateFirmware(callback, true, firmware);
    }

    @Override
    public boolean updateFirmware(IOtaCallback callback, byte[] firmware, boolean backgroundMode) {
        return updateFirmware(callback, true, firmware, backgroundMode);
    }

    @Override
    public boolean updateFirmware(IOtaCallback callback, byte[] firmware, byte[] xmlInfo) {
        return updateFirmware(callback, true, firmware, xmlInfo);
    }

    @Override
    public boolean updateFirmware(IOtaCallback callback, byte[] firmware, byte[] xmlInfo,
            boolean backgroundMode) {
        return updateFirmware(callback, true, firmware, xmlInfo, backgroundMode);
    }

    /**
     * The return value only says the stop was posted, not that an update was running; when idle,
     * stopOta just resets and no callback is left to notify.
     */
    @Override
    public boolean cancelFirmwareUpdate() {
        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "cancelFirmwareUpdate()");
        return handler.post(new Runnable() {
            @Override
            public void run() {
                stopOta(IOtaCallback.OTA_CANCELLED);
            }
        });
    }

    /**
     * Sends an activation request with action value 0; the library result is only logged, and a
     * later OTA_UPGRADE_ACTIVATE_REQ_FAILED status is also only logged.
     */
    @Override
    public boolean otaActivationRequest() {
        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "otaActivationRequest(): mOtaState:" + otaState);
        return handler.post(new Runnable() {
            @Override
            public void run() {
                UapiOtaActivateActionType action = new UapiOtaActivateActionType(0);
                int ulError = LibUapi.OtaSendActivationRequest(rcu.getCommandId(), action);
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "OtaSendActivationRequest(): " + ulError);
            }
        });
    }

    @Override
    public void discardFirmwareImage() {
    }

    @Override
    public boolean wantsSession() {
        return false;
    }

    /**
     * Returns true for packets classified as UAS packets and routes three opcodes to the battery,
     * timeout and reject handlers, which act only while an update is active; a null payload
     * returns false. When byte 3 is 1 the payload must be at least six bytes long, or the index
     * reads throw.
     */
    boolean handleRcuMessage(byte[] payload)
    {
        boolean isUasPacket = false;

        if (payload != null) {
            if (1 == payload[3]) {
                // data packets whose checksum byte reads 0xAD get it replaced with 0xB1
                if (66 == payload[4]
                        && (0xAD == (0xFF & payload[payload.length - 2]))) {
                    payload[payload.length - 2] = (byte) 0xB1;
                }

                if (70 == payload[4]) {
                    final byte srcType = payload[2];
                    isUasPacket = true;
                } else if (63 == payload[4]) {
                    final byte opcode = payload[5];
                    // These two opcodes only mark the packet as UAS; the other listed opcodes
                    // return false after their handler runs.
                    if (71 == opcode
                            || 28 == opcode) {
                        final byte srcType = payload[2];
                        isUasPacket = true;
                    } else if (13 == opcode) {
                        onRcuBatteryLow();
                    } else if (110 == opcode) {
                        onRcuTimedOut();
                    } else if (17 == opcode) {
                        onRcuRejectedOta();
                    }
                }
            }
        }

        return isUasPacket;
    }

    @Override
    public void onKicked()
    {
        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "onKicked(): state: " + otaState);

        // The stop is posted, and it is skipped if the transfer already completed. The session
        // flag stays set until then, so stopOta still cancels the transfer in the library; ending
        // a session this owner no longer holds changes nothing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (otaState != STATE_COMPLETE) {
                    stopOta(IOtaCallback.OTA_INTERRUPTED);
                }
            }
        });
    }

    /**
     * Synchronized with stopOta. Example: cancelFirmwareUpdate posted before this task resets the
     * state to IDLE, so this logs the state and calls stopOta(OTA_FAILED), but finishOta finds the
     * callback already cleared and no second report is sent.
     */
    private synchronized void startOta()
    {
        if (STATE_START == otaState) {
            if (backgroundMode || hasSession) {
                if (firmwareFile != null) {
                    // With background support the mode is set first, and sendNia follows only
                    // after the RCU confirms it.
                    if (rcuSupportsBackground) {
                        setRcuOtaMode();
                    } else {
                        sendNia();
                    }
                    return;
                } else {
                    UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "startOta(): mBinFwFile = null!");
                }
            } else {
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "startOta(): Session Lost");
                stopOta(IOtaCallback.OTA_INTERRUPTED);
                return;
            }
        } else {
            UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "startOta(): mOtaState: " + otaState);
        }

        stopOta(IOtaCallback.OTA_FAILED);
    }

    /**
     * Sends the requested background mode to the RCU; success moves to SET_MODE and the reply
     * arrives through paramListener, which calls handleSetModeResponse. A non-zero library result
     * ends the update as OTA_FAILED.
     */
    private void setRcuOtaMode() {
        if (STATE_START == otaState) {
            if (backgroundMode || hasSession) {
                if (!rcuSupportsBackground) {
                    UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "rcuSetOtaMode(): BG not supported");
                }
                final int ulError = LibUapi.OtaSetRemoteBackgroundMode(rcu.getCommandId(),
                        false, backgroundMode);
                if (ulError == 0) {
                    otaState = STATE_SET_MODE;
                    // If no matching parameter notification cancels it within 10000 ms,
                    // ConfigTimeout calls onRcuTimedOut and the update ends as OTA_TIMEDOUT.
                    scheduleConfigTimeout(10000L);
                    return;
                } else {
                    UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "OtaSetRemoteBackgroundMode(): " + ulError);
                }
            } else {
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "startOta(): Session Lost");
                stopOta(IOtaCallback.OTA_INTERRUPTED);
                return;
            }
        } else {
            UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "rcuSetOtaMode(): mOtaState: " + otaState);
        }

        stopOta(IOtaCallback.OTA_FAILED);
    }

    /**
     * The idle guards in these three handlers keep stray RCU messages from reporting anything when
     * no update is running.
     */
    private void onRcuBatteryLow() {
        if (otaState != STATE_IDLE) {
            UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "onRcuBatteryLow(): state: " + otaState);
            stopOta(IOtaCallback.OTA_LOW_BATT);
        }
    }

    private void onRcuRejectedOta() {
        if (otaState != STATE_IDLE) {
            UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "onRcuRejectedOta(): state: " + otaState);
            stopOta(IOtaCallback.OTA_FAILED);
        }
    }

    private void onRcuTimedOut() {
        if (otaState != STATE_IDLE) {
            UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "onRcuTimedOut(): state: " + otaState);
            stopOta(IOtaCallback.OTA_TIMEDOUT);
        }
    }

    /**
     * Building a ConfigTimeout makes it the current one and disarms the previous one, so only the
     * most recently scheduled timer can fire.
     */
    private void scheduleConfigTimeout(long delayMs) {
        handler.postDelayed(new ConfigTimeout(), delayMs);
    }

    /**
     * Cancelling only clears the armed flag; the posted runnable is not removed from the handler,
     * so it still runs later and does nothing.
     */
    private class ConfigTimeout implements Runnable
    {
        private boolean armed = false;

        ConfigTimeout()
        {
            synchronized (configLock) {
                if (configTimeout != null) {
                    configTimeout.cancel();
                }

                configTimeout = this;
                armed = true;
            }
        }

        /**
         * Clears the shared field only while this timer is still current, so disarming an older
         * timer never unregisters a newer one.
         */
        public void cancel()
        {
            armed = false;
            synchronized (configLock) {
                if (this.equals(configTimeout)) {
                    configTimeout = null;
                }
            }
        }

        @Override
        public void run()
        {
            if (armed) {
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "RcuConfigTimeoutCheck!!");
                onRcuTimedOut();
            }
        }
    }

    /**
     * Guards configTimeout, which is replaced by the constructor and cleared by cancel and
     * cancelConfigTimeout.
     */
    private Object configLock = new Object();

    private ConfigTimeout configTimeout = null;

    /**
     * Accepts START on the direct path and SET_MODE after the RCU has confirmed the mode. One of
     * four library calls is chosen by backgroundMode and whether xmlInfo is present; a zero result
     * moves to NIA_SENT, and anything else ends the update as OTA_FAILED.
     */
    private void sendNia() {
        if (STATE_START == otaState || STATE_SET_MODE == otaState) {
            if (backgroundMode || hasSession) {
                final int ulError;
                if (backgroundMode) {
                    if (xmlInfo == null) {
                        ulError = LibUapi.OtaSendImageInBackground(rcu.getCommandId(),
                                firmwareFile.getAbsolutePath(), forceUpdate);

                    } else {
                        ulError = LibUapi.UAPI_UpgradeInBGWithXMLInfo(rcu.getCommandId(),
                                firmwareFile.getAbsolutePath(), xmlInfo, forceUpdate);
                    }
                } else {
                    if (xmlInfo == null) {
                        ulError = LibUapi.SendUpdateImage(rcu.getCommandId(),
                                firmwareFile.getAbsolutePath(), forceUpdate);
                    } else {
                        ulError = LibUapi.UAPI_UpgradeWithXMLInfo(rcu.getCommandId(),
                                firmwareFile.getAbsolutePath(), xmlInfo, forceUpdate);
                    }
                }

                if (ulError == 0) {
                    otaState = STATE_NIA_SENT;
                    UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "sendNia(): OTA_STATE_NIA_SENT");
                    // Arms a 20000 ms wait for the first transfer status; onXferStarted or
                    // onXferProgress cancels it, otherwise RcuTimeout ends the update as
                    // OTA_TIMEDOUT.
                    scheduleRcuTimeout(20000L);
                    return;
                } else {
                    UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "sendNia(): error: " + ulError);
                }
            } else {
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "startOta(): Session Lost");
                stopOta(IOtaCallback.OTA_INTERRUPTED);
                return;
            }
        } else {
            UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "sendNia(): mOtaState: " + otaState);
        }

        stopOta(IOtaCallback.OTA_FAILED);
    }

    private void scheduleRcuTimeout(long delayMs) {
        handler.postDelayed(new RcuTimeout(), delayMs);
    }

    /**
     * Any state outside NIA_SENT, XFER and COMPLETE ends the update as OTA_FAILED instead of
     * success.
     */
    private void onXferCompleted() {
        // COMPLETE comes again when the RCU disconnects before the posted completion has run.
        if (STATE_NIA_SENT == otaState || STATE_XFER == otaState || STATE_COMPLETE == otaState) {
            if (backgroundMode || hasSession) {
                otaState = STATE_COMPLETE;
                UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "onOtaXferCompleted(): state: " + otaState + ", 100%");
                // Progress 100 and stopOta(OTA_SUCCESS) run in the same posted task, so the final
                // progress report always comes before onOtaFinished(OTA_SUCCESS). A task posted
                // twice finishes once.
                handler.post(new Runnable() { @Override public void run() {
                    if (otaState == STATE_COMPLETE) {
                        if (callback != null)
                            callback.onOtaProgress(100);
                        stopOta(IOtaCallback.OTA_SUCCESS);
                    }
                }});
                return;
            } else {
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "onOtaXferCompleted(): Session Lost");
                stopOta(IOtaCallback.OTA_INTERRUPTED);
                return;
            }
        } else {
            UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "onOtaXferCompleted(): mOtaState: " + otaState);
        }

        stopOta(IOtaCallback.OTA_FAILED);
    }

    /**
     * Synchronized so it cannot interleave with startOta. The library transfer is cancelled only
     * mid-transfer; COMPLETE is left alone since the image is already sent, and a background
     * update also sends the RCU a cancel request. finishOta runs in every case. Example:
     * foreground update in XFER holding a session gives endSession, UpgradeCancel, then
     * onOtaFinished(reason) is posted.
     */
    private synchronized void stopOta(int reason) {
        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "stopOta(): reason: " + reason + ", state: " + otaState);

        if (backgroundMode || hasSession) {
            if (hasSession) {
                sessionManager.endSession(this);
            }

            hasSession = false;

            if (otaState != STATE_IDLE && otaState != STATE_COMPLETE) {
                UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "stopOta(): libuapi - cancel ota ");
                LibUapi.UpgradeCancel(rcu.getCommandId());

                if (backgroundMode) {
                    LibUapi.OtaSendCancelRequest(rcu.getCommandId());
                }

            }
        }
        finishOta(reason);
    }

    /**
     * Only valid from NIA_SENT; a second started status while already in XFER falls through to
     * OTA_FAILED.
     */
    private void onXferStarted() {
        if (STATE_NIA_SENT == otaState) {
            if (backgroundMode || hasSession) {
                UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "onOtaXferStarted(): state: " + otaState + " 0%");
                otaState = STATE_XFER;
                cancelRcuTimeout();
                // Reported through a posted task so it keeps its order with the other posted
                // progress and finished callbacks.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onOtaProgress(0);
                        }
                    }});
                return;
            } else {
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "onOtaXferStarted(): Session Lost");
                stopOta(IOtaCallback.OTA_INTERRUPTED);
                return;
            }
        } else {
            UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "onOtaXferStarted(): mOtaState: " + otaState);
        }

        stopOta(IOtaCallback.OTA_FAILED);
    }

    /**
     * Also accepts NIA_SENT, so a progress status arriving without a started status still moves to
     * XFER and stops the first-status timer.
     */
    private void onXferProgress(final int progress) {
        if (STATE_NIA_SENT == otaState || STATE_XFER == otaState) {
            if (backgroundMode || hasSession) {
                UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "onOtaXferProgress(): state: " + otaState + ", Progress: " + progress + "%");
                otaState = STATE_XFER;
                cancelRcuTimeout();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onOtaProgress(progress);
                        }
                    }});
                return;
            } else {
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "onOtaXferProgress(): Session Lost");
                stopOta(IOtaCallback.OTA_INTERRUPTED);
                return;
            }
        } else {
            UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "onOtaXferProgress(): mOtaState: " + otaState);
        }

        stopOta(IOtaCallback.OTA_FAILED);
    }

    /**
     * Parses a status packet and dispatches on the status value; any exception from parsing or a
     * handler is printed and swallowed, leaving the state as it was.
     */
    private void handleFeatureData(byte[] data) {
        try {
            UapiFeatureDataType featureData = new UapiFeatureDataType(data);
            // only supported now is OTA status

            final UapiOtaStatusType otaFeature =
                    new UapiOtaStatusType(featureData.mFeatureData, 0);
            int otaStatus = otaFeature.status.get();

            UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "DTA Feature cbk: " + otaStatus);

            switch (otaStatus) {
                case UapiOtaDownloadStatusType.OTA_UPGRADE_STARTED:
                    onXferStarted();
                    break;
                case UapiOtaDownloadStatusType.OTA_UPGRADE_IN_PROGRESS:
                    // Example: 512 of 2048 bytes gives 25.0, so 25; 2047 of 2048 gives 99.95,
                    // rounded up to 100 and then held at 99, so only the completion status reports
                    // 100.
                    final int progress = (int) Math.ceil((100.0 * otaFeature.current_byte)
                            / otaFeature.total_bytes);

                    if (progress < 99) {
                        onXferProgress(progress);
                    } else {
                        onXferProgress(99);
                    }
                    break;
                case UapiOtaDownloadStatusType.OTA_UPGRADE_COMPLETE:
                    onXferCompleted();
                    break;
                case UapiOtaDownloadStatusType.OTA_UPGRADE_CANCELLED:
                    stopOta(IOtaCallback.OTA_CANCELLED);
                    break;
                case UapiOtaDownloadStatusType.OTA_UPGRADE_CANCEL_REQ_SUCCESS:
                    UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "OTA_UPGRADE_CANCEL_REQ_SUCCESS ");
                    stopOta(IOtaCallback.OTA_CANCELLED);
                    break;
                case UapiOtaDownloadStatusType.OTA_UPGRADE_CANCEL_REQ_FAILED:
                    UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "OTA_UPGRADE_CANCEL_REQ_FAILED ");
                    stopOta(IOtaCallback.OTA_FAILED);
                    break;
                // Activation failure is only logged; the update state does not change.
                case UapiOtaDownloadStatusType.OTA_UPGRADE_ACTIVATE_REQ_FAILED:
                    UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "OTA_UPGRADE_ACTIVATE_REQ_FAILED ");
                    break;
                default:
                    // any other status aborts the update as rejected
                    stopOta(IOtaCallback.OTA_FAILED);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same armed-flag pattern as ConfigTimeout, under its own lock, for the wait after the NIA.
     */
    private class RcuTimeout implements Runnable
    {
        private boolean armed = false;

        RcuTimeout()
        {
            synchronized (timeoutLock) {
                if (rcuTimeout != null) {
                    rcuTimeout.cancel();
                }

                rcuTimeout = this;
                armed = true;
            }
        }

        public void cancel()
        {
            armed = false;
            synchronized (timeoutLock) {
                if (this.equals(rcuTimeout)) {
                    rcuTimeout = null;
                }
            }
        }

        @Override
        public void run()
        {
            if (armed) {
                onRcuTimedOut();
            }
        }
    }

    /**
     * Guards rcuTimeout, which is replaced by the constructor and cleared by cancel and
     * cancelRcuTimeout.
     */
    private Object timeoutLock = new Object();

    private RcuTimeout rcuTimeout = null;

    /**
     * Timers are disarmed first so neither can report a timeout after the reset. A failed delete
     * is ignored, and returning to IDLE is what lets updateFirmware accept the next request.
     */
    private void finishOta(final int result)
    {
        cancelConfigTimeout();
        cancelRcuTimeout();

        try {
            if (firmwareFile != null) {
                firmwareFile.delete();
            }
        } catch (Exception e) {
            // ignored
        }
        firmwareFile = null;
        xmlInfo = null;
        otaState = STATE_IDLE;

        // Taking the callback and nulling it means a second stop, such as a cancel followed by a
        // disconnect, finds nothing to notify; the report itself is posted to the handler.
        final IOtaCallback finishedCallback = callback;
        callback = null;

        if (finishedCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finishedCallback.onOtaFinished(result);
                }
            });
        }
    }

    /**
     * Clears the field even if cancel did not, so no timer stays registered after this call.
     */
    private void cancelConfigTimeout() {
        synchronized (configLock) {
            if (configTimeout != null) {
                configTimeout.cancel();
            }
            configTimeout = null;
        }
    }

    /**
     * Same as cancelConfigTimeout, for the wait after the NIA.
     */
    private void cancelRcuTimeout()
    {
        synchronized (timeoutLock) {
            if (rcuTimeout != null) {
                rcuTimeout.cancel();
            }
            rcuTimeout = null;
        }
    }

    private void handleSetModeResponse(final boolean backgroundSet) {
        // sends the NIA once the RCU reports the requested background mode
        if (STATE_SET_MODE == otaState) {
            if (backgroundMode || hasSession) {
                // Cancelled before the comparison, so a mismatched mode ends as OTA_FAILED, not as
                // a timeout.
                cancelConfigTimeout();
                if (backgroundSet == backgroundMode) {
                    UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "RCU OTA bg mode successfully set. BG: "
                            + backgroundSet);
                    // sendNia is posted so it runs on the handler like the other steps, rather
                    // than on the notify listener's call.
                    handler.post(new Runnable() { @Override public void run() {
                        sendNia(); }
                    });
                    return;
                } else {
                    UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "Requested bg mode [" + backgroundMode + "] " +
                            "But RCU set bg mode [" + backgroundSet  + "]");
                }
            } else {
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "startOta(): Session Lost");
                stopOta(IOtaCallback.OTA_INTERRUPTED);
                return;
            }
        } else {
            UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "handleRcuSetOtaModeResponse(): mOtaState: " + otaState);
        }

        stopOta(IOtaCallback.OTA_FAILED);
    }

    /**
     * Only result code 1 hands the payload to handleFeatureData; other codes are dropped without
     * effect.
     */
    private RcuDataChannel.WriteListener packetListener = new RcuDataChannel.WriteListener() {
        @Override
        public void onWriteResult(int resultCode, byte[] payload) {
            if (resultCode == 1) {
                handleFeatureData(payload);
            }
        }
    };

    private RcuDataChannel.StateListener connectionListener = new RcuDataChannel.StateListener() {
        @Override
        public void onConnected() {
            UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "onConnected()");
        }

        // A disconnect in COMPLETE re-runs onXferCompleted, whose posted task still finishes the
        // update as success; in any other state the update ends as OTA_INTERRUPTED, and when idle
        // that only resets.
        @Override
        public void onDisconnected() {
            UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "onDisconnected()");
            if (STATE_COMPLETE == otaState) {
                if (backgroundMode || hasSession) {
                    onXferCompleted();
                }
            } else {
                stopOta(IOtaCallback.OTA_INTERRUPTED);
            }
        }
    };

    /**
     * Reads the background-mode parameter from the library when its ID appears in a notification
     * and passes the reported mode to handleSetModeResponse; other IDs, other result codes and
     * missing data are ignored, leaving the config timeout to end a stalled wait.
     */
    private RcuDataChannel.NotifyListener paramListener = new RcuDataChannel.NotifyListener()
    {
        private static final int PARAM_ID_BKGD_MODE = 4;

        @Override
        public void onNotify(int resultCode, byte[] paramIds) {
            final byte rcuId = rcu.getCommandId();

            if (resultCode == 1) {
                for (byte paramId : paramIds) {
                    if (PARAM_ID_BKGD_MODE == paramId) {
                        OtaParam.BackgroundMode backgroundModeData =
                                (OtaParam.BackgroundMode) LibUapi.UAPI_GetRxedConfigData(rcuId,
                                        FeatureIdType.UAPIFeatureIDOTA,
                                        (byte) PARAM_ID_BKGD_MODE);
                        if (backgroundModeData != null) {
                            final boolean backgroundSet =
                                    backgroundModeData.getBackgroundMode();

                            UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "UAPI_OTA_PARAM_ID_BKGD_MODE received: " + backgroundSet);

                            handleSetModeResponse(backgroundSet);
                        }
                    }
                }
            }
        }
    };
}
