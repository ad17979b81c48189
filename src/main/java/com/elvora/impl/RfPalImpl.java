/*
 * Bridges RF command packets between a registered IRfMessageHandler and the RCUs that RcuManager
 * reports as connected. ConnectionCallback wraps each RF- and QuickSet-capable RcuImpl in an RfRcu
 * with a stable numeric id held in rcuList, where id 0 is an alias for the entry flagged as
 * default. Incoming bytes enter at handleRfMessage, become a UapiPacket and are dispatched by
 * command code in handleRfCommand, which either answers here or forwards to the RCU's RfMessenger.
 * Every outgoing packet goes through postMessage onto a private HandlerThread, which passes it to
 * the message handler in posting order; listLock guards the list and the id counter.
 */
package com.elvora.impl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.elvora.libuapi.CUtils;
import com.elvora.libuapi.FeatureIdType;
import com.elvora.libuapi.QuicksetParam;
import com.elvora.libuapi.UapiParam;
import com.elvora.uas.ICfgRcuFeatures;
import com.elvora.uas.ICfgSupportedRcuType;
import com.elvora.uas.IRcu;
import com.elvora.uas.IRcuConnectionEventCallback;
import com.elvora.uas.IRfMessageHandler;
import com.elvora.uas.IRfPal;
import com.elvora.uas.IRfRcu;
import com.elvora.uas.IUasLogControl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of IRfPal.
 * Keeps a list of RF capable RCUs and exchanges RF packets with the registered message handler.
 */
public class RfPalImpl implements IRfPal
{
    /**
     * Used both as the log tag and as the name of the handler thread.
     */
    private static final String TAG        = "RfPal";
    
    /**
     * Assigned before the null checks in the constructor, so a failed construction still leaves
     * the field set on the discarded object.
     */
    private Context             context    = null;

    private RcuManager rcuManager = null;   // The core RCU manager
    /**
     * One instance per RfPalImpl, registered with the RcuManager at the end of the constructor and
     * used to route connect and disconnect events into handleRcuConnected and
     * handleRcuDisconnected.
     */
    private ConnectionCallback 	connectionCallback = new ConnectionCallback();
    /**
     * Set by registerRfMessageHandler and read once per packet in deliverMessage; while it is
     * null, outgoing packets are dropped when they reach the handler thread.
     */
    private IRfMessageHandler   messageHandler = null;

    // Thread control
    private final Object            listLock    = new Object();
    /**
     * Entries are only ever added, through getOrCreateRcu, and only removed all at once by
     * shutdown, so a disconnected RCU keeps its entry and its id.
     */
    private final ArrayList<RfRcu>  rcuList     = new ArrayList<RfRcu>();
    /**
     * Starts at 1 so that no id handed out by nextId is 0, which findRcuById reserves for the
     * default RCU.
     */
    private int                     nextRcuId   = 1; 
    /**
     * Guards creation and teardown of handlerThread and handler; listLock is separate so list
     * access never waits on thread setup.
     */
    private Object                  threadLock  = new Object();
    private HandlerThread           handlerThread = null;
    private Handler                 handler       = null;

    /**
     * Tracks whether the caller started a session on the default RCU through id 0;
     * RfRcu.setDefault reads it to move the session when the default changes.
     */
    private boolean rfSessionActive = false;

    // The first connected RCU becomes the default
    private boolean firstConnection = true;

    /*
        Will return the next id for a new RfRcu
    */
    private int nextId()
    {
        // The increment runs under listLock, so two RCUs created concurrently never receive the
        // same id.
        synchronized (listLock) {
            return nextRcuId++;
        }
    }
    
    /*
        Search for RfRcu object on rcuList.
        Returns null if not found
    */
    private RfRcu findRcuById(int id)
    {
        RfRcu rv;
        
        rv  = null;
        // Negative ids never match and yield null.
        if (id < 0) {
        } 
        else {
            synchronized (listLock) {
                // Returns the first entry whose default flag is set; setDefaultRcu and the
                // first-connection rule keep at most one such entry.
                if (id == 0) {  // zero is the default rcu
                    for (RfRcu tmp : rcuList) {
                        if (tmp.isDefault()) {
                            rv = tmp;
                            break;
                        }
                    }
                }
                else {
                    for (RfRcu tmp : rcuList) {
                        if (tmp.getId() == id) {
                            rv = tmp;
                            break;
                        }
                    }
                }
            }
        }
        return rv;
    }
    
    /*
        Create and register a new RfRcu object using the information in dev
    */
    private RfRcu getOrCreateRcu(RcuImpl dev)
    {
        RfRcu rv = null;
        
        if (dev == null) {
        }
        else {
            String address = dev.getAddress();
            
            // An RCU without an address cannot be tracked, because lookups on disconnect and on
            // reconnect go by address.
            if ((address == null) || "".equals(address)) {
            }
            else {
                // Holding listLock across the lookup and the insert makes them one step, so two
                // connection events for the same address cannot create two entries; the nested
                // locks taken by findRcuByAddress, nextId and addRcu succeed because Java monitors
                // are reentrant.
                synchronized (listLock) {
                    // A reconnecting RCU gets back its existing entry with the same id, and that
                    // entry keeps the RcuImpl it was first created with.
                    rv = findRcuByAddress(address);
                    if (rv == null) {
                        rv = new RfRcu(dev, nextId());
                        addRcu(rv);
                    }
                }
           }
        }
        return rv;
    }
    
    /*
        Find the RfRcu object that associates with the RcuImpl address. Returns null if not found.
     */
    private RfRcu findRcuByAddress(String address)
    {
        RfRcu rv;
        
        rv = null;
        // Null or empty addresses never match any entry.
        if ((address == null) || "".equals(address)) {
        }
        else {
            synchronized (listLock) {
                for (RfRcu tmp: rcuList) {
                    if (address.equals(tmp.address)) {
                        rv = tmp;
                        break;
                    }
                }
            }
        }
        return rv;
    }

    private void postMessage(final UapiPacket packet)
    {
        // Reads the field once into a local so the null check and the post act on the same Handler
        // even if shutdown clears the field meanwhile; after shutdown the packet is silently
        // dropped.
        Handler h = handler;
        if (h != null) {
            // Delivery happens later on the handler thread, so every caller returns without
            // waiting for the message handler.
            h.post(new Runnable() {
                @Override
                public void run()
                {
                    deliverMessage(packet);
                }
            });
        }
    }

    private void addRcu(RfRcu rcu)
    {
        if (rcu != null) {
            synchronized (listLock) {
                // A failed check is only logged; the entry is still added below.
                if (!sanityCheck(rcu)) {
                    UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "Ignoring Sanity check fail.");
                }

                rcuList.add(rcu);
            }
        }
    }
    
    /**
     * Sends a one-byte status for the given RCU id as response code 33; only the low 8 bits of
     * status are kept.
     */
    private void sendStatusByte(int rcuId, int status)
    {
        byte [] data;
        
        data = new byte [1];
        data[0] = (byte)(status & 0xFF);
        postMessage(new UapiPacket(0, rcuId, 33, data));        
    }

    /**
     * Builds the response to a parameter read: byte 0 holds the requested parameter index and the
     * serialized parameter follows, so a 2-byte parameter gives a 3-byte payload sent with code
     * 41.
     */
    private void sendParamResponse(RfRcu rcu, int command, UapiParam param)
    {
        byte [] pData;
        byte [] data;
        
        pData = param.getBytes();
        data = new byte [1+pData.length];
        data[0] = (byte)(command & 0xFF);
        System.arraycopy(pData, 0, data, 1, pData.length);
        postMessage(new UapiPacket(0, rcu.getId(), 41, data));
    }

    private void sendBoolFlag(int rcuId, boolean rf)
    {
        byte [] data;
        
        data = new byte [1];
        // The encoding is inverted: a true flag is sent as 0 and a false flag as 1; the result
        // goes out with code 39.
        data[0] = (rf == false) ? (byte)1 : (byte)0;
        postMessage(new UapiPacket(0, rcuId, 39, data));
    }

    /*
     * Processes a received RF command packet
     */
    private boolean handleRfCommand(UapiPacket packet)
    {
        // Returns true when the command was recognised and handled here or by the RCU's
        // RfMessenger; false leads to a warning at the end of the method.
        boolean rv = false;
        String errorMessage = null;
        
        // Only packets of type 0 are dispatched; getTarget is used as the command code and
        // getSource as the RCU id, where 0 selects the default RCU.
        if (packet.getType() == 0) {
            UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "Cmd: " + packet.getTarget() + ", rcu: " + packet.getSource());
            switch (packet.getTarget()) {

                // connect request
                case 32: {
                    RfRcu rcu;
                    int status;
                    
                    // The connect request is always answered with a status byte, even when no RCU
                    // matches.
                    rv = true;
                    rcu = findRcuById(packet.getSource());
                    if (rcu == null) {
                        // Status reply is 0 for an unknown id, 3 for a connected RCU and 1 for a
                        // known but disconnected one.
                        status = 0;
                        UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "No rcu with id: " + packet.getSource());
                    }
                    else if (rcu.isConnected()) {
                        status = 3;
                    }
                    else {
                        status = 1;
                    }
                    sendStatusByte(packet.getSource(), status);
                    break;
                }
                
                // request the address for this RFPAL
                case 34: {
                    RfRcu rcu;
                    
                    rv = true;
                    // No reply is sent when the id is unknown.
                    rcu = findRcuById(packet.getSource());
                    if (rcu == null) {
                        UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "No rcu with id: " + packet.getSource());
                    }
                    else {
                        sendAddress(rcu);
                    }
                    break;
                }

                // receive the configuration parameter
                case 38: {
                    RfRcu rcu;
                    // Stays false unless a parameter was parsed and SetRcuParam accepted it, and
                    // it is sent back through sendBoolFlag in every case, including unknown or
                    // disconnected RCUs.
                    boolean status = false;
                    
                    rv = true;
                    rcu = findRcuById(packet.getSource());
                    if (rcu == null) {
                        UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "CONFIG_SET_REQ for unknown RCU id: " + packet.getSource());
                    }
                    else if (!rcu.isConnected()) {
                        UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "CONFIG_SET_REQ for RCU id: " + packet.getSource() + "[" + rcu.getAddress() + "], Not currently connected");
                    }
                    else {
                        byte [] pl;
                        QuicksetParam param;
                        
                        param = null;
                        pl = packet.getPayload();
                        // Byte 0 of the payload selects the parameter and the value follows it, so
                        // each branch checks for its full length first.
                        if (!hasPayloadLength(pl, 1)) {
                            UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "CONFIG_SET_REQ for RCU id: " +
                                    packet.getSource() + "[" + rcu.getAddress() + "], Missing param");
                        }
                        else {
                            // Java bytes are signed, so selector values from 128 to 255 arrive as
                            // negative numbers and fall into the default branch.
                            switch (pl[0]) {
                                case 0:
                                    if (hasPayloadLength(pl, 2)) {
                                        param = new QuicksetParam.SupportedEncryptionMethods(pl[1]);
                                    }
                                    break;
                                case 1:
                                    if (hasPayloadLength(pl, 2)) {
                                        param = new QuicksetParam.EncryptionMethod(pl[1]);
                                    }
                                    break;
                                case 2:
                                    if (hasPayloadLength(pl, 2)) {
                                        param = new QuicksetParam.RfSlotCount(pl[1]);
                                    }
                                    break;
                                case 3:
                                    if (hasPayloadLength(pl, 5)) {
                                        // Four-byte values start at offset 1, so a payload of 5
                                        // bytes is needed; for example, 03 00 00 01 2C carries the
                                        // value read by readU32 from bytes 1 to 4.
                                        param = new QuicksetParam.SessionTimeout(CUtils.readU32(pl, 1));
                                    }
                                    break;
                                case 4:
                                    if (hasPayloadLength(pl, 3)) {
                                        param = new QuicksetParam.MaxRecordSize(CUtils.readU16(pl, 1));
                                    }
                                    break;
                                case 5:
                                    if (hasPayloadLength(pl, 3)) {
                                        param = new QuicksetParam.MinRecordId(CUtils.readU16(pl, 1));
                                    }
                                    break;
                                case 6:
                                    if (hasPayloadLength(pl, 3)) {
                                        param = new QuicksetParam.MaxRecordId(CUtils.readU16(pl, 1));
                                    }
                                    break;
                                case 7:
                                    if (hasPayloadLength(pl, 3)) {
                                        param = new QuicksetParam.ActiveTriggerMap(CUtils.readU16(pl, 1), false);
                                    }
                                    break;
                                case 8:
                                    if (hasPayloadLength(pl, 5)) {
                                        param = new QuicksetParam.RfVersion(
                                                CUtils.readU8(pl, 1),
                                                CUtils.readU8(pl, 2),
                                                CUtils.readU16(pl, 3));
                                    }
                                    break;
                                default:
                                    UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "CONFIG_GET_REQ for RCU id: " + 
                                            packet.getSource() + "[" + rcu.getAddress() + "], Invalid param: " +
                                            (int)pl[0]);
                                    break;
                            }
                            // Separates a known selector whose value was too short, such as
                            // selector 3 with only 3 bytes, from an unknown selector, which was
                            // already logged above.
                            if ((param == null) && (pl[0] >= 0) && (pl[0] <= 8)) {
                                UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "CONFIG_SET_REQ for RCU id: " +
                                        packet.getSource() + "[" + rcu.getAddress() + "], Short param: " +
                                        (int)pl[0]);
                            }
                        }
                        if (param != null) {
                            status = rcu.rcuInfo.SetRcuParam(param);
                            UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "CONFIG_GET_REQ RCU id: " +
                                    packet.getSource() + "[" + rcu.getAddress() + "], param: " +
                                    (int)pl[0] + ", status: " + status);
                        }                            
                    }
                    sendBoolFlag(packet.getSource(), status);
                    break;
                }
                
                // request the configuration parameter
                case 40: {
                    RfRcu rcu;
                    
                    rcu = findRcuById(packet.getSource());
                    if (rcu == null) {
                        UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "CONFIG_GET_REQ for unknown RCU id: " + packet.getSource());
                    }
                    else if (!rcu.isConnected()) {
                        UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "CONFIG_GET_REQ for RCU id: " + packet.getSource() + "[" + rcu.getAddress() + "], Not currently connected");
                    }
                    else {
                        byte [] pl;
                        int parm;
                        
                        // rv is set only once the RCU is known and connected, so requests for
                        // unknown or disconnected RCUs return false.
                        rv = true;
                        pl = packet.getPayload();
                        if (!hasPayloadLength(pl, 1)) {
                            UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "CONFIG_GET_REQ for RCU id: " +
                                    packet.getSource() + "[" + rcu.getAddress() + "], Missing param");
                            // This break leaves the outer command switch, so a missing selector
                            // ends the request without a reply.
                            break;
                        }
                        // Maps the request's selector to the QuickSet parameter number by adding
                        // 2: selector 0 becomes 2 and selector 8 becomes 10.
                        switch (pl[0]) {
                            case 0:
                                parm = 2;
                                break;
                            case 1:
                                parm = 3;
                                break;
                            case 2:
                                parm = 4;
                                break;
                            case 3:
                                parm = 5;
                                break;
                            case 4:
                                parm = 6;
                                break;
                            case 5:
                                parm = 7;
                                break;
                            case 6:
                                parm = 8;
                                break;
                            case 7:
                                parm = 9;
                                break;
                            case 8:
                                parm = 10;
                                break;
                            default:
                                parm = -1;
                                UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, 
                                        "CONFIG_GET_REQ for RCU id: " + packet.getSource() + 
                                        "[" +rcu.getAddress() + "], Invalid param: " + (int)pl[0]);
                                break;
                        }
                        if (parm >= 0) {
                            boolean result;
                            
                            // The read completes asynchronously; RcuParamReadHandler later sends
                            // the response tagged with the original selector pl[0], not with the
                            // mapped number.
                            result = rcu.rcuInfo.GetRcuParam ( FeatureIdType.UAPIFeatureIDQuickSet, 
                                                               (byte)parm,  
                                                               new RcuParamReadHandler(rcu, pl[0]));
                            UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "CONFIG_GET_REQ RCU id: " + packet.getSource() + "[" + rcu.getAddress() + "], param: " + pl[0] + ", status: " + result);
                        }                            
                    }
                    break;
                }

                // Enquire about the connection status of all RFPALs
                case 48: {
                    rv = true;
                    // Answers with the summary packet for all RCUs, regardless of the id in the
                    // request.
                    sendRcuSummary();
                    break;
                }

                /*
                 * All other commands are forwarded
                 * to the RfMessenger object associated with an Rcu 
                 */
                default: {
                    RfRcu rcu;
                    
                    // Any other command code is passed to the RfMessenger of a connected RCU, and
                    // its result becomes the return value.
                    rcu = findRcuById(packet.getSource());
                    if (rcu == null) {
                        UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "RF CMD [" + packet.getTarget() + "] for unknown RCU id: " + packet.getSource());
                    }
                    else if (!rcu.isConnected()) {
                        UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "RF CMD [" + packet.getTarget() + "] for RCU id: " + packet.getSource() + "[" + rcu.getAddress() + "], Not currently connected");
                    }
                    else {
                        RfMessenger messenger;
                        messenger = rcu.rcuInfo.getRfController();
                        if (messenger != null) {
                            rv = messenger.handleCommand(packet);
                        }
                        else {
                            UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "RF CMD [" + packet.getTarget() + "] for RCU id: " + packet.getSource() + "[" + rcu.getAddress() + "], Cannot retrieve RfMessenger");
                        }
                    }
                    if (!rv) {
                        errorMessage = "Unhandled RF command: ";
                    }
                    break;
                }
            }
        }
        else {
            // A packet of another type is never dispatched and only produces the warning below.
            errorMessage = "Unhandled RF command feature-id: " + packet.getType() + ", cmd: ";
        }
        if (errorMessage != null) {
            UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, errorMessage + packet.getTarget());
        }
        return rv;
    }

    /*
        Returns true if the payload holds at least len bytes
     */
    private static boolean hasPayloadLength(byte [] pl, int len)
    {
        // A null payload counts as empty, so every length check fails instead of throwing.
        return (pl != null) && (pl.length >= len);
    }

    /*
        Make sure that any new RfRcu is properly initialized
     */
    private boolean sanityCheck(RfRcu rcu) {
        int id = rcu.getId();
        String address = rcu.getAddress();

        boolean rv = true;

        // Id 0 would be unreachable by id, because findRcuById treats 0 as the default alias.
        if ( id == 0 ) {
            rv = false;
            UasLogger.logError(IUasLogControl.LOG_RFPAL, TAG, "Sanity failed to add RF rcu at id 0, address ["+rcu.getAddress()+"]");
        }

        if ( rv && ((address == null) || "".equals(address)) ) {
            rv = false;
            UasLogger.logError(IUasLogControl.LOG_RFPAL, TAG, "Sanity failed to add RF rcu at with empty address at id ["+rcu.getId()+"]");
        }

        if ( rv ) {
            synchronized (listLock) {
                for (RfRcu tmp: rcuList) {
                    // Rejects a duplicate of either the id or the address among the entries
                    // already listed.
                    if ( (id==tmp.getId()) || tmp.getAddress().equals(address) ) {
                        rv = false;
                        UasLogger.logError(IUasLogControl.LOG_RFPAL, TAG, "Sanity failed to add RF rcu with address ["+rcu.getAddress()+"] at id ["+rcu.getId()+"]. Already exists address[" + tmp.getAddress() + "] with id["+tmp.getId()+"]");
                        break;
                    }
                }
            }
        }

        return rv;
    }

    private static byte [] addressToBytes( String address )
    {
        byte bits[];

        // If it seems to be a mac, convert it to a mac
        // Otherwise send the string as ID

        final Pattern macPattern = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
        // Accepts six pairs of hex digits separated by ':' or '-', such as 00:1A:7d:DA:71:13;
        // anything else takes the text path below.
        Matcher macMatcher = macPattern.matcher(address);
        boolean isMac = macMatcher.find();

        if (isMac) {
            System.out.println ( "isMac: true" );

            bits = new byte[6];
            // Each part holds exactly two hex digits because the pattern matched, so charAt(0) and
            // charAt(1) are always present.
            String parts[] = address.split("[:-]");
            for(int i=0; i< 6; i++){

                parts[i] = parts[i].toLowerCase();

                int mostSigDigit = parts[i].charAt(0);
                int leastSigDigit = parts[i].charAt(1);

                if( mostSigDigit >= '0' && mostSigDigit <= '9' ) {
                    mostSigDigit -= '0';
                }
                else if( mostSigDigit >= 'a' && mostSigDigit <= 'f' ) {
                    // 87 is the code of 'a' minus 10, so 'a' (97) becomes 10 and 'c' (99) becomes
                    // 12; with the lowercasing above, "7D" gives 7 and 13, packed as 0x7D.
                    mostSigDigit -= 87; // 'a'-10
                }
                else
                    mostSigDigit = 0;

                if( leastSigDigit >= '0' && leastSigDigit <= '9' ) {
                    leastSigDigit -= '0';
                }
                else if( leastSigDigit >= 'a' && leastSigDigit <= 'f' ) {
                    leastSigDigit -= 87;    //'a' - 10;
                }
                else
                    leastSigDigit = 0;

                // Create byte and add it to byte array
                byte b = (byte) (((mostSigDigit & 0xF) << 4) | (leastSigDigit & 0xF));
                bits[i] = b;

            }
        }
        else {
            System.out.println ("isMac: false");

            String macStub = "";
            // Keeps at most the first 6 characters and pads shorter text with NUL characters, so
            // "abc" becomes "abc\0\0\0" and encodes as 6 bytes for ASCII input.
            int origlen = address.length() > 6 ? 6 : address.length();
            macStub = address.substring(0,origlen);
            if( origlen < 6 )
                for( int i=0; i<6-origlen; i++ )
                    macStub = macStub.concat("\0");
            bits = macStub.getBytes();
        }

        return bits;
    }

    /*
     * Sends the id, address and connection state of every RCU
     *
     * byte[0] is the number of RCU records in the buffer
     * Then 8 bytes for each RCU follow
     * byte[x] RCU id
     * byte[x+1..x+6] RCU address (MAC bytes, or the first 6 characters of the address)
     * byte[x+7] connection state: 3 connected, 1 not connected
     *
     */
    private void sendRcuSummary()
    {
        byte [] data;
        
        synchronized (listLock) {
            int len;
            
            len = rcuList.size();
            // One count byte plus 8 bytes per RCU: 1 id, 6 address and 1 state byte, so two RCUs
            // give 17 bytes.
            data = new byte[1 + len*(1+1+6)];
            
            // The count keeps only the low 8 bits, so it is exact only for lists of up to 255
            // entries.
            data[0] = (byte)(len & 0xff);
            for (int dataindex, rcuindex=0; rcuindex < len; rcuindex++) {
                RfRcu tmp = rcuList.get(rcuindex);
                // Record i starts at offset 1 + 8i: id at 1 + 8i, address at 2 + 8i to 7 + 8i, and
                // state at 8 + 8i, which equals dataindex + 8 below.
                dataindex = rcuindex * (1+1+6);
                data[dataindex+1] = (byte)(tmp.getId() & 0xFF);
                // Copies exactly 6 bytes, which addressToBytes supplies for a MAC and for padded
                // ASCII text.
                System.arraycopy(addressToBytes(tmp.getAddress()), 0, data, dataindex+2, 6);
                if (tmp.isConnected()) {
                    data[(dataindex+1)+7] = 3;
                }
                else {
                    data[(dataindex+1)+7] = 1;
                }
            }
        }
        // The buffer is filled under listLock and posted after it is released; the packet carries
        // RCU id 0 and code 49.
        postMessage(new UapiPacket(0, 0, 49, data));
    }

    /*
        Sends the details of every RCU to the host
         byte[0] 1
         byte[1] number of RCUs
         Then 89 bytes for each RCU:
         byte[0] RCU ID
         byte[1] RCU paired state, always 0
         bytes[2..24] RCU address: up to 23 chars
         bytes[25..56] RCU name: up to 32 chars
         bytes[57..88] RCU version: up to 32 chars
    */
    private void sendRcuDetails()
    {
        synchronized (listLock) {
            int len;
            byte [] data;

            len = rcuList.size();
            // Each record of 89 bytes starts at 2 + 89i, so one RCU gives 91 bytes; bytes not
            // written, such as unused name space, stay 0 from allocation.
            data = new byte[2 + len*(89)];  // 2 extra bytes, 89 bytes per structure
            // Leading byte 1 marks this as the details payload; sendConnectionState uses the same
            // code 63 with a leading 2.
            data[0] = 1;
            data[1] = (byte)(len & 0xff);
            for (int tmp, buffer, rcuindex=0; rcuindex < len; rcuindex++) {
                byte[] localBytes;
                int copyLen;

                tmp = ( rcuindex )*89;
                // Record offset 89i plus 2 header bytes plus 2 bytes for id and paired state puts
                // the address at 89i + 4.
                buffer = tmp+4; // Offset 4 bytes, then fill items MAC address, name and version

                RfRcu rcu = rcuList.get(rcuindex);
                CUtils.writeU8(rcu.getId(), data, tmp+2);  // RCU ID
                CUtils.writeU8(0, data, tmp+3);  // pairing state

                String address = rcu.getAddress();
                localBytes = rcu.getAddress().getBytes();

                copyLen = localBytes.length;
                // The address, name and version are cut to 23, 32 and 32 bytes, with no terminator
                // when a field is full.
                copyLen = copyLen > 23 ? 23 : copyLen;
                System.arraycopy(localBytes, 0, data, buffer, copyLen);
                buffer += 23;

                localBytes = rcu.getRcuName().getBytes();

                copyLen = localBytes.length;
                copyLen = copyLen > 32 ? 32 : copyLen;
                System.arraycopy(localBytes, 0, data, buffer, copyLen);
                buffer += 32;

                // The version is read from the RCU after it connects and may not be known yet.
                localBytes = rcu.getSoftwareVersion() == null ? new byte[0] : rcu.getSoftwareVersion().getBytes();

                copyLen = localBytes.length;
                copyLen = copyLen > 32 ? 32 : copyLen;
                System.arraycopy(localBytes, 0, data, buffer, copyLen);
            }
            // Posted while listLock is still held; posting only queues the packet, so the handler
            // thread never runs under this lock.
            postMessage(new UapiPacket(0, 0, 63, data));
        }
    }

    /*
    * Notification that an RCU was updated. Currently empty.
    */

    private void onRcuUpdated(RfRcu rcu)
    {

    }

    private void sendConnectionState(RfRcu rcu)
    {
        byte [] data;
        
        data = new byte [3];
        // Payload of 3 bytes: the marker 2, the RCU id's low byte, then 3 when connected or 1 when
        // not.
        data[0] = (byte)2;
        data[1] = (byte)(rcu.getId() & 0xFF);
        data[2] = (rcu.isConnected()) ? 
                  (byte)3 :  
                  (byte)1;
        
        postMessage(new UapiPacket(0, 0, 63, data));     
    }
    
    RfPalImpl(Context cxt, RcuManager rcuMgr)
    {
        context = cxt;
        rcuManager = rcuMgr;
        // Both arguments are required; null fails construction before any thread is started or
        // callback registered.
        if (cxt == null) {
            throw new IllegalArgumentException("cxt = null");
        }
        else if (rcuMgr == null) {
            throw new IllegalArgumentException("rcuMgr = null");
        }

        /*
         * Start a background handler thread for RFPAL processing.
         */
        synchronized (threadLock) {
            // The thread and its Handler are created before the callback registration below, so
            // packets posted by early connection events already have a queue.
            if (handlerThread == null) {
                handlerThread = new HandlerThread(TAG);
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
        }
        
        /*
         * Register our connection callback with RCU manager.
         * This notifies us if an RCU is connected or disconnected.
         */
        rcuManager.addRcuConnectionEventCallback(connectionCallback);

    }
    
    void shutdown()
    {
        // Clearing the list does not reset nextRcuId, so ids after a restart of tracking keep
        // counting upward.
        synchronized (listLock) {
            rcuList.clear();
        }
        synchronized (threadLock) {
            // Expects the thread made by the constructor to still exist; afterwards postMessage
            // drops packets because handler is null.
            handlerThread.quit();
            handlerThread = null;
            handler = null;
        }
    }

    /*
     * When an RCU is connected we create a new RfRcu object to manage
     * the RF communication.
     * This routine is called by ConnectionCallback.onRcuConnected
     */
    void handleRcuConnected(RcuImpl dev)
    {
        RfRcu rcu;

        UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "Rcu connected: " + dev.getAddress());
        
        // Check if it is supported, if not ignore it
        ICfgSupportedRcuType cfg = dev.getRcuMatchingConfig();
        // An RCU with no matching configuration, or without both RF and QuickSet API support, is
        // not tracked, yet the details packet below is still sent.
        if (cfg != null) {
        	ICfgRcuFeatures features = cfg.getSupportedFeatures();
       	    if (features.isRfSupported() && features.isQsApiSupported()) {
           		rcu = getOrCreateRcu(dev);

           		// Only the first tracked RCU ever becomes default automatically; later
           		// connections, or the loss of the default, do not move the flag.
           		if (firstConnection) {
           			firstConnection = false;
           			rcu.setDefault(true);
           		}

           		if ( rcu == null ) {
           			UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "Add RCU [" + dev.getAddress() + "] failed");
           		}
           		else {
           			// Marks the entry connected and posts its 3-byte connection state, including
           			// for a reused entry on reconnect.
           			rcu.markConnected();
           		}
           	}
        }

        // Sends the details of the whole list after every connection event, including for RCUs
        // that were not added.
        sendRcuDetails(); // Inform the app about the newly connected RCU
    }
    
    /*
     * Called by ConnectionCallback.onRcuDisconnected when an RCU is disconnected
     */
    void handleRcuDisconnected(RcuImpl dev)
    {
        RfRcu rcu;
        
        if (dev == null) {
        }
        else {
            UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "Rcu disconnected: " + dev.getAddress());
            String address;
            
            address = dev.getAddress();
            // The entry is found by address and kept in the list, so a later reconnect reuses its
            // id.
            rcu = findRcuByAddress(address);
            if (rcu == null) {
                UasLogger.logWarning(IUasLogControl.LOG_RFPAL, TAG, "RCU [" + address + "] not already connected");
            }
            else {
                rcu.markDisconnected();
            }
        }
    }
    
    /*
     * Stop RF for an RCU; id 0 is the default RCU and also clears the session flag
     */
    @Override
    public boolean endRfSessionForRcu(int rcuId)
    {
        // The session flag is cleared before the lookup, so a request for id 0 clears it even when
        // no default RCU exists.
        if (rcuId == 0) {
            rfSessionActive = false;
        }
        RfRcu rcu = findRcuById(rcuId);
        // Returns false for an unknown id or when the RCU has no RfMessenger.
        return (rcu != null)? rcu.endRfSession(): false;
    }

    /*
     * Get a specific RfRcu associated with a device address 
     */
    @Override
    public IRfRcu getRcuForAddress(String address)
    {
        return findRcuByAddress(address);
    }
    
    /*
     * Get a specific RfRcu associated with an ID 
     */
    @Override
    public IRfRcu getRcuForId(int id)
    {
        return findRcuById(id);
    }
    
    /*
     * Get the full list of RfRcu objects 
     */
    @Override
    public List<IRfRcu> getRcuList()
    {
        List<IRfRcu> rv;
        
        rv = null;

        try {
            synchronized (listLock) {
                // Returns a shallow copy made under listLock, so callers can iterate without the
                // lock while sharing the RfRcu objects; null is returned only if copying throws.
                @SuppressWarnings("unchecked")
                ArrayList<RfRcu> ll = (ArrayList<RfRcu>)rcuList.clone();
                rv = (List<IRfRcu>)(List<?>)ll;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return rv;
    }

    /**
     * Entry point for received RF messages.
     */
    @Override
    public boolean handleRfMessage(byte [] data) 
    {
        UasLogger.logBytes(IUasLogControl.LOG_RFPAL, TAG, "Rcvd Msg", data);
        // The return value reports whether handleRfCommand recognised the command.
        return handleRfCommand(new UapiPacket(data));
    }

    /*
     * Register the MessageHandler that receives the packets we send
     */
    @Override
    public boolean registerRfMessageHandler(IRfMessageHandler handler) 
    {
        // Passing null unregisters; packets already queued are then dropped at delivery because
        // the field is read when each one runs.
        messageHandler = handler;
        UasLogger.logDebug(IUasLogControl.LOG_RFPAL, TAG, (handler == null ? "Unr" : "R") + "egistered handler for RfPal");
        return true;
    }

    /*
     * Set the Default RCU
     */
    @Override
    public boolean setDefaultRcu(int id ) 
    {
        RfRcu tmp;
        boolean rv;
        
        rv = false;
        // Looked up before the change so the old default can be cleared; when id is 0 both lookups
        // return the same entry, which is cleared and set again.
        tmp = findRcuById(0);

        RfRcu verify = findRcuById(id);

        if( verify != null) {
            // The old default is cleared only when the new id exists, so an unknown id leaves the
            // current default in place and returns false.
            if (tmp != null) {
                tmp.setDefault(false);
            }
            rv = true;
            // With a session active, clearing the old default ends its session and setting the new
            // one starts it there, through RfRcu.setDefault.
            verify.setDefault(true);
        }

        return rv;
    }

    /*
     * Start RF for an RCU; id 0 is the default RCU and also sets the session flag
     */
    @Override
    public boolean startRfSessionForRcu(int rcuId)
    {
        RfRcu rcu;
        boolean rv;
        
        rv = false;
        rcu = findRcuById(rcuId);
        if (rcu != null) {
            rv = rcu.startRfSession();
            if (rcuId == 0) {
                // The flag follows the result, so a failed start on the default leaves the session
                // marked inactive.
                rfSessionActive = rv;
            }
        }
        return rv;
    }
    
    /*
     * Notifies us when an RCU is connected or disconnected. Registered with RcuManager
     */
    class ConnectionCallback implements IRcuConnectionEventCallback
    {
        /**
         * A call back notification of an RCU being connected
         */
    	 @Override
        public void onRcuConnected(String deviceAddress)
        {
             // The device is resolved by address through RcuManager; handleRcuDisconnected accepts
             // a null result and ignores it.
             RcuImpl dev = rcuManager.getRcu(deviceAddress);
             handleRcuConnected(dev);
        }
        
        /**
         * A call back notification of an RCU being disconnected
         */
        @Override
        public void onRcuDisconnected(String deviceAddress)
        {
            RcuImpl dev = rcuManager.getRcu(deviceAddress);
            handleRcuDisconnected(dev);
        }
    }

    /**
     * An RF capable RCU. This class implements IRfRcu which
     * is the public API
     */
    class RfRcu implements IRfRcu
    {
        // Identity objects
        final int   rcuId;
        /**
         * Set once at creation; a reconnect reuses this entry without replacing the RcuImpl.
         */
        RcuImpl  rcuInfo;
        String      address         = null;
        String      rcuName         = null;
        /**
         * Address, name and version are captured in the constructor and nothing in this class
         * reassigns them, so a version known only later is not reflected here.
         */
        String      softwareVersion = null;

        // Status flags
        boolean defaultFlag    = false;
        /**
         * Written by markConnected and markDisconnected; the handlers in handleRfCommand refuse
         * most commands while it is false.
         */
        boolean connected      = false;

        IRfMessageHandler handler = null;

        /*
         * Copies the address, name and software version of the device
         */
        RfRcu (RcuImpl rcuInfo, int rcuId)
        {
            this.rcuInfo = rcuInfo;
            this.rcuId = rcuId;
            address = rcuInfo.getAddress();
            rcuName = this.rcuInfo.getRcuAttributes().getRcuName();
            softwareVersion = this.rcuInfo.getRcuAttributes().getSoftwareVersion();
        }
        
        // Internal API -----------------------------------------------------------
        
        /* 
         * Returns the RCU name
         */
        String getRcuName() 
        {
            return rcuName;
        }

        /*
         * Mark this as connected and send the connection state
         */
        void markConnected() 
        {
            // The state is set before posting so the packet built from isConnected reports 3.
            connected = true;

            sendConnectionState(this);
        }
        
        // Posts a command packet for this RCU
        void sendCommand(int command, byte [] data)
        {
            UapiPacket packet;
            
            // Packets for this RCU carry type 0 and its own id, and are delivered through the
            // shared handler thread.
            packet = new UapiPacket(0, getId(), command, data);
            postMessage(packet);
        }
 
        /*
            When newFlag is true this becomes the default RCU.
            While an RF session is active, the session follows the default RCU.
         */
        void setDefault(boolean newFlag)
        {
        	// Acts only on a real change: setting an already-default entry true, or a non-default
        	// entry false, does nothing to sessions.
        	boolean state = defaultFlag;

            defaultFlag = newFlag;
            if (newFlag) {

                if (!state) {
                    // Moves an active session onto the newly chosen default.
                    if (rfSessionActive) startRfSession();
                }
            }
            else {
                if (state) {
	            	if (rfSessionActive) endRfSession();
	            }
            }
        }

        /**
         * Call this to start RF SCAN for this specific Rcu.
         */
        boolean startRfSession() {
            RfMessenger rfMessenger = null;
            boolean result = false;
            // Returns false when the RcuImpl has no RfMessenger, without starting anything.
            if( (rfMessenger=rcuInfo.getRfController()) != null )
                result = rfMessenger.startSession(this);
            return result;
        }

        boolean endRfSession() {
            boolean result = false;
            RfMessenger rfMessenger = null;
            if( (rfMessenger=rcuInfo.getRfController()) != null )
                result = rfMessenger.stopSession();
            return result;
        }

        /**
         * Returns the software version of the RCU
         */
        String getSoftwareVersion() {
            return softwareVersion;
        }

        // Public API -------------------------------------------------------------

        @Override
        public String getAddress()
        {
            return address;
        }
        
        @Override
        public int getId()
        {
            return rcuId;
        }
        
        @Override
        public boolean isConnected()
        {
            return connected;
        }

        // Returns true if this RfRcu is the default
        @Override
        public boolean isDefault()
        {
            // findRcuById(0) relies on this flag to resolve the default alias.
            return defaultFlag;
        }

		/**
		 * Mark this as disconnected and send the connection state.
		 */
		void markDisconnected() 
		{		
			// Cleared before posting so the state packet reports 1.
			connected = false;

            sendConnectionState(this);
		}
          
    }

    /**
     * Passes a packet to the registered message handler.
     * @param packet the UapiPacket to send
     */
    private void deliverMessage(final UapiPacket packet)
    {
        IRfMessageHandler handler;
        
        if (packet != null) {
            // Reads the field once so the check and the call use the same handler even if it is
            // unregistered meanwhile; this runs on the handler thread.
            handler = messageHandler;
            if (handler != null) {
                packet.getBuffer();
                UasLogger.logBytes(IUasLogControl.LOG_RFPAL, TAG, "Sending Msg", packet.getBuffer());
                handler.onRfMessageReceived(packet.getBuffer());
            }
        }
    }

    private void sendAddress(RfRcu rcu)
    {
        byte [] data;
        String addr;
        
        addr = rcu.getAddress();
        // The whole address string is sent as bytes with code 35, with no length limit, unlike the
        // fixed-size fields in the summary and details packets.
        data = addr.getBytes();
        postMessage ( new UapiPacket(0, rcu.getId(), 35, data) );
    }

    /*
     * Receives the result of a GetRcuParam request and sends it back as a response
     */
    class RcuParamReadHandler implements IRcu.IRcuGetUapiParamHandler
    {
        RfRcu rcu;
        int   command;
        
        public RcuParamReadHandler(RfRcu rfRcu, int cmdId)
        {
            rcu = rfRcu;
            // cmdId is the request's original selector byte, echoed as byte 0 of the response.
            command = cmdId;
        }

        @Override
        public void handleRcuParamRead (byte paramGroup, byte param, UapiParam result)
        {
            // A null result sends nothing, so the requester receives no response for a failed
            // read.
            if (result != null) {
                sendParamResponse(rcu, command, result);
            }
        }
    }
}
