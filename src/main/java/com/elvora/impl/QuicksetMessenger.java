/*
 * Connects a QuickSet setup client to the RCU data channel in both directions. Outgoing requests
 * are checked against an active session and posted to the client Handler, where the LibUapi
 * command runs with the channel's command id. Replies, errors and parameter notifications for the
 * QuickSet feature id are posted back to the registered ISetupMsgHandler. A session counts as
 * active when this object started one through RcuSessionManager, or when the manager's current
 * priority equals 8. Without an active session every request returns false, and while setupHandler
 * is null incoming messages are dropped. Disconnection, kicking and endRcuSessionForSetup clear
 * both the handler and the active flag.
 */
package com.elvora.impl;

import android.os.Handler;

import com.elvora.libuapi.FeatureIdType;
import com.elvora.libuapi.LibUapi;
import com.elvora.libuapi.QuicksetParam;
import com.elvora.libuapi.UapiParam;
import com.elvora.uas.IQSMessenger;
import com.elvora.uas.ISetupMsgHandler;
import com.elvora.uas.IUasLogControl;

/** QuicksetMessenger handle the QuickSet messages to and from the RCU. */
public class QuicksetMessenger implements IQSMessenger, RcuSessionManager.SessionOwner {
    private static final String TAG = "QS";

    private RcuDataChannel rcu = null;
    private Handler handler = null;
    private RcuSessionManager rcuSessionMgr = null;
    /**
     * Set only when startRcuSessionForSetup wins a session from the manager, and cleared by
     * resetSetup and onKicked; it is one of the two conditions that make isSessionActive true.
     */
    private boolean setupActive = false;
    /**
     * Receiver of every inbound QuickSet event; while it is null, replies, errors and params are
     * dropped before anything is posted.
     */
    private ISetupMsgHandler setupHandler = null;

    /**
     * Private, so an instance can only be built with all three collaborators.
     */
    private QuicksetMessenger() {
    }

    /**
     * Java runs field initialisers before this body, so the four listener fields are already
     * non-null when they are registered. The null checks come after the assignments but before any
     * subscription, so a rejected argument leaves nothing registered on the channel.
     */
    public QuicksetMessenger(RcuDataChannel rcuChannel,
                             Handler clientHandler, RcuSessionManager rcuSessionMgr) {
        this.rcu = rcuChannel;
        this.handler = clientHandler;
        this.rcuSessionMgr = rcuSessionMgr;

        if (rcuChannel == null)
            throw new IllegalArgumentException("rcu = null");
        if (clientHandler == null)
            throw new IllegalArgumentException("handler = null");
        if (rcuSessionMgr == null)
            throw new IllegalArgumentException("rcuSessionMgr = null");

        // register an internal state listener
        rcuChannel.registerStateListener(sessionListener);

        // subscribe to the response from the RCU (Write Response)
        this.rcu.subscribeWrite(FeatureIdType.UAPIFeatureIDQuickSet, replyListener);

        // subscribe to an QuickSet error from the RCU
        this.rcu.subscribePacket(FeatureIdType.UAPIFeatureIDQuickSet, errorListener);

        // listener for the QS parameters received from the RCU
        this.rcu.subscribeNotify(FeatureIdType.UAPIFeatureIDQuickSet, paramListener);

    }

    /**
     * Drops the client handler and the local session flag; most callers post it to the Handler,
     * but onDisconnected calls it directly.
     */
    private void resetSetup() {
        setupHandler = null;
        setupActive = false;
    }

    /**
     * The outer null check avoids posting when no client is registered. The inner check repeats it
     * because resetSetup may run on the Handler before this Runnable does. Unlike replies and
     * errors, params are not gated on isSessionActive.
     */
    private void dispatchQsParam(final byte paramId, final QuicksetParam param) {
        if (null != setupHandler)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != setupHandler) {
                        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "QS Param " + paramId
                                + " received: ");
                        setupHandler.onQsConfigParamMsg(param);
                    }
                }
            });
    }

    /**
     * Turns a raw RCU write response into a client reply. Byte 2 is the response code, bytes 3 and
     * 4 a little-endian payload length, and the payload starts at byte 5. The result is the mapped
     * reply id followed by the payload, or null when the message is shorter than 5 bytes or its
     * code is not in the table. Example: 9 bytes with code 4 and length bytes 0x10, 0x00 give len
     * 16, clamped to 4, so the result is 5 bytes: 69 followed by rawMsg[5..8].
     */
    private byte[] convertQsReply(byte[] rawMsg) {
        if (rawMsg.length < 5)
            return null;
        byte[] msg = null;
        // Masking with 0xff stops sign extension, so a byte 0x80 contributes 128, not -128.
        int len = (0xff & rawMsg[3]) | ((0xff & rawMsg[4]) << 8); // length
        len = Math.min(len, rawMsg.length - 5); // don't overrun the array
        // map the RCU response code to the QuickSet reply id
        int cmd = -1;
        // Any code not listed here leaves cmd at -1, so the method returns null and the caller
        // logs the raw message instead.
        switch (rawMsg[2]) {
            case 4:
                cmd = 69;
                break;
            case 5:
                cmd = 70;
                break;
            case 7:
                cmd = 72;
                break;
            case 8:
                cmd = 73;
                break;
            case 12:
                cmd = 77;
                break;
            case 14:
                cmd = 79;
                break;
            case 20:
                cmd = 83;
                break;
            case 17:
                cmd = 81;
                break;
            case 18:
                cmd = 98;
                break;
            case 22:
                cmd = 86;
                break;
            case 23:
                cmd = 84;
                break;
            case 24:
                cmd = 88;
                break;
            default:
                // silently ignore other events
        }
        if (cmd >= 0) {
            // A length field of 0 yields a one-byte reply holding only the reply id.
            msg = new byte[len + 1];
            msg[0] = (byte) cmd;
            System.arraycopy(rawMsg, 5, msg, 1, len);
        }
        return msg;
    }

    /**
     * Posts only if a handler is registered now. On the Handler thread it delivers only if the
     * session is still active and a handler is still set, since either may change before the
     * Runnable runs.
     */
    void notifyError(final int errStatus, final byte[] errData) {
        if (null != setupHandler)
            handler.post(new Runnable() {
                public void run() {
                    if (isSessionActive() && null != setupHandler)
                        setupHandler.onErrorMsg(errStatus, errData);
                }
            });
    }

    // called when a QS reply is received from the RCU
    void handleQsReply(final byte[] rawMsg) {
        // Conversion runs inside the Runnable on the Handler thread. Unmapped replies are logged
        // as ignored and never reach the client.
        if (null != setupHandler)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isSessionActive() && null != setupHandler) {
                        byte[] csrMsg = convertQsReply(rawMsg);
                        if (csrMsg != null) {
                            UasLogger.logBytes(IUasLogControl.LOG_RCU_MGR, TAG, "QS Reply", csrMsg);
                            setupHandler.onQsReply(csrMsg);
                        } else {
                            UasLogger.logBytes(IUasLogControl.LOG_RCU_MGR, TAG, "Ignored QS feature CBK",
                                    rawMsg);
                        }
                    }
                }
            });
    }

    /**
     * Reset the setup state if the given handler is the current setup handler.
     *
     * @param handler - the handler for the setup events.
     * @return true if the reset was posted, otherwise, false
     */
    boolean clearSetupHandler(final ISetupMsgHandler handler) {
        // Handlers are compared by reference, so only the currently registered handler can clear
        // the setup. The reset is posted, so setupHandler is still set when this returns true.
        if (isSessionActive() && setupHandler == handler) {
            return this.handler.post(new Runnable() {
                public void run() {
                    resetSetup();
                }
            });
        }
        return false;
    }

    // Returns true if session is active
    boolean isSessionActive() {
        // True either when this object holds its own session or when the manager reports current
        // priority 8, whatever setupActive holds; setSetupHandler can therefore succeed without
        // startRcuSessionForSetup.
        return setupActive || 8 == rcuSessionMgr
                .getCurrentPriority();
    }

    /**
     * Set the setup handler event interface. This function is called by the client in order to set
     * the client handler interface that will be called when setup events have to be propagated to
     * the user application.
     *
     * @param handler - the handler for the setup events.
     * @return true if the handler was set, false if no session is active
     */
    boolean setSetupHandler(ISetupMsgHandler handler) {
        // Unlike startRcuSessionForSetup, this does not set setupActive, so later requests keep
        // working only while isSessionActive holds through the manager's priority or an earlier
        // start.
        if (isSessionActive()) {
            this.setupHandler = handler;
            this.handler.post(new Runnable() {
                public void run() {
                    onSetupStarted();
                }
            });
            return true;
        }
        return false;
    }

    // ------------------- implementation of the IQSMessenger interface
    // --------------------------------

    @Override
    public boolean activateKeyMap(final int mapId) {
        // As in most request methods below, && short-circuits: with no active session nothing is
        // posted and false is returned. True means only that the Runnable was queued, not that the
        // RCU accepted the command.
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                // allocate a buffer for the payload, it's basically [0x73 0x09 mapId<15..0>]
                final byte[] buffer = new byte[4];
                buffer[0] = (byte) 0x73;
                buffer[1] = (byte) 0x09;
                // The map id is packed little-endian into bytes 2 and 3, so only its low 16 bits
                // are sent; for example, mapId 0x0102 gives [0x73, 0x09, 0x02, 0x01].
                buffer[2] = (byte) (mapId & 0xff);
                buffer[3] = (byte) ((mapId >> 8) & 0xff);
                LibUapi.UAPI_SendRawData(rcu.getCommandId(), (byte) 0,
                        (byte) 19, (byte) 2, buffer.length,
                        buffer);
            }
        });
    }


    @Override
    public boolean deleteAllRecords() {
        // Sends a two-byte zero id through deleteRecord, so it shares that method's session check
        // and return value.
        final byte[] data = new byte[2];
        data[0] = 0;
        data[1] = 0;
        return deleteRecord(data);
    }

    @Override
    public boolean deleteRecord(final byte[] arg) {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetDeleteRecord(rcu.getCommandId(), arg);
            }
        });
    }

    @Override
    public boolean deleteRecordFromNVM(final int configId) {
        // configId is split low byte first, and only bits 0-15 survive the casts; for example,
        // 0x1234 is sent as 0x34, 0x12.
        final byte[] byArgs = {
                (byte) (configId & 0xFF), // LSB
                (byte) ((configId >> 8) & 0xFF) // MSB
        };
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetDeleteRecord(rcu.getCommandId(), byArgs);

            }
        });
    }

    @Override
    public boolean deleteRecordFromRAM(final int configId) {
        // The only difference from deleteRecordFromNVM is bit 15 of the id; for example, configId
        // 0x0012 becomes 0x8012 and is sent as 0x12, 0x80.
        int ramId = configId | 0x8000;
        final byte[] data = {
                (byte) (ramId & 0xFF), // LSB
                (byte) ((ramId >> 8) & 0xFF) // MSB
        };

        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetDeleteRecord(rcu.getCommandId(), data);

            }
        });
    }

    @Override
    public boolean endRcuSessionForSetup(ISetupMsgHandler handler) {
        // & binds tighter than &&, so endSession and the post run only after the first two checks
        // pass. Being non-short-circuit, the reset is posted even when endSession returns false.
        // The result is true only if both succeed.
        return isSessionActive() && setupHandler == handler
               && rcuSessionMgr.endSession(this) & this.handler.post(new Runnable() {
                    public void run() {
                        resetSetup();
                    }
                });
    }

    /**
     * Reported to RcuSessionManager through the SessionOwner interface as this owner's level.
     */
    @Override
    public int getPriority() {
        return RcuSessionManager.LEVEL_SETUP;
    }

    @Override
    public boolean wantsSession() {
        return false;
    }

    @Override
    public boolean getRemoteParam() {
        return false;
    }

    @Override
    public boolean getRemoteQsConfigData(final byte paramId) {

        // Readability is checked first against the UapiParam table for feature 19, so an
        // unreadable id returns false without consulting the session.
        final boolean isReadable = UapiParam.isReadable(19, paramId);

        return isReadable && isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_GetRemoteConfigData(rcu.getCommandId(),
                        FeatureIdType.UAPIFeatureIDQuickSet, paramId);
            }
        });
    }

    @Override
    public boolean getRemoteStatus() {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Request the list of all the records.
     *
     * @return true if the command request was issued.
     */
    @Override
    public boolean listAllRecords() {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetListAllRecords(rcu.getCommandId());
            }
        });
    }

    /**
     * setupActive is cleared at once, so requests fail immediately, while the client's onKicked
     * and resetSetup run later on the Handler. With no handler registered, only the flag changes.
     */
    @Override
    public void onKicked() {
        setupActive = false;
        if (null != setupHandler)
            handler.post(new Runnable() {
                public void run() {
                    setupHandler.onKicked();
                    resetSetup();
                }
            });
    }

    @Override
    public boolean readRecord(final byte[] arg) {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetReadRecord(rcu.getCommandId(), arg);
            }
        });
    }

    @Override
    public boolean readRecordFromNVM(final int configId) {
        // Same low-byte-first packing of a 16-bit id as deleteRecordFromNVM.
        final byte[] byArgs = {
                (byte) (configId & 0xFF), // LSB
                (byte) ((configId >> 8) & 0xFF) // MSB
        };
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetReadRecord(rcu.getCommandId(), byArgs);
            }
        });
    }

    @Override
    public boolean readRecordFromRAM(final int configId) {
        // Same bit-15 id encoding as deleteRecordFromRAM, here sent as a read request.
        int ramId = configId | 0x8000;
        final byte[] data = {
                (byte) (ramId & 0xFF), // LSB
                (byte) ((ramId >> 8) & 0xFF) // MSB
        };
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetReadRecord(rcu.getCommandId(), data);
            }
        });
    }

    @Override
    public boolean requestConfigStore(final byte[] args) {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetRequestConfigStore(rcu.getCommandId(), args);
            }
        });
    }

    @Override
    public boolean sendEndSession() {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetSendEndSession(rcu.getCommandId());
            }
        });
    }

    @Override
    public boolean sendKeyCommand(final byte[] args) {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetSendKeyCommand(rcu.getCommandId(), args);
            }
        });
    }

    @Override
    public boolean sendLearnIRMsg(final int learnParam) {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QSSendLearnIRMsg(rcu.getCommandId(), learnParam);
            }
        });

    }

    @Override
    public boolean sendStartSession() {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetSendStartSession(rcu.getCommandId());
            }
        });
    }

    @Override
    public boolean setConfig(final byte[] arg) {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetSetConfig(rcu.getCommandId(), arg);

            }
        });
    }

    @Override
    public boolean setConfigRfPalEnc() {
        return false;
    }

    @Override
    public boolean setRemoteQsConfigDataToNVM(final byte paramId, final byte[] data) {
        // A write is sent only if the id is writable, createUapiParam returns a non-null param for
        // the data, and a session is active. The param is built on the calling thread and used on
        // the Handler thread.
        boolean isWritable = UapiParam.isWritable(19, paramId);

        if (isWritable) {
            final UapiParam param = UapiParam.createUapiParam(19,
                    paramId, data);
            return null != param && isSessionActive() && handler.post(new Runnable() {
                public void run() {
                    LibUapi.UAPI_SetRemoteConfigDataToNVM(rcu.getCommandId(), param);
                }
            });
        }
        return false;
    }

    @Override
    public boolean setRemoteQsConfigDataToRAM(final byte paramId, final byte[] data) {
        // Same checks as setRemoteQsConfigDataToNVM; only the LibUapi call differs.
        boolean isWritable = UapiParam.isWritable(19, paramId);

        if (isWritable) {
            final UapiParam param = UapiParam.createUapiParam(19,
                    paramId, data);
            return null != param && isSessionActive() && handler.post(new Runnable() {
                public void run() {
                    LibUapi.UAPI_SetRemoteConfigData(rcu.getCommandId(), param);
                }
            });
        }
        return false;
    }

    /**
     * Activation of QuickSet IR Discovery.
     * @return <code>true</code> if command request was issued.
     */
    @Override
    public boolean startDiscovery(final byte[] arg) {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetStartDiscovery(rcu.getCommandId(), arg);
            }
        });
    }

    // run on the handler once the setup has started; nothing to do yet
    private void onSetupStarted()
    {
    }

    /**
     * Start a setup session through the RCU session manager.
     *
     * @param handler - the handler for the setup events.
     * @return true if the session was started, otherwise, false
     */
    @Override
    public boolean startRcuSessionForSetup(ISetupMsgHandler handler) {
        // The manager decides whether this owner gets the RCU. On success, setupActive and
        // setupHandler are set on the calling thread before onSetupStarted is posted, so requests
        // made right after a true return pass isSessionActive.
        if (rcuSessionMgr
                .startSession(this)) {
            setupActive = true;
            this.setupHandler = handler;
            this.handler.post(new Runnable() {
                public void run() {
                    onSetupStarted();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public boolean stopDiscovery() {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetStopDiscovery(rcu.getCommandId());
            }
        });
    }

    @Override
    public boolean triggerMapRequest(final byte[] arg) {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuicksetTriggerMapRequest(rcu.getCommandId(), arg);
            }
        });
    }

    @Override
    public boolean writeRecord(final byte[] arg) {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QuickSetWriteRecord(rcu.getCommandId(), arg);
            }
        });
    }

    @Override
    public boolean writeRecord2NVM(final int recordID, final byte[] recordData) {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QSwriteRecord2NVM(rcu.getCommandId(), recordID, recordData);
            }
        });
    }

    @Override
    public boolean writeRecord2RAM(final int recordID, final byte[] recordData) {
        return isSessionActive() && handler.post(new Runnable() {
            public void run() {
                LibUapi.UAPI_QSwriteRecord2RAM(rcu.getCommandId(), recordID, recordData);
            }
        });

    }

    /* ----------------- Callback management -------------------------------- */

    // internal listener waiting for RCU connection of disconnection
    private RcuDataChannel.StateListener sessionListener = new RcuDataChannel.StateListener() {
        @Override
        public void onConnected() {
            // open_channel
        }

        // On link loss the session is handed back to the manager and the setup is reset directly,
        // not posted, so the client receives no callback for the disconnect.
        @Override
        public void onDisconnected() {
            // close_channel
            rcuSessionMgr.endSession(
                    QuicksetMessenger.this); // return the rcu
            // session if held
            resetSetup();
        }
    };

    private RcuDataChannel.WriteListener replyListener = new RcuDataChannel.WriteListener() {
        @Override
        public void onWriteResult(int command, byte[] rawMsg) {
            // Write results for other command ids are dropped here.
            if (FeatureIdType.UAPIFeatureIDQuickSet == command) {
                QuicksetMessenger.this.handleQsReply(rawMsg);
            }
            // else ignore silently
        }
    };

    private RcuDataChannel.NotifyListener paramListener = new RcuDataChannel.NotifyListener() {
        @Override
        public void onNotify(int command, byte[] paramIds) {
            byte rcuId = rcu.getCommandId();
            if (FeatureIdType.UAPIFeatureIDQuickSet == command) {
                // Each notified id is fetched from LibUapi and dispatched separately. The command
                // id is read once before the loop, and a null result is logged but still passed to
                // dispatchQsParam.
                for (byte paramId : paramIds) {
                    Object param = LibUapi.UAPI_GetRxedConfigData(rcuId,
                            FeatureIdType.UAPIFeatureIDQuickSet, paramId);
                    if (null == param)
                        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "Error reading QS param ("
                                + paramId + ")");
                    dispatchQsParam(paramId, (QuicksetParam) param);
                }
            }
            // else ignore silently
        }
    };

    private RcuDataChannel.PacketListener errorListener = new RcuDataChannel.PacketListener() {
        @Override
        public void onPacket(int command, int errStatus, byte[] errData) {
            // Only QuickSet packets become client errors; the status and data are forwarded
            // unchanged.
            if (FeatureIdType.UAPIFeatureIDQuickSet == command) {
                QuicksetMessenger.this.notifyError(errStatus, errData);
            }
            // else ignore silently
        }
    };
}
