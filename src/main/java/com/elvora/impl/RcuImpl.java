/*
 * Connects one BLE remote control to the LibUapi protocol stack and to the feature controllers
 * built for it. A static table of 12 slots maps each registered instance to the remote id LibUapi
 * uses. Static feature handlers look the instance up by that id and post incoming data, through
 * the supplied Handler, to listeners subscribed per protocol, feature or data id. Outbound LibUapi
 * frames pass through nifSendHandler, which reframes them and writes them to the BLE link. Data
 * reported by onWriteComplete is reframed by feedUapiDemux and fed back to LibUapi. onConnected
 * must run first: it stores the link and config, builds controllers, claims a slot, sets link
 * attributes and sends the startup sequence, while disconnect tears down services, notifies
 * listeners and frees the slot.
 */
package com.elvora.impl;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.elvora.libuapi.FeatureIdType;
import com.elvora.libuapi.IUapiFeatureDataHandler;
import com.elvora.libuapi.IUapiNifSendDataHandler;
import com.elvora.libuapi.LibUapi;
import com.elvora.libuapi.UAPIConfigRxedParamListType;
import com.elvora.libuapi.UapiErrorType;
import com.elvora.libuapi.UapiNifAttrType;
import com.elvora.libuapi.UapiParam;
import com.elvora.uas.IBatteryInfo;
import com.elvora.uas.ICfgBatteryProtocol;
import com.elvora.uas.ICfgFinderProtocol;
import com.elvora.uas.ICfgRcuCharacteristic;
import com.elvora.uas.ICfgRcuFeatures;
import com.elvora.uas.ICfgRcuService;
import com.elvora.uas.ICfgSupportedRcuType;
import com.elvora.uas.ICfgVoiceProtocol;
import com.elvora.uas.IFinderController;
import com.elvora.uas.IOtaController;
import com.elvora.uas.IQSMessenger;
import com.elvora.uas.IRapiMessenger;
import com.elvora.uas.IRcu;
import com.elvora.uas.IRcuAttributes;
import com.elvora.uas.IRcuBleService;
import com.elvora.uas.IUasLogControl;
import com.elvora.uas.IVoiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Concrete RCU implementation backed by BLE GATT transport and LibUapi.
 */
public class RcuImpl implements IRcu, RcuDataChannel {
    private static final String TAG = "Rcu";

    /**
     * Shared by all instances: guards the slot table, the one-time LibUapi initialization, and
     * every slot registration and lookup.
     */
    private static Object registryLock = new Object();
    /**
     * The index is the LibUapi remote id of the instance stored there, so at most 12 remotes can
     * be registered at once. A 13th gets id -1, and the feature handlers cannot reach it.
     */
    private static RcuImpl[] rcuSlots = new RcuImpl[12];
    /**
     * Set once, inside initLibuapi, after all feature handlers are registered. It is checked
     * without the lock first and again under registryLock.
     */
    private static boolean libuapiInitialized = false;

    /**
     * Routes audio-feature payloads from LibUapi to the owning instance. Byte 0 carries the remote
     * id, which getRcuByRid maps back to a slot. Null payloads and unknown ids are dropped.
     */
    private static IUapiFeatureDataHandler audioFeatureHandler = new IUapiFeatureDataHandler() {
        @Override
        public void cbk(byte[] data) {
            if (data == null) {
                return;
            }
            RcuImpl rcu = getRcuByRid(data[0]);
            if (rcu == null) {
                return;
            }
            rcu.dispatchProtocolData(FeatureIdType.UAPIFeatureIDAudio, data);
        }
    };
    /**
     * Routing is the same as in the audio handler, but the data is tagged as OTA for the protocol
     * subscriber.
     */
    private static IUapiFeatureDataHandler otaFeatureHandler = new IUapiFeatureDataHandler() {
        @Override
        public void cbk(byte[] data) {
            if (data == null) {
                return;
            }
            RcuImpl rcu = getRcuByRid(data[0]);
            if (rcu == null) {
                return;
            }
            rcu.dispatchProtocolData(FeatureIdType.UAPIFeatureIDOTA, data);
        }
    };
    /**
     * Routing is the same as in the audio handler, but the data is tagged as RemoteAPI.
     */
    private static IUapiFeatureDataHandler remoteApiFeatureHandler = new IUapiFeatureDataHandler() {
        @Override
        public void cbk(byte[] data) {
            if (data == null) {
                return;
            }
            RcuImpl rcu = getRcuByRid(data[0]);
            if (rcu == null) {
                return;
            }
            rcu.dispatchProtocolData(FeatureIdType.UAPIFeatureIDRemoteAPI, data);
        }
    };
    /**
     * Routes like the other handlers, but also drops data for a remote whose QuickSet messenger is
     * null, which is the case when its config lacks QuickSet support.
     */
    private static IUapiFeatureDataHandler quickSetFeatureHandler = new IUapiFeatureDataHandler() {
        @Override
        public void cbk(byte[] data) {
            if (data == null) {
                return;
            }
            RcuImpl rcu = getRcuByRid(data[0]);
            if (rcu == null || rcu.quickSetMessenger == null) {
                return;
            }
            rcu.dispatchProtocolData(FeatureIdType.UAPIFeatureIDQuickSet, data);
        }
    };
    /**
     * Handles received configuration parameters. The payload is parsed into a remote id, an app id
     * and a list of parameter ids. Subscribers for the app id are notified first; then
     * readConfigParams fetches each value and completes the matching pending GetRcuParam calls.
     */
    private static IUapiFeatureDataHandler configFeatureHandler = new IUapiFeatureDataHandler() {
        @Override
        public void cbk(byte[] data) {
            if (data == null) {
                return;
            }
            UAPIConfigRxedParamListType config = new UAPIConfigRxedParamListType(data);
            RcuImpl rcu = getRcuByRid(config.getRemoteId());
            if (rcu == null) {
                return;
            }
            UasLogger.logBytes(IUasLogControl.LOG_RCU_MGR, TAG, "ConfigParamRx(" + rcu.getAddress() + ")", data);
            rcu.dispatchDataToSubscribers(config.getAppId(), config.getParamList());
            // The subscriber notifications are only posted, but the pending read handlers reached
            // from here run directly on this callback thread.
            rcu.readConfigParams(config.getAppId(), config.getParamList());
        }
    };
    /**
     * Parses a UAPI error report and forwards its feature id, error code and error data to the
     * single PacketListener subscribed for that feature. The error code arrives as the listener's
     * subId argument.
     */
    private static IUapiFeatureDataHandler errorFeatureHandler = new IUapiFeatureDataHandler() {
        @Override
        public void cbk(byte[] data) {
            if (data == null) {
                return;
            }
            UapiErrorType err = new UapiErrorType(data);
            RcuImpl rcu = getRcuByRid(err.getRemoteId());
            if (rcu == null) {
                return;
            }
            UasLogger.logBytes(IUasLogControl.LOG_RCU_MGR, TAG, "ErrorRx(" + rcu.getAddress() + ")", data);
            rcu.dispatchFeatureData(err.getFeatureId(), err.getErrorCode(), err.getErrorData());
        }
    };

    private final String address;
    private Context context = null;
    /**
     * Listener callbacks and BLE writes are posted here, so they run on this handler's thread
     * rather than the caller's.
     */
    private Handler handler = null;
    /**
     * Set true in onConnected before the controllers are built, and false at the start of
     * disconnect. The controller getters and the parameter calls check it.
     */
    private boolean connected = false;

    private List<RcuDataChannel.StateListener> connectionListeners = new ArrayList<StateListener>();
    private Object connectionListenersLock = new Object();

    /**
     * Holds one WriteListener per protocol id. dispatchProtocolData posts feature data to it.
     */
    private List<ProtocolSubscription> protocolSubscriptions = new ArrayList<ProtocolSubscription>();
    private Object protocolSubscriptionsLock = new Object();
    /**
     * Several NotifyListeners may share a data id. Each distinct (dataId, listener) pair is kept
     * only once.
     */
    private List<DataSubscription> dataSubscriptions = new ArrayList<DataSubscription>();
    private Object dataSubscriptionsLock = new Object();
    /**
     * Holds one PacketListener per feature id. It receives the UAPI error reports.
     */
    private List<FeatureSubscription> featureSubscriptions = new ArrayList<FeatureSubscription>();
    private Object featureSubscriptionsLock = new Object();

    /**
     * Each controller below is created on the first connection whose config supports it and is
     * kept across reconnects. It is set to null when a later config does not support it.
     */
    private QuicksetMessenger quickSetMessenger;
    private BleBatteryInfo batteryController;
    private FinderControllerImpl finderController;
    private VoiceController voiceController;
    private IRcuAttributes rcuAttributes;
    /**
     * Set by onConnected and not cleared by disconnect. getAttMtu and configureRemoteAttrs use it
     * without a null check, so they need a prior onConnected with a non-null link.
     */
    private RcuBleConnection bleLink;

    private RfMessenger rfController;

    /**
     * The config matched to this remote. It decides which controllers initializeRcuOnConnection
     * builds and which GATT services initializeAdditionalServices sets up.
     */
    private ICfgSupportedRcuType supportedConfig;

    private IRapiMessenger rapiManager;

    /**
     * The index in rcuSlots; -1 while unregistered.
     */
    private int libuapiRid = -1;
    private OtaController otaController;
    /**
     * LibUapi calls this to send a frame. Bytes 1..2 hold the little-endian payload length. The
     * payload plus the four bytes after it, starting at byte 3, are copied behind a one-byte
     * length prefix. Frames of 2 bytes or fewer are ignored.
     */
    private IUapiNifSendDataHandler nifSendHandler = new IUapiNifSendDataHandler() {
        @Override
        public void sendNifData(byte[] data) {
            if ((data == null) || (data.length <= 2)) {
                return;
            }
            UasLogger.logBytes(IUasLogControl.LOG_UAPI_TXRX, "UAPI_OUT", "sendUapiOut(" + getAddress() + "): ", data);
            // little-endian payload length at bytes 1..2
            int len = (data[1] & 0xff) | ((data[2] & 0xff) << 8);
            // Example: for len 6 the output is 11 bytes, with payload[0] = 10 and payload[1..10] =
            // data[3..12]. So data must hold at least len + 7 bytes, or arraycopy throws. The
            // prefix is one byte, so a len + 4 above 255 wraps.
            final byte[] payload = new byte[len + 5];
            System.arraycopy(data, 3, payload, 1, len + 4);
            payload[0] = (byte) (len + 4);
            // Posting keeps every BLE write of outbound UAPI data on the handler thread, in the
            // order LibUapi produced it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bleLink.writeBytes(payload);
                }
            });
        }
    };

    /**
     * Installed on the link by onConnected. Events that touch controllers are posted to handler,
     * while characteristic notifications run on the calling thread.
     */
    RcuBleConnection.GattCallback linkListener = new RcuBleConnection.GattCallback() {
        @Override
        public void onReady() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The controller is read on the handler thread. It is null when the config has
                    // no BLE finder support, hence the check before stopFinder.
                    if (finderController != null) {
                        finderController.stopFinder();
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(int attMtu) {
            // This is this instance's LibUapi remote id, or (byte) -1 when the instance is not
            // registered.
            byte cmd = getCommandId();
            // attMtu is used as in configureRemoteAttrs: less 3 bytes it becomes the UAPI MTU.
            // There is no floor of 19 here. A value of 3 or less is ignored, and LibUapi is only
            // written when the value differs from the current one.
            int mtu = attMtu - 3;
            int current = LibUapi.getRemoteAttr(cmd, new UapiNifAttrType(UapiNifAttrType.UAPI_NIF_ATTR_MTU, -1));
            if ((mtu != current) && (mtu > 0)) {
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG,
                        "registerRemoteToLibuapi(" + getAddress() + "): rid: " + getCommandId() + ", updating uapi mtu old: " + current + ", new: " + mtu);
                LibUapi.setRemoteAttr(cmd, new UapiNifAttrType(UapiNifAttrType.UAPI_NIF_ATTR_MTU, mtu));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] data) {
            // Notifications are handled on the calling thread. Characteristics not registered by
            // initializeAdditionalServices are ignored.
            RcuBleCharacteristicImpl ch;
            synchronized (services) {
                ch = characteristicsByUuid.get(characteristic.getUuid());
            }
            if (ch != null) {
                ch.onNotification(data);
            }
        }

        // The data is decoded on the handler thread. It is dropped when no VoiceController exists,
        // which happens when the config lacks UAPI voice support.
        @Override
        public void onNotify(final byte[] data) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (voiceController != null) {
                        voiceController.decodeAndDeliver(data);
                    }
                }
            });
        }

        // The data is fed to LibUapi as inbound traffic through feedUapiDemux, on the handler
        // thread, after OtaController has had the chance to consume it.
        @Override
        public void onWriteComplete(final byte[] data) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    feedUapiDemux(data);
                }
            });
        }
    };

    // -------------------------------------------------------------------------
    // Session / lifecycle state
    // -------------------------------------------------------------------------

    private boolean active = false;
    /**
     * Holds the wall-clock time of the last activate call.
     */
    private long lastSeenMillis;
    /**
     * Passed to every controller this instance builds. kickListener is the owner this instance
     * hands to it in activate, deactivate, disconnect and initializeRcuOnConnection.
     */
    private RcuSessionManager uasWatcher = new RcuSessionManager(this);
    /**
     * This session owner has priority 2, never asks for a session, and only logs an error when
     * onKicked is called.
     */
    RcuSessionManager.SessionOwner kickListener = new RcuSessionManager.SessionOwner() {
        @Override
        public int getPriority() {
            return 2;
        }

        @Override
        public boolean wantsSession() {
            return false;
        }

        @Override
        public void onKicked() {
            UasLogger.logError(IUasLogControl.LOG_RCU_MGR, TAG, "onKicked(" + getAddress() + "): UAS kicked from Rcu!! Is God around?");
        }
    };
    /**
     * Holds the additional GATT services set up by initializeAdditionalServices. The list object
     * is also the lock for itself and for characteristicsByUuid.
     */
    private ArrayList<RcuBleService> services = new ArrayList();
    /**
     * Maps each registered characteristic's UUID to its wrapper, so onCharacteristicChanged can
     * route notifications. It is filled and cleared together with services.
     */
    private HashMap<UUID, RcuBleCharacteristicImpl> characteristicsByUuid = new HashMap();
    /**
     * Creates an RCU with no context, address or handler.
     */
    private RcuImpl() {
        // handler stays null here, so no method that posts work can be used on an instance built
        // this way.
        this.address = null;
        this.handler = null;
    }

    /**
     * Creates an RCU bound to an Android BLE address.
     *
     * @param cxt     application context
     * @param address Bluetooth device MAC address
     * @param handler handler for callback dispatch
     */
    public RcuImpl(Context cxt, String address, Handler handler) {
        this.context = cxt;
        this.address = address;
        this.handler = handler;

        // The fields are assigned before these checks, but any null argument still aborts
        // construction with an IllegalArgumentException.
        if (this.context == null) {
            throw new IllegalArgumentException("cxt = null");
        }
        if (this.address == null) {
            throw new IllegalArgumentException("address = null");
        }
        if (this.handler == null) {
            throw new IllegalArgumentException("handler = null");
        }
    }

    private Object paramReadLock = new Object();
    /**
     * Holds the GetRcuParam requests still waiting for a value, in request order. An entry leaves
     * when a matching config reply arrives, or when flushPendingParamReads answers it with null.
     */
    private List<PendingParamRead> pendingParamReads = new ArrayList();

    /**
     * Matches on both the data id and listener equality, so one listener can be subscribed to
     * several data ids. Returns null when there is no match. The lock is reentrant, so callers
     * that already hold it may call this.
     */
    private DataSubscription findDataSubscription(int dataId, RcuDataChannel.NotifyListener listener) {
        synchronized (dataSubscriptionsLock) {
            DataSubscription result = null;
            for (DataSubscription item : dataSubscriptions) {
                if (item.listener.equals(listener) && (item.dataId == dataId)) {
                    result = item;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Returns the only subscription for the feature id, or null; subscribePacket keeps at most one
     * per id.
     */
    private FeatureSubscription findFeatureSubscription(int featureId) {
        FeatureSubscription result = null;
        synchronized (featureSubscriptionsLock) {
            for (FeatureSubscription item : featureSubscriptions) {
                if (item.featureId == featureId) {
                    result = item;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Matches by reference identity, not equals. If one listener serves several feature ids, only
     * the first subscription is returned.
     */
    private FeatureSubscription findFeatureSubscriptionByListener(RcuDataChannel.PacketListener ref) {
        FeatureSubscription result = null;
        synchronized (featureSubscriptionsLock) {
            for (FeatureSubscription item : featureSubscriptions) {
                if (item.listener == ref) {
                    result = item;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Returns the only subscription for the protocol id, or null; subscribeWrite keeps at most one
     * per id.
     */
    private ProtocolSubscription findProtocolSubscription(int protocolId) {
        ProtocolSubscription result = null;
        synchronized (protocolSubscriptionsLock) {
            for (ProtocolSubscription item : protocolSubscriptions) {
                if (item.protocolId == protocolId) {
                    result = item;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Matches by reference identity and returns only the first subscription that uses this
     * listener.
     */
    private ProtocolSubscription findProtocolSubscriptionByListener(RcuDataChannel.WriteListener ref) {
        ProtocolSubscription result = null;
        synchronized (protocolSubscriptionsLock) {
            for (ProtocolSubscription item : protocolSubscriptions) {
                if (item.listener == ref) {
                    result = item;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Answers every pending read with a null param, oldest first, and empties the queue. Handlers
     * run while paramReadLock is held. A handler that queues a new read on the same thread
     * re-enters the lock, and that new entry is answered with null in this same loop.
     */
    private void flushPendingParamReads() {
        synchronized (paramReadLock) {
            while (pendingParamReads.size() > 0) {
                PendingParamRead pending = pendingParamReads.get(0);
                pending.handler.handleRcuParamRead(pending.appId, pending.paramId, null);
                pendingParamReads.remove(0);
            }
        }
    }

    /**
     * Collects every pending read that matches both ids and removes them under the lock. Their
     * handlers are then called after the lock is released. Two GetRcuParam calls for the same pair
     * both receive the same param object, and a null param is passed on unchanged.
     */
    private void deliverParamRead(byte appId, byte paramId, UapiParam param) {
        List<PendingParamRead> readHandlers = new ArrayList();
        synchronized (paramReadLock) {
            for (int i = 0; i < pendingParamReads.size(); i++) {
                PendingParamRead pending = pendingParamReads.get(i);
                if ((pending.appId == appId) && (pending.paramId == paramId)) {
                    readHandlers.add(pending);
                }
            }
            for (PendingParamRead pending : readHandlers) {
                pendingParamReads.remove(pending);
            }
        }
        for (PendingParamRead pending : readHandlers) {
            pending.handler.handleRcuParamRead(pending.appId, pending.paramId, param);
        }
        readHandlers.clear();
    }

    /**
     * GetRcuParam appends the entry before sending the request, so a reply that arrives quickly on
     * another thread still finds it.
     */
    private void queueParamRead(byte appId, byte paramId, IRcu.IRcuGetUapiParamHandler ref) {
        synchronized (paramReadLock) {
            pendingParamReads.add(new PendingParamRead(appId, paramId, ref));
        }
    }

    /**
     * One outstanding GetRcuParam call: the (appId, paramId) pair it waits for and the handler
     * that answers it.
     */
    class PendingParamRead {
        byte appId;
        IRcu.IRcuGetUapiParamHandler handler;
        byte paramId;

        PendingParamRead(byte appId, byte paramId, IRcu.IRcuGetUapiParamHandler handler) {
            this.appId = appId;
            this.paramId = paramId;
            this.handler = handler;
        }
    }

    /**
     * Posts received feature error data to the listener registered for the feature.
     */
    private void dispatchFeatureData(final int featureId, final int subId, final byte[] data) {
        // At most one listener can match a feature id; with none, the data is dropped. The
        // listener is captured now, so replacing it later does not redirect this post.
        synchronized (featureSubscriptionsLock) {
            FeatureSubscription fs = findFeatureSubscription(featureId);
            if (fs != null) {
                final RcuDataChannel.PacketListener listener = fs.listener;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPacket(featureId, subId, data);
                    }
                });
            }
        }
    }

    /**
     * Posts one Runnable to each listener subscribed for the data id, in subscription order. All
     * posts share the same data array.
     */
    private void dispatchDataToSubscribers(final int dataId, final byte[] data) {
        synchronized (dataSubscriptionsLock) {
            for (DataSubscription item : dataSubscriptions) {
                if (item.dataId == dataId) {
                    final RcuDataChannel.NotifyListener listener = item.listener;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNotify(dataId, data);
                        }
                    });
                }
            }
        }
    }

    /**
     * Turns a link frame into a LibUapi demux frame. Byte 0 is taken as the length prefix that
     * nifSendHandler writes. Frames shorter than 5 bytes are ignored, and a frame that
     * OtaController accepts never reaches LibUapi.
     */
    private void feedUapiDemux(byte[] data) {
        if ((data == null) || (data.length < 5)) {
            return;
        }
        byte[] message = new byte[data.length + 2];
        OtaController dfu = otaController;
        if ((dfu != null) && dfu.handleRcuMessage(data)) {
            return;
        }
        // Example: 9 bytes of data with data[0] = 8 give an 11-byte message of [rid, 4, 0,
        // data[1..8]]. Bytes 1..2 form the little-endian payload length, with the high byte fixed
        // at 0.
        System.arraycopy(data, 1, message, 3, data.length - 1);
        message[0] = getCommandId();
        message[1] = (byte) (data[0] - 4);
        message[2] = (byte) 0;
        UasLogger.logBytes(IUasLogControl.LOG_UAPI_TXRX, "UAPI_IN", "", message);
        LibUapi.UAPI_DeMultiplexer(message);
    }

    /**
     * Returns null for ids outside 0..11, including (byte) -1, which getCommandId yields for an
     * unregistered instance.
     */
    private static RcuImpl getRcuByRid(byte rid) {
        synchronized (registryLock) {
            RcuImpl result;
            if ((rid >= 0) && (rid < rcuSlots.length)) {
                result = rcuSlots[rid];
            } else {
                result = null;
            }
            return result;
        }
    }

    /**
     * Posts received feature data to the listener registered for the protocol.
     */
    private void dispatchProtocolData(final int protocolId, final byte[] data) {
        // Only the single WriteListener for the protocol id receives the data, through
        // onWriteResult on the handler thread. The data is dropped when no listener is subscribed.
        synchronized (protocolSubscriptionsLock) {
            ProtocolSubscription ps = findProtocolSubscription(protocolId);
            if (ps != null) {
                final RcuDataChannel.WriteListener listener = ps.listener;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onWriteResult(protocolId, data);
                    }
                });
            }
        }
    }

    /**
     * Takes the lowest slot that is empty or already holds this instance. A repeated call
     * therefore keeps the same id unless a lower slot was freed in between. When the other
     * instances hold all 12 slots, it returns -1 and leaves the id at -1.
     */
    private int registerWithLibuapi() {
        int slot = -1;
        synchronized (registryLock) {
            for (int i = 0; i < rcuSlots.length; i++) {
                if ((rcuSlots[i] == null) || (this == rcuSlots[i])) {
                    slot = i;
                    break;
                }
            }
            if (slot < 0) {
                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "addRcuToLibuapiReg(" + getAddress() + "): Cannot register to LibUapi!");
                libuapiRid = -1;
                return -1;
            } else {
                rcuSlots[slot] = this;
                libuapiRid = slot;
                UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "addRcuToLibuapiReg(" + getAddress() + "): at LibUapi rid [" + libuapiRid + "]!");
                return slot;
            }
        }
    }

    /**
     * Runs once per process: it initializes LibUapi and installs the six static feature handlers.
     * Each feature name is registered first with null and then with its handler. The unlocked
     * check skips the lock on later calls, and the second check stops a double initialization when
     * threads race.
     */
    private static void initLibuapi() {
        if (!libuapiInitialized) {
            synchronized (registryLock) {
                if (!libuapiInitialized) {
                    LibUapi.init();
                    LibUapi.registerFeatureHandler(LibUapi.UAPI_AUDIO_NAME, null);
                    LibUapi.registerFeatureHandler(LibUapi.UAPI_OTA_NAME, null);
                    LibUapi.registerFeatureHandler(LibUapi.UAPI_REMOTEAPI_NAME, null);
                    LibUapi.registerFeatureHandler(LibUapi.UAPI_QUICKSET_NAME, null);
                    LibUapi.registerFeatureHandler(LibUapi.UAPI_CONFIGURATION_NAME, null);
                    LibUapi.registerFeatureHandler(LibUapi.UAPI_ERROR_NAME, null);
                    LibUapi.registerFeatureHandler(LibUapi.UAPI_AUDIO_NAME, audioFeatureHandler);
                    LibUapi.registerFeatureHandler(LibUapi.UAPI_OTA_NAME, otaFeatureHandler);
                    LibUapi.registerFeatureHandler(LibUapi.UAPI_REMOTEAPI_NAME, remoteApiFeatureHandler);
                    LibUapi.registerFeatureHandler(LibUapi.UAPI_QUICKSET_NAME, quickSetFeatureHandler);
                    LibUapi.registerFeatureHandler(LibUapi.UAPI_CONFIGURATION_NAME, configFeatureHandler);
                    LibUapi.registerFeatureHandler(LibUapi.UAPI_ERROR_NAME, errorFeatureHandler);

                    libuapiInitialized = true;
                }
            }
        }
    }

    /**
     * Fetches queued UAPI config parameter reads reported by LibUapi.
     */
    private void readConfigParams(int appId, byte[] paramIds) {
        // Each listed parameter is fetched from LibUapi and passed to deliverParamRead, even when
        // the result is null. Pending readers for every listed id are therefore answered. The app
        // id is narrowed to a byte, which matches how GetRcuParam queued it.
        byte rid = getCommandId();
        for (byte paramId : paramIds) {
            UapiParam param = LibUapi.UAPI_GetRxedConfigData(rid, (byte) appId, paramId);
            if (param == null) {
                UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "Error reading UAPI Param: App [" + appId + "] paramId [" + paramId + "]");
            }
            deliverParamRead((byte) appId, paramId, param);
        }
    }

    /**
     * Frees this instance's slot and returns its id. It returns 0 both when the instance was not
     * registered and when it freed slot 0.
     */
    private int unregisterFromLibuapi() {
        synchronized (registryLock) {
            int rid = libuapiRid;
            if (rid < 0) {
                rid = -1;
            }
            if (rid < 0) {
                return 0;
            }
            UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "removeRcuFromLibuapiReg(" + getAddress() + "): at LibUapi rid [" + libuapiRid + "]");
            rcuSlots[rid] = null;
            libuapiRid = -1;
            return rid;
        }
    }

    /**
     * Binds this remote into LibUapi and refreshes NIF attributes.
     */
    private void configureRemoteAttrs() {
        // Example: an ATT MTU of 185 gives 182, 23 gives 20, and any value of 22 or less gives 19.
        int uapiMTU = bleLink.getAttMtu() - 3;
        if (uapiMTU <= 19) {
            uapiMTU = 19;
        }
        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "registerRemoteToLibuapi(" + getAddress() + "): rid: " + getCommandId() + ", using uapi mtu " + uapiMTU);
        // The MTU attribute is the one onMtuChanged updates later. The sender is nifSendHandler,
        // through which LibUapi sends outbound data.
        LibUapi.setRemoteAttr(getCommandId(),
                new UapiNifAttrType(UapiNifAttrType.UAPI_NIF_ATTR_ID, 1));
        LibUapi.setRemoteAttr(getCommandId(),
                new UapiNifAttrType(UapiNifAttrType.UAPI_NIF_ATTR_MTU, uapiMTU));
        LibUapi.setRemoteAttr(getCommandId(),
                new UapiNifAttrType(UapiNifAttrType.UAPI_NIF_ATTR_BYPASSQUEUE, true));
        LibUapi.setRemoteAttr(getCommandId(),
                new UapiNifAttrType(UapiNifAttrType.UAPI_NIF_ATTR_SENDER, nifSendHandler));
    }

    private void touchLastSeen() {
        lastSeenMillis = System.currentTimeMillis();
    }

    /**
     * Returns false without queuing when disconnected. Otherwise the handler is answered later,
     * either by deliverParamRead or with null by flushPendingParamReads. A non-zero LibUapi result
     * returns false, but the entry stays queued.
     */
    @Override
    public boolean GetRcuParam(byte appId, byte paramId, IRcu.IRcuGetUapiParamHandler paramHandler) {
        if (!connected) {
            return false;
        }
        queueParamRead(appId, paramId, paramHandler);
        int res = LibUapi.UAPI_GetRemoteConfigData(getCommandId(), appId, paramId);
        return (res == 0);
    }

    /**
     * Returns true only when connected and LibUapi accepts the write with 0; no reply is tracked.
     */
    @Override
    public boolean SetRcuParam(UapiParam param) {
        if (!connected) {
            return false;
        } else {
            int res = LibUapi.UAPI_SetRemoteConfigData(getCommandId(), param);
            return (res == 0);
        }
    }

    /**
     * Works like SetRcuParam but uses LibUapi's NVM variant, with no reply handling.
     */
    @Override
    public boolean SetRcuParamToNVM(UapiParam param) {
        if (!connected) {
            return false;
        }
        int res = LibUapi.UAPI_SetRemoteConfigDataToNVM(getCommandId(), param);
        return (res == 0);
    }

    /**
     * The cast keeps the low byte, so slots 0..11 pass through unchanged and -1 becomes (byte) -1.
     */
    @Override
    public byte getCommandId() {
        return (byte) libuapiRid;
    }

    /**
     * Returns -1 before any connection. After one, it keeps delegating to the link even while
     * disconnected, because bleLink is never cleared.
     */
    @Override
    public int getBatteryLevel() {
        if (this.bleLink != null)
            return this.bleLink.getBatteryLevel();
        else
            return -1;
    }

    /**
     * Sends a raw UAPI frame under this remote's id and returns LibUapi's result unchanged; the
     * connected flag is not checked.
     */
    public int sendRawData(byte featureId, byte cmd, byte param1, int byteMode, byte[] data) {
        return LibUapi.UAPI_SendRawData(getCommandId(), featureId, cmd, param1, byteMode, data);
    }

    RfMessenger getRfController() {
        return rfController;
    }

    /**
     * Clearing connected first makes the getters and parameter calls refuse work while the rest
     * runs. Pending reads are then answered with null, services are torn down, StateListeners are
     * told, a session is started for kickListener, and the LibUapi slot is freed last. Always
     * returns true.
     */
    boolean disconnect() {
        connected = false;
        flushPendingParamReads();
        clearServices();
        synchronized (connectionListenersLock) {
            for (StateListener item : connectionListeners) {
                item.onDisconnected();
            }
        }
        uasWatcher.startSession(kickListener);
        unregisterFromLibuapi();
        return true;
    }

    /**
     * Returns true when the pair was not subscribed; otherwise returns the result of removing it.
     */
    @Override
    public boolean unsubscribeNotify(int dataId, RcuDataChannel.NotifyListener ref) {
        synchronized (dataSubscriptionsLock) {
            DataSubscription item = findDataSubscription(dataId, ref);
            if (item != null) {
                return dataSubscriptions.remove(item);
            }
        }
        return true;
    }

    /**
     * Keeps one listener per feature id: a second call for the same id replaces the listener and
     * returns true.
     */
    @Override
    public boolean subscribePacket(int featureId, RcuDataChannel.PacketListener ref) {
        boolean r = false;
        synchronized (featureSubscriptionsLock) {
            FeatureSubscription item = findFeatureSubscription(featureId);
            if (item == null) {
                item = new FeatureSubscription(featureId, ref);
                r = featureSubscriptions.add(item);
            } else {
                r = true;
                item.listener = ref;
            }
        }
        return r;
    }

    /**
     * Keeps one listener per protocol id: a second call for the same id replaces the listener and
     * returns true.
     */
    @Override
    public boolean subscribeWrite(int protocolId, RcuDataChannel.WriteListener ref) {
        boolean r = false;
        synchronized (protocolSubscriptionsLock) {
            ProtocolSubscription item = findProtocolSubscription(protocolId);
            if (item == null) {
                item = new ProtocolSubscription(protocolId, ref);
                r = protocolSubscriptions.add(item);
            } else {
                r = true;
                item.listener = ref;
            }
        }
        return r;
    }

    /**
     * A null conn is logged and skipped, but StateListeners are still told onConnected and true is
     * returned. Otherwise the link callback, the config and the connected flag are set before
     * initializeRcuOnConnection, which reads supportedConfig and bleLink.
     */
    boolean onConnected(RcuBleConnection conn, ICfgSupportedRcuType rcuConfig) {
        if (conn == null) {
            UasLogger.logError(IUasLogControl.LOG_RCU_MGR, TAG, "onConnected(" + getAddress() + ") conn is null");
        } else {
            this.bleLink = conn;
            bleLink.setGattCallback(linkListener);

            supportedConfig = rcuConfig;
            connected = true;
            initializeRcuOnConnection();
            initializeAdditionalServices();
        }
        synchronized (connectionListenersLock) {
            for (RcuDataChannel.StateListener item : connectionListeners) {
                item.onConnected();
            }
        }
        return true;
    }

    /**
     * Removes the first subscription whose listener is ref. Returns true when none matches.
     */
    @Override
    public boolean unregisterPacketListener(RcuDataChannel.PacketListener ref) {
        boolean r = false;
        synchronized (featureSubscriptionsLock) {
            FeatureSubscription item = findFeatureSubscriptionByListener(ref);
            if (item == null) {
                return true;
            } else {
                r = featureSubscriptions.remove(item);
            }
        }
        return r;
    }

    /**
     * Removes the first subscription whose listener is ref. Returns true when none matches.
     */
    @Override
    public boolean unregisterWriteListener(RcuDataChannel.WriteListener ref) {
        synchronized (protocolSubscriptionsLock) {
            ProtocolSubscription item = findProtocolSubscriptionByListener(ref);
            if (item == null) {
                return true;
            } else {
                return protocolSubscriptions.remove(item);
            }
        }
    }

    /**
     * contains uses equals, so adding an already registered listener changes nothing and returns
     * true.
     */
    @Override
    public boolean registerStateListener(StateListener ref) {
        synchronized (connectionListenersLock) {
            if (connectionListeners.contains(ref)) {
                return true;
            }
            return connectionListeners.add(ref);
        }
    }

    /**
     * Unlike getBatteryLevel, this asks the link for a read. It returns -1 before any connection.
     */
    @Override
    public int readBatteryLevel() {
        if (bleLink != null) {
            return bleLink.readBatteryLevel();
        } else {
            return -1;
        }
    }

    void clearServices() {
        // Services are disconnected before the lists are cleared. services is also the lock used
        // by initializeAdditionalServices and getServiceByName.
        synchronized (services) {
            for (RcuBleService item : services) {
                item.disconnectAll();
            }
            services.clear();
            characteristicsByUuid.clear();
        }
    }

    /**
     * Adding an existing (dataId, listener) pair does nothing and returns true.
     */
    @Override
    public boolean subscribeNotify(int dataId, RcuDataChannel.NotifyListener ref) {
        synchronized (dataSubscriptionsLock) {
            DataSubscription item = findDataSubscription(dataId, ref);
            if (item == null) {
                item = new DataSubscription(dataId, ref);
                return dataSubscriptions.add(item);
            }
        }
        return true;
    }

    /**
     * Removing an unknown listener returns true.
     */
    @Override
    public boolean unregisterStateListener(StateListener ref) {
        synchronized (connectionListenersLock) {
            if (connectionListeners.contains(ref)) {
                return connectionListeners.remove(ref);
            }
        }
        return true;
    }

    /**
     * Rebuilds the service table from the config. A service is added only if it exists on the
     * device and every configured characteristic is found. After the first missing characteristic,
     * the rest are logged but not looked up, and the service is skipped.
     */
    void initializeAdditionalServices() {
        synchronized (services) {
            services.clear();
            characteristicsByUuid.clear();
            // supportedConfig must already be set; onConnected assigns it before calling this.
            ICfgRcuService[] gattServices = supportedConfig.getSupportedFeatures().getAdditionalServices();
            if (gattServices != null) {
                UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "initializeAdditionalServices(" + getAddress() + "): " + gattServices.length + " service(s)");
                for (ICfgRcuService serviceCfg : gattServices) {
                    UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "initializeAdditionalServices(" + getAddress() + "): Initializing for service [" + serviceCfg.getName() + "]");
                    BluetoothGattService bgs = bleLink.getService(serviceCfg.getUuid());
                    ArrayList<RcuBleCharacteristicImpl> chars = new ArrayList();
                    if (bgs == null) {
                        UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "initializeAdditionalServices(" + getAddress() + "): service [" + serviceCfg.getName() + "] not found");
                    } else {
                        boolean ok = true;
                        for (ICfgRcuCharacteristic item : serviceCfg.getCaracteristics()) {
                            UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "initializeAdditionalServices(" + getAddress() + "): Initializing for charcteristic [" + item.getName() + "]");
                            if (ok) {
                                BluetoothGattCharacteristic bgChar = bgs.getCharacteristic(item.getUuid());
                                if (bgChar == null) {
                                    ok = false;
                                    UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "initializeAdditionalServices(" + getAddress() + "): characteristic [" + item.getName() + "] in service [" + serviceCfg.getName() + "] not found");
                                } else {
                                    RcuBleCharacteristicImpl ch = new RcuBleCharacteristicImpl(handler, bleLink, item, bgChar);
                                    chars.add(ch);
                                    UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "initializeAdditionalServices(" + getAddress() + "): charcteristic [" + ch.getName() + "] Added");
                                }
                            }
                        }
                        if (!ok) {
                        } else {
                            RcuBleService service = null;
                            service = new RcuBleService(bleLink, serviceCfg, bgs, chars.toArray(new RcuBleCharacteristicImpl[0]));
                            UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "initializeAdditionalServices(" + getAddress() + "): Service [" + service.getName() + "] Subscribing required characteristics");
                            if (ok) {
                                for (RcuBleCharacteristicImpl item : service.getCharacteristics()) {
                                    // If a later service has a characteristic with the same UUID,
                                    // it replaces the earlier entry in this map.
                                    characteristicsByUuid.put(item.getUuid(), item);
                                }
                                services.add(service);
                                UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "initializeAdditionalServices(" + getAddress() + "): Service [" + service.getName() + "] Added");
                            }
                            UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "Subscribe to additional services");

                            // subscribeAll runs after the service is stored, so its notifications
                            // can already be routed. A failed subscribe is only logged, and the
                            // service stays registered.
                            if (!service.subscribeAll()) {
                                UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "initializeAdditionalServices(" + getAddress() + "): subscribe for service [" + serviceCfg.getName() + "] failed!!");
                            }
                        }
                    }
                }
            } else {
                UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "initializeAdditionalServices(" + getAddress() + "): No Additional services");
            }
        }
    }

    /**
     * Builds each controller the config supports, once, and clears the ones it does not support. A
     * constructor that throws has its stack trace printed and leaves the field unchanged.
     */
    void initializeRcuOnConnection() {
        initLibuapi();
        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "initializeRcuOnConnection(" + getAddress() + ")");
        ICfgRcuFeatures cfgFeatures = supportedConfig.getSupportedFeatures();
        if (cfgFeatures.isVoiceSupported() && cfgFeatures.isVoiceProtocolSuported(ICfgVoiceProtocol.VOICE_PROTO_UAPI)) {
            if (voiceController == null) {
                try {
                    voiceController = new VoiceController(this, uasWatcher, handler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            voiceController = null;
        }
        if (cfgFeatures.isOtaSupported()) {
            boolean blocks = cfgFeatures.isBgOtaSupported();
            if (otaController == null) {
                try {
                    otaController = new OtaController(this, context, uasWatcher, handler, blocks);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            otaController = null;
        }
        if (cfgFeatures.isQsApiSupported()) {
            if (quickSetMessenger == null) {
                try {
                    quickSetMessenger = new QuicksetMessenger(this, handler, uasWatcher);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // RfMessenger takes the QuickSet messenger, so it is handled only inside the QuickSet
            // branch.
            if (cfgFeatures.isRfSupported()) {
                if (rfController == null) {
                    try {
                        rfController = new RfMessenger(this, handler, uasWatcher, quickSetMessenger);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                rfController = null;
            }
        } else {
            quickSetMessenger = null;
        }
        if (cfgFeatures.isBatterySupported() && cfgFeatures.isBatteryProtocolSupported(ICfgBatteryProtocol.BATTERY_PROTO_BLE)) {
            if (batteryController == null) {
                try {
                    batteryController = new BleBatteryInfo(this, uasWatcher, handler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            batteryController = null;
        }
        if (cfgFeatures.isFinderSupported() && cfgFeatures.isFinderProtocolSupported(ICfgFinderProtocol.FINDER_PROTO_BLE)) {
            if (finderController == null) {
                try {
                    finderController = new FinderControllerImpl(this, uasWatcher, bleLink, handler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            finderController = null;
        }
        // Registration follows controller creation. First a slot is claimed, then the link
        // attributes, including nifSendHandler as the sender, are set. Only after that is the
        // startup sequence sent for this remote id.
        registerWithLibuapi();
        configureRemoteAttrs();
        int res = LibUapi.sendStartupSequence(getCommandId());
        UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "sendStartupSequence(" + getAddress() + "): " + res);
        bleLink.getRcuAttributes();
        uasWatcher.endSession(kickListener);
        // Any read that was queued before the reconnect is answered with null.
        flushPendingParamReads();
    }

    /**
     * Records the time and starts a session for kickListener; the connection state does not
     * change.
     */
    void activate() {
        touchLastSeen();
        active = true;
        uasWatcher.startSession(kickListener);
    }

    /**
     * disconnect already starts a session for kickListener; here the instance is marked inactive
     * and startSession is called again.
     */
    void deactivate() {
        disconnect();
        active = false;
        uasWatcher.startSession(kickListener);
    }

    @Override
    public String getAddress() {
        return address;
    }

    /**
     * Reads through bleLink with no null check, so a prior onConnected is needed.
     */
    @Override
    public int getAttMtu() {
        return bleLink.getAttMtu();
    }

    /**
     * This getter, like the other controller getters, returns null while disconnected, even though
     * the controller is kept for the next connection.
     */
    @Override
    public IBatteryInfo getBatteryInfo() {
        if (connected) {
            return batteryController;
        } else {
            return null;
        }
    }

    @Override
    public IFinderController getFinderController() {
        if (connected) {
            return finderController;
        } else {
            return null;
        }
    }

    @Override
    public IOtaController getOTAController() {
        if (connected) {
            return otaController;
        } else {
            return null;
        }
    }

    @Override
    public IQSMessenger getQSMessenger() {
        if (connected) {
            return quickSetMessenger;
        } else {
            return null;
        }
    }

    @Override
    public IRapiMessenger getRapiManager() {
        if (connected) {
            return rapiManager;
        } else {
            return null;
        }
    }

    /**
     * Asks the link on every call rather than using the rcuAttributes field.
     */
    @Override
    public IRcuAttributes getRcuAttributes() {
        if (connected) {
            return bleLink.getRcuAttributes();
        } else {
            return null;
        }
    }

    @Override
    public ICfgSupportedRcuType getRcuMatchingConfig() {
        if (connected) {
            return supportedConfig;
        } else {
            return null;
        }
    }

    /**
     * Works regardless of connected, and returns null once clearServices has run. Names are
     * compared with equals, and the first match wins.
     */
    @Override
    public IRcuBleService getServiceByName(String name) {
        synchronized (services) {
            for (RcuBleService item : services) {
                if (item.getName().equals(name)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public IVoiceController getVoiceController() {
        if (connected) {
            return voiceController;
        } else {
            return null;
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * One NotifyListener registered for one data id; lookups match the pair.
     */
    private class DataSubscription {
        int dataId;
        RcuDataChannel.NotifyListener listener;

        DataSubscription(int dataId1, RcuDataChannel.NotifyListener ref) {
            this.dataId = dataId1;
            listener = ref;
        }
    }

    /**
     * The single PacketListener for a feature id; subscribePacket may replace it in place.
     */
    private class FeatureSubscription {
        int featureId;
        RcuDataChannel.PacketListener listener;

        FeatureSubscription(int featureId1, RcuDataChannel.PacketListener ref) {
            this.featureId = featureId1;
            listener = ref;
        }
    }

    /**
     * The single WriteListener for a protocol id; subscribeWrite may replace it in place.
     */
    private class ProtocolSubscription {
        int protocolId;
        RcuDataChannel.WriteListener listener;

        ProtocolSubscription(int protocolId1, RcuDataChannel.WriteListener ref) {
            this.protocolId = protocolId1;
            listener = ref;
        }
    }
}
