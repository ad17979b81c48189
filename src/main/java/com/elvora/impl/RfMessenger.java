package com.elvora.impl;

import android.os.Handler;

import com.elvora.libuapi.QuicksetParam;
import com.elvora.uas.ISetupMsgHandler;
import com.elvora.uas.IUasLogControl;

/**
 * Sends RF commands to the RCU and forwards its replies.
 *
 *
 */
public class RfMessenger implements RcuSessionManager.SessionOwner {
	/**
	 * Commands reach the RCU only while the session manager has granted this owner a session, and
	 * only through the Quickset messenger.
	 */
	private static final String TAG = "RfMessenger";
	private RcuDataChannel rcu = null;
	private Handler handler = null;
    private RcuSessionManager sessionManager = null;
    private QuicksetMessenger qsMessenger = null;
    private boolean initialized = true;
    private boolean rcuSessionActive = false;	    // True if this object can send commands to the RCU
    private RfReplyHandler setupMsgHandler = new RfReplyHandler();
    private RfPalImpl.RfRcu rfListener = null;
    private boolean sessionStarted = false;         // Application started a Session. Monitor RCU availability independent

    private RfMessenger(){}

    /**
     * The fields are assigned before the checks, but any null argument still aborts construction
     * with IllegalArgumentException.
     */
    public RfMessenger(RcuImpl rcu, Handler handler, RcuSessionManager rcuSessionMgr, QuicksetMessenger qsMessenger) {
        this.rcu = rcu;
        this.handler = handler;
        this.sessionManager = rcuSessionMgr;
        this.qsMessenger = qsMessenger;

        if (rcu==null)
            throw new IllegalArgumentException("rcu = null");
        if (handler==null)
            throw new IllegalArgumentException("handler = null");
        if (rcuSessionMgr==null)
            throw new IllegalArgumentException("rcuSessionMgr = null");
        if (qsMessenger==null)
            throw new IllegalArgumentException("qsMessenger = null");
    }

    /**
     * <p>Gets the session priority of the owner.</p>
     * @return The priority.
     */
    @Override
    public int getPriority() {
        // This fixed priority is reported to the session manager for every session request this
        // owner makes.
        return RcuSessionManager.LEVEL_RF_SETUP;
    }

    /**
     * <p>Gets whether or not the owner would like to start a session.</p>
     * @return True if the owner would like a session; false otherwise.
     */
    @Override
    public boolean wantsSession() {
        // This stays true after onKicked, which leaves sessionStarted set, so the owner keeps
        // asking for the session back until stopSession.
        boolean ret = false;

        if (sessionStarted) {
            ret = true;
        }

        return ret;
    }

    /** Process command either at Transport level (session mgt..) or transmit to RCU
     * @param pkt The packet to process
     * @return true if transmitted/ACK/handled
     */
    boolean handleCommand(UapiPacket pkt) {
        // Returns true once a known command has been passed to the Quickset messenger, even if
        // that call failed. Its result is only logged.
        boolean ret = false;
        String warnStr = "Unhandled RF command";

        // This only warns. The packet is still processed if an RCU session is active.
        if (!sessionStarted) {
            UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "RF session not started!");
        }

        // If the session was never granted or has been kicked, nothing is sent and false is
        // returned.
        if (rcuSessionActive == false) {
            warnStr = "No RCU session. RCU Disconnected, or higher priority task ongoing";

        } else if (pkt.getType() == RF_TYPE_ID) {
            int cmd = pkt.getTarget();

            if (cmd == RF_CMD_SET_CONFIG) {
                boolean result = qsMessenger.setConfig(pkt.getPayload());
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "RFPAL_CMD_SET_CONFIG: "+result);

                pkt.getPayload();
                ret = true;

            } else if (cmd == RF_CMD_WRITE_RECORD) {
                boolean result = qsMessenger.writeRecord(pkt.getPayload());
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "RFPAL_CMD_WRITE_RECORD: "+result);

                pkt.getPayload();
                ret = true;

            } else if (cmd == RF_CMD_START_SESSION) {
                boolean result = qsMessenger.sendStartSession();
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "RFPAL_CMD_START_SESSION: "+result);

                ret = true;

            } else if (cmd == RF_CMD_END_SESSION) {
                boolean result = qsMessenger.sendEndSession();
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "RFPAL_CMD_END_SESSION: "+result);

                ret = true;

            } else if (cmd == RF_CMD_START_DISCOVERY) {
                boolean result = qsMessenger.startDiscovery(pkt.getPayload());
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "RFPAL_CMD_START_DISCOVERY: "+result);

                pkt.getPayload();
                ret = true;

            } else if (cmd == RF_CMD_STOP_DISCOVERY) {
                boolean result = qsMessenger.stopDiscovery();
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "RFPAL_CMD_STOP_DISCOVERY: "+result);

                ret = true;

            } else {
                warnStr = "Unhandled RF command: "+pkt.getTarget();
            }
        } else {
            warnStr = "Unhandled RF command feature-id: "+pkt.getType();
        }

        if (ret==false)
            UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, warnStr);

        return ret;
    }

    /**
     * <p>Start a session with an RCU.</p>
     * @param rfListener receives the RCU replies
     * @return true if the session was started or queued
     */
    boolean startSession(RfPalImpl.RfRcu rfListener) {
        boolean ret = false;
        // The session manager must grant the session before the listener is stored and the reply
        // handler is installed.
        ret = sessionManager.startSession(this);

        if (ret) {
            rcuSessionActive = true;
            this.rfListener = rfListener;
            // If the reply handler cannot be installed, the owner asks to be queued instead. The
            // return value then reports whether queuing was accepted.
            sessionStarted = qsMessenger.setSetupHandler(setupMsgHandler);

            if (!sessionStarted) {
                // Set queued
                sessionStarted = sessionManager.setQueued(RfMessenger.this, true);
            }
            return sessionStarted;
        }

        return false;
    }

    /**
     * <p>Call to end the session.</p>
     * @return success
     */
    boolean stopSession() {
        boolean ret = false;
        // Cleared first so that wantsSession turns false and a requeue already posted by onKicked
        // does nothing when it runs.
        sessionStarted = false;

        // After a kick nothing is cleared here and false is returned.
        if (rcuSessionActive) {
            boolean clearOk = qsMessenger.clearSetupHandler(setupMsgHandler);
            sessionManager.setQueued(RfMessenger.this, false);

            // The non-short-circuit & makes endSession run even when clearing the handler failed.
            // The result is true only if both succeed.
            ret = sessionManager.endSession(this) & clearOk;
        }

        return ret;
    }

    /**
     * <p>Gets called when the session is kicked.</p>
     */
    @Override
    public void onKicked() {
        // From here on handleCommand rejects every packet until startSession succeeds again.
        rcuSessionActive = false;

        if (sessionStarted) {
            // The requeue runs later on the handler thread. sessionStarted is checked again
            // inside, so a stopSession in between cancels it.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (sessionStarted) {
                        sessionManager.setQueued(RfMessenger.this, true);
                    }
                }
            });
        }
    }

    /** Callback handler for RCU-Replies
     *
     */
    class RfReplyHandler implements ISetupMsgHandler {

        @Override
		public void onKicked() {}
		
        @Override
        public void onQsConfigParamMsg(QuicksetParam param) {}

        @Override
        public void onErrorMsg(int code, byte[] data) {
            // The payload is the low byte of code followed by data. For example, code 261 with
            // data {1, 2} gives {5, 1, 2}, and null data gives a one-byte payload.
            if (rfListener != null) {
                int errlen = 0;

                if (data != null) {
                    errlen = data.length;
                }

                byte[] payload = new byte[1+errlen];
                payload[0] = (byte)(code&0xFF);

                if (errlen>=1) {
                    System.arraycopy(data, 0, payload, 1, data.length);
                }

                rfListener.sendCommand(RfMessenger.RF_CMD_ERROR_REPORT, payload);
            }
        }

        @Override
        public void onQsReply(byte[] data) {
            byte[] payload = null;

            if (rfListener != null) {
                // The first byte is the reply type and is stripped. For example, {72, a, b} is
                // forwarded as RF_CMD_DEVICE_DISCOVERED with {a, b}. A one-byte reply forwards a
                // null payload.
                if (data.length > 1) {
                    payload = new byte[data.length-1];
                    System.arraycopy(data, 1, payload, 0, data.length-1);
                }

                switch (data[0]) {
                    case RfMessenger.RS_SET_CONFIG_ACK :
                        rfListener.sendCommand(RfMessenger.RF_CMD_SET_CONFIG_RESPONSE, payload);
                        break;
                    case RfMessenger.RS_WRITE_RECORD_ACK :
                        rfListener.sendCommand(RfMessenger.RF_CMD_WRITE_RECORD_RESPONSE, payload);
                        break;
                    case RfMessenger.RS_DISCOVERED :
                        rfListener.sendCommand(RfMessenger.RF_CMD_DEVICE_DISCOVERED, payload);
                        break;
                    case RfMessenger.RS_DISCOVERY_DONE :
                        rfListener.sendCommand(RfMessenger.RF_CMD_DISCOVERY_TERMINATED, payload);
                        break;

                    // Reply types not listed above are dropped without a log entry.
                    default :
                        break;
                }
            } else {
                UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "Ignored message ["+data[0]+"]. rfRcu = null");
            }

        }
    }

    // Feature id of RF packets
    private static final int RF_TYPE_ID = 0;

    // RF-HAL Commands
    private static final int RF_CMD_SET_CONFIG = 6;
    /**
     * Command codes and the reply codes below share one numbering space sent to the listener, so
     * every value must stay distinct.
     */
    private static final int RF_CMD_WRITE_RECORD = 9;
    private static final int RF_CMD_START_SESSION = 0;
    private static final int RF_CMD_END_SESSION = 1;
    private static final int RF_CMD_START_DISCOVERY = 2;
    private static final int RF_CMD_STOP_DISCOVERY = 3;

    private static final int RF_CMD_ERROR_REPORT = 8;

    // RF-HAL replies forwarded to the listener
    private static final int RF_CMD_SET_CONFIG_RESPONSE = 4;
    private static final int RF_CMD_WRITE_RECORD_RESPONSE = 5;
    private static final int RF_CMD_DEVICE_DISCOVERED = 7;
    private static final int RF_CMD_DISCOVERY_TERMINATED = 10;

    // RuntimeSetup reply types
    private static final int RS_SET_CONFIG_ACK = 69;                        // Runtime Setup Ack to setting Runtime Config Data
    private static final int RS_WRITE_RECORD_ACK = 70;                      // Runtime Setup Ack to Write Quickset Record
    private static final int RS_DISCOVERED = 72;                            // Runtime Setup Device Discovered
    private static final int RS_DISCOVERY_DONE = 73;                        // Runtime Setup Device Discovery done
}
