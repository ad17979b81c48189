/*
 * Binds a Java API to the native uapi library for talking to remotes, each addressed by a byte
 * remote id. Most public methods pass their arguments straight to a private native method of
 * matching name. Some first convert a UapiParam, an enum or an XML file into the values or bytes
 * the native side takes. Java keeps two static tables: feature handlers keyed by feature name, and
 * send handlers indexed by remote id. Registering a handler also gives the native side the name of
 * the static method to call back, featureDataHandler or sendNifDataHandler. That method then looks
 * the handler up again in its table.
 */
package com.elvora.libuapi;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

//*****************************************************************************
/**
@file       LibUapi.java

@brief      Java binding of the Universal API native library
*/

public class LibUapi {

	//** LibUapi.java **********************************************************
	static
	{
		// Runs once, when the class is first initialized, and loads ueithreadmgr before uapi.
		// Reading one of the static final int or String constants from another class does not
		// trigger this, because compile-time constants are inlined. If either library is missing,
		// an UnsatisfiedLinkError aborts class initialization, and later uses of the class throw
		// NoClassDefFoundError.
		System.loadLibrary("ueithreadmgr");
		System.loadLibrary("uapi");
	}
    /**
     * Sets the size of mNifSendDataHandlerTable. Only ids 0 to 11 can be used with
     * registerNifSendHandler and sendNifDataHandler without an ArrayIndexOutOfBoundsException.
     */
    public static final int MAX_UAPI_REMOTES = 12;

	private static final String TAG = "LibUapi";

	/**
	 * These names are the keys of mFeatureHandlerTable and are also passed unchanged to the native
	 * side. Lookups use exact, case-sensitive comparison, so a handler registered as "errors"
	 * would not match UAPI_ERROR_NAME, which is "Errors".
	 */
	public static final String UAPI_GENERALSERVICES_NAME = "GeneralServices";
	public static final String UAPI_REMOTEAPI_NAME = "RemoteAPI";
	public static final String UAPI_URCKEY_NAME = "UrcKey";
	public static final String UAPI_USERACTIVITY_NAME = "UserActivity";
	public static final String UAPI_TEXTENTRY_NAME = "TextEntry";
	public static final String UAPI_ORIENTATION_NAME = "Orientation";
	public static final String UAPI_RELATIVEMOTION_NAME = "RelativeMotion";
	public static final String UAPI_BATTERYSTATUS_NAME = "BatteryStatus";
	public static final String UAPI_ABSOLUTEPOSITION_NAME = "AbsolutePosition";
	public static final String UAPI_CONFIGURATION_NAME = "Configuration";
	public static final String UAPI_ERROR_NAME = "Errors";
	public static final String UAPI_HIGHRESRELATIVEMOTION_NAME = "HighResRelativeMotion";
	public static final String UAPI_HIGHRESABSOLUTEPOSITION_NAME = "HighResAbsolutePosition";
	public static final String UAPI_RAWSENSORDATA_NAME = "RawSensorData";
	public static final String UAPI_OTA_NAME = "OTA";
	public static final String UAPI_ANYMOTION_NAME = "AnyMotion";
	public static final String UAPI_RAWACCELEROMETER_NAME = "RawAccelerometer";
	public static final String UAPI_FEEDBACK_NAME = "Feedback";
	public static final String UAPI_AUDIO_NAME = "Audio";
	public static final String UAPI_STORAGE_NAME = "Storage";
	public static final String UAPI_RFDB_NAME = "RFDB";
	public static final String UAPI_QUICKSET_NAME = "QuickSet";
	public static final String UAPI_TESTMODE_NAME = "TestMode";

	//xmp remote defs
	public static final String XMP_RELATIVEMOTION_Slider_NAME = "XMPRelativeMotionSlider";

	/**
	 * Plain ints passed to the native side by Uapi_SetDebugLevel. Java applies no range check to
	 * the value given.
	 */
	public static final int UAPI_DEBUG_LEVEL_NONE		= 0;
	public static final int UAPI_DEBUG_LEVEL_ERROR	= 1;
	public static final int UAPI_DEBUG_LEVEL_INFO		= 2;
	public static final int UAPI_DEBUG_LEVEL_VERBOSE	= 3;

	/**
	 * Attribute codes that setRemoteAttr and getRemoteAttr switch on to pick a native call. ID and
	 * MTU carry an int, SENDER carries a callback, and BYPASSQUEUE, OTA_ENABLED and RAPI_EANBLED
	 * carry a boolean. MAX has no case in either switch, so it falls to the default branch.
	 */
	public static final byte UAPI_NIF_ATTR_ID				= 0x00;
	public static final byte UAPI_NIF_ATTR_MTU			= 0x01;
	public static final byte UAPI_NIF_ATTR_BYPASSQUEUE	= 0x02;
	public static final byte UAPI_NIF_ATTR_SENDER			= 0x03;
	public static final byte UAPI_NIF_ATTR_OTA_ENABLED	= 0x04;
	public static final byte UAPI_NIF_ATTR_RAPI_EANBLED	= 0x05;
	public static final byte UAPI_NIF_ATTR_MAX			= 0x06;

	public static void init() {
		jUapiInit();
	}

	public static void term() {
		jUapiTerm();
	}

	public static void UAPI_DeMultiplexer(byte[] buf) {
		jUapiDemultiplexer(buf);
	}

	public static int UAPI_GetVersion(int[] iret) {
		// The remote id is fixed at 0 here. The native call fills iret, and its int result is
		// returned unchanged.
		return jUapiGetVersion((byte)0, iret);
	}

	public static int UAPI_SendRawData(byte rmtId,
									byte cmd,
									byte sCmd,
									byte len,
									int flags,
									byte[] buf) {
		return jUapiSendRawData(rmtId, cmd, sCmd, len, flags, buf);
	}
    
    //AutoPoll Interface
    public static int UAPI_AutoPollRate(byte rmtIndex, int rate)
	{
        return jUapiAutoPollRate(rmtIndex, rate);
    }
    public static int UAPI_AutoPollRequest(byte rmtIndex, byte type)
	{
        return jUapiAutoPollRequest(rmtIndex, type);
    }
    
	// API call to allow app layer to flush its internal msg Queue
	public static void UAPI_flushMsgQ(byte rmtId) {
		jUapiflushMsgQ(rmtId);
	}
	/**
	 * Pairs a feature name with its handler. In the code shown only registerFeatureHandler changes
	 * an entry, and only its featureHandler field; featureName keeps the value given at
	 * construction.
	 */
	private static class FeatureHandlerEntry {
		String featureName;
		IUapiFeatureDataHandler featureHandler;

		public FeatureHandlerEntry(String name, IUapiFeatureDataHandler handler) {
			this.featureName = name;
			this.featureHandler = handler;
		}
	}

	/**
	 * Holds one entry per supported feature, 23 in all, and each starts with no handler. The array
	 * never grows, so a name that is not listed here cannot get a handler. For example,
	 * registerFeatureHandler returns false for XMP_RELATIVEMOTION_Slider_NAME.
	 */
	static private FeatureHandlerEntry mFeatureHandlerTable[] =
	{
		new FeatureHandlerEntry(UAPI_GENERALSERVICES_NAME, null),
		new FeatureHandlerEntry(UAPI_REMOTEAPI_NAME, null),
		new FeatureHandlerEntry(UAPI_URCKEY_NAME, null),
		new FeatureHandlerEntry(UAPI_USERACTIVITY_NAME, null),
		new FeatureHandlerEntry(UAPI_TEXTENTRY_NAME, null),
		new FeatureHandlerEntry(UAPI_ORIENTATION_NAME, null),
		new FeatureHandlerEntry(UAPI_RELATIVEMOTION_NAME, null),
		new FeatureHandlerEntry(UAPI_BATTERYSTATUS_NAME, null),
		new FeatureHandlerEntry(UAPI_ABSOLUTEPOSITION_NAME, null),
		new FeatureHandlerEntry(UAPI_CONFIGURATION_NAME, null),
		new FeatureHandlerEntry(UAPI_ERROR_NAME, null),
		new FeatureHandlerEntry(UAPI_HIGHRESRELATIVEMOTION_NAME, null),
		new FeatureHandlerEntry(UAPI_HIGHRESABSOLUTEPOSITION_NAME, null),
		new FeatureHandlerEntry(UAPI_RAWSENSORDATA_NAME, null),
		new FeatureHandlerEntry(UAPI_OTA_NAME, null),
		new FeatureHandlerEntry(UAPI_ANYMOTION_NAME, null),
		new FeatureHandlerEntry(UAPI_RAWACCELEROMETER_NAME, null),
		new FeatureHandlerEntry(UAPI_FEEDBACK_NAME, null),
		new FeatureHandlerEntry(UAPI_AUDIO_NAME, null),
		new FeatureHandlerEntry(UAPI_STORAGE_NAME, null),
		new FeatureHandlerEntry(UAPI_RFDB_NAME, null),
		new FeatureHandlerEntry(UAPI_QUICKSET_NAME, null),
		new FeatureHandlerEntry(UAPI_TESTMODE_NAME, null)
	};

	/**
	 * Holds one send handler per remote id, indexed directly by the id. Every slot starts null.
	 */
	static private IUapiNifSendDataHandler mNifSendDataHandlerTable[] = new IUapiNifSendDataHandler[MAX_UAPI_REMOTES];

    /**
     * Give the native side, as a string, the name of the static method in this class to call for a
     * feature or a remote attribute. Renaming featureDataHandler or sendNifDataHandler therefore
     * changes what is registered, even though the Java compiler sees no link between the two.
     */
    private static native int jUapiRegisterFeatureCallback(String featureName, String callbackName);
    private static native int jUapiSetRemoteAttrCbk(byte rmtId, byte attr, String callbackName);
	/**
	 * Uses the signed byte itself as the array index. An id of 12 or more, or any negative byte
	 * such as (byte)0x80, which is -128, throws ArrayIndexOutOfBoundsException instead of
	 * returning null.
	 */
	private static IUapiNifSendDataHandler findRegisteredNifHandler(byte rmtId) {
		return mNifSendDataHandlerTable[rmtId];
	}

	/**
	 * Scans all 23 entries in order, comparing names exactly. It returns null both for an unknown
	 * name and for a known feature with no handler yet. A null featureName throws
	 * NullPointerException at compareTo.
	 */
	private static IUapiFeatureDataHandler findRegisteredFeatureHandler(String featureName) {
		for(FeatureHandlerEntry e: mFeatureHandlerTable){
			if (featureName.compareTo(e.featureName) == 0){
				return e.featureHandler;
			}
		}
		return null;
	}
	/**
	 * On the first matching entry, stores the handler and then registers the callback name
	 * natively. The name is featureDataHandler when the handler is non-null, and null when
	 * unregistering. It returns true whenever the name matches and discards the native result. For
	 * an unlisted name it returns false and makes no native call.
	 */
	static public boolean registerFeatureHandler(String featureName, IUapiFeatureDataHandler handler) {
		for(FeatureHandlerEntry e: mFeatureHandlerTable){
			if (featureName.compareTo(e.featureName) == 0) {
				e.featureHandler = handler;
				String cbkName;
				if (handler != null){
					cbkName = "featureDataHandler";
				} else {
					cbkName = null;
				}
				jUapiRegisterFeatureCallback(featureName, cbkName);
				return true;
			}
		}
		return false;
	}
	/**
	 * Reached only from setRemoteAttr with UAPI_NIF_ATTR_SENDER. It stores the handler in the
	 * table first, then sends the callback name: sendNifDataHandler for a handler, or a
	 * one-character string holding the NUL character when clearing. It returns true without
	 * looking at the native result.
	 */
	static private boolean registerNifSendHandler(byte rmt, IUapiNifSendDataHandler handler) {
		mNifSendDataHandlerTable[rmt] = handler;
		// tell the native side which static method to call back
		String cbkName;
		if (handler != null) {
			cbkName = "sendNifDataHandler";
		} else {
			cbkName = "\0";
		}
		jUapiSetRemoteAttrCbk(rmt, UAPI_NIF_ATTR_SENDER, cbkName);
		return true;
	}
	/**
	 * Expects a buffer whose first byte is the remote id, and hands the whole buffer, id included,
	 * to that remote's handler. An empty buffer throws ArrayIndexOutOfBoundsException, and so does
	 * an id outside 0 to 11. An id with no handler drops the data silently.
	 */
	static public void sendNifDataHandler(byte[] buf) {
		// retrieve the remote id from the buffer and call the "correct" handler
		byte rmt = buf[0];
		IUapiNifSendDataHandler  handler = findRegisteredNifHandler(rmt);
		if (handler != null) {
			handler.sendNifData(buf);
		}
	}

	/**
	 * Forwards buf to the handler found by findRegisteredFeatureHandler. Data for a feature with
	 * no handler is dropped without any signal.
	 */
	static public void featureDataHandler(String featureName, byte[] buf) {
		IUapiFeatureDataHandler handler = findRegisteredFeatureHandler(featureName);
		if (handler != null)
		{
			handler.cbk(buf);
		}
	}

	public static int ComputeCRC16(int pprev, byte[] data) {
		return jUapiComputeCRC16(pprev, data);
	}

	public static int FinalizeCRC16(int prev) {
		return jUapiFinalizeCRC(prev);
	}

	public static int UAPI_GetRemoteConfigData(byte rmtId, byte appId, byte paramId) {
		return jUapiGetRemoteConfigData(rmtId, appId, paramId);
	}

	public static int UAPI_GetRemoteFeatures(byte rmtId) {
		return jUapiGetRemoteFeatures(rmtId);
	}

	/**
	 * Unlike the UapiParam overload, sends the raw bytes with no isWritable check.
	 */
	@Deprecated
	public static int UAPI_SetRemoteConfigData(byte rmtId, byte appId, byte paramId, byte[] data) {
		return jUapiSetRemoteConfigData(rmtId, appId, paramId, data);
	}

	/**
	 * The caller supplies outData, and the native result is returned as it is. The UapiParam
	 * overload below wraps this same native call.
	 */
	@Deprecated
	public static int UAPI_GetRxedConfigData(byte rmtId, byte section, byte idx, byte[] outData) {
		return jUapiGetRxedConfigData(rmtId, section, idx, outData);
	}
	
	/**
	 * Reads into a fresh 64-byte buffer. section and idx are passed to the native side as its
	 * appID and paramID. For the UapiParam they are widened with & 0xff so that bytes above 127
	 * stay positive: (byte)0x90 is -112, but appId becomes 144. A negative native result gives
	 * null. Otherwise the full 64-byte array goes to createUapiParam, whatever length the native
	 * side actually wrote.
	 */
	public static UapiParam UAPI_GetRxedConfigData(byte rmtId, byte section, byte idx) {
		byte[] outData = new byte[64];
		
		int appId = section & 0xff;
		int paramId = idx & 0xff;
		
		if (jUapiGetRxedConfigData(rmtId, section, idx, outData) < 0) {
			return null;
		}
		else {
			return UapiParam.createUapiParam(appId, paramId, outData);
		}
	}
	
	/**
	 * Returns -1 without calling the native side when the parameter is not writable. getAppId and
	 * getParamId are narrowed to byte, so only their low 8 bits are sent; an id of 300 would go
	 * out as 44.
	 */
	public static int UAPI_SetRemoteConfigData(byte rmtId, UapiParam uapiParam) {
		if (uapiParam.isWritable()) {
			return jUapiSetRemoteConfigData(rmtId, (byte)uapiParam.getAppId(), (byte)uapiParam.getParamId(), uapiParam.getBytes());
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Uses the same writability check and byte narrowing as UAPI_SetRemoteConfigData, but calls
	 * the native variant that takes the NVM path.
	 */
	public static int UAPI_SetRemoteConfigDataToNVM(byte remoteId, UapiParam uapiParam) {
		if (uapiParam.isWritable()) {
			return jUapiSetRemoteConfigDataToNVM(remoteId, (byte)uapiParam.getAppId(), (byte)uapiParam.getParamId(), uapiParam.getBytes());
		}
		else {
			return -1;
		}
	}

	/**
	 * The enum's int code from get() is narrowed to byte before the native call.
	 */
	public static int getRemoteParam(byte rmtId, UAPICoreConfigParamIdType type) {
		return jUapiGetRemoteParam(rmtId, (byte)type.get());
	}

	/**
	 * Sends the data with no isWritable check, unlike the UapiParam overload.
	 */
	@Deprecated
	public static int UAPI_SetRemoteConfigDataToNVM(byte rmtId, byte appId, byte paramId, byte[] data) {
		return jUapiSetRemoteConfigDataToNVM(rmtId, appId, paramId, data);
	}

	/**
	 * Switches on the attribute code. ID and MTU send getIntVal, and the three flag attributes
	 * send getBoolVal. SENDER goes through registerNifSendHandler, which updates
	 * mNifSendDataHandlerTable as well as the native side. Native results are discarded, and every
	 * code returns true, including unknown ones, which do nothing.
	 */
	public static boolean setRemoteAttr(byte rmtId, UapiNifAttrType nifAttrTypeInfo) {
		switch(nifAttrTypeInfo.getAttr()) {
		case UAPI_NIF_ATTR_ID:
		case UAPI_NIF_ATTR_MTU:{
			jUapiSetRemoteAttrInt(rmtId, (byte)nifAttrTypeInfo.getAttr(), nifAttrTypeInfo.getIntVal());
			break;
		}
		case UAPI_NIF_ATTR_SENDER:{
			// register the call back
			registerNifSendHandler(rmtId, nifAttrTypeInfo.getCbk());
			break;
		}
		case UAPI_NIF_ATTR_BYPASSQUEUE:
		case UAPI_NIF_ATTR_OTA_ENABLED:
		case UAPI_NIF_ATTR_RAPI_EANBLED:{
			jUapiSetRemoteAttrBool(rmtId, (byte)nifAttrTypeInfo.getAttr(), nifAttrTypeInfo.getBoolVal());
			break;
		}
		default:{
			// unknown attribute: ignored
		}
		}
		return true;
	}
	/**
	 * Mirrors setRemoteAttr for reads. Int and boolean attributes return their native result
	 * directly, with the boolean read also arriving as an int. SENDER has no read path, so it
	 * returns -1, as do unknown codes.
	 */
	public static int getRemoteAttr(byte rmtId, UapiNifAttrType nifAttrTypeInfo) {
		switch(nifAttrTypeInfo.getAttr()) {
		case UAPI_NIF_ATTR_ID:
		case UAPI_NIF_ATTR_MTU:{
			return jUapiGetRemoteAttrInt(rmtId, (byte)nifAttrTypeInfo.getAttr());
		}
		case UAPI_NIF_ATTR_BYPASSQUEUE:
		case UAPI_NIF_ATTR_OTA_ENABLED:
		case UAPI_NIF_ATTR_RAPI_EANBLED:{
			return jUapiGetRemoteAttrBool(rmtId, (byte)nifAttrTypeInfo.getAttr());
		}
		default:{
			// sender or unknown attr
			return -1;
		}
		}
	}

	public static int UAPI_UtilBin2Hex(byte[] bytes, int len, String str) {
		return jUapiUtilBin2Hex(bytes, len, str);
	}

	public static byte[] UAPI_UtilOtaParamsFromBin(byte[] bytes, String magic, boolean bData) {
		return jUapiUtilOtaParamsFromBin(bytes, magic, bData);
	}

	/**
	 * Together with UAPI_UtilBin2Hex, these are two names for the same native call, and the two
	 * OtaParamsFromBin methods likewise share one.
	 */
	public static int utilBin2Hex(byte[] bytes, int len, String str) {
		return jUapiUtilBin2Hex(bytes, len, str);
	}

	public static byte[] utilOtaParamsFromBin(byte[] bytes, String magic, boolean bData) {
		return jUapiUtilOtaParamsFromBin(bytes, magic, bData);
	}

	/**
	 * Sizes the array from available() and fills it with a single read call. On any exception it
	 * logs the file name and returns null, so callers only need to test for null. The finally
	 * block closes the stream whether or not the read worked, and a close failure only prints a
	 * stack trace.
	 */
	private static byte[] readFile(String xmlFilename) {
		InputStream inputstream = null;
		byte[] buffer = null;
		try {
			File fp = new File(xmlFilename);
			inputstream = new FileInputStream(fp);
			int size = inputstream.available();
			byte[] data = new byte[size];
			inputstream.read(data, 0, size);
			buffer = data;
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "File not found: " + xmlFilename);
		} catch (Exception ex) {
			Log.e(TAG, "Error reading file: " + xmlFilename);
		} finally {
			if (inputstream != null) {
				try {
					inputstream.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return buffer;
	}

	// UPGRADE with XML file
	// clients call these
	public static int UAPI_UpgradeWithXMLInfo(byte rmtId, String pFile, String xmlFileName, boolean bData) {
		// When the file cannot be read, returns 4 before the native side is reached. This is the
		// same value the byte-array overload returns when parsing fails, so the caller sees both
		// failures alike.
		byte[] xmlFile = readFile(xmlFileName);
		if (xmlFile == null) {
			return 4;
		} else {
			return UAPI_UpgradeWithXMLInfo(rmtId, pFile, xmlFile,  bData);
		}
	}

	/**
	 * Follows the same path as the file variant above, but ends in the background native upgrade.
	 */
	public static int UAPI_UpgradeInBGWithXMLInfo(byte rmtId, String pFile, String xmlFileName, boolean bData) {
		byte[] xmlFile = readFile(xmlFileName);
		if (xmlFile == null) {
			return 4;
		} else {
			return UAPI_UpgradeInBGWithXMLInfo(rmtId, pFile, xmlFile, bData);
		}
	}

	// the OTA description XML is parsed here and handed to the native
	// upgrade in its binary form
	public static int UAPI_UpgradeWithXMLInfo(byte rmtId, String pFile, byte[] xmlFile, boolean bData) {
		// Creates a new OtaInfoParser for each call. A null description means the XML was not
		// accepted, and 4 is returned. Otherwise the native upgrade receives the description
		// re-encoded by toBytes, not the XML bytes themselves.
		OtaInfoParser.OtaDescription otaDescription = new OtaInfoParser().parseOtaInfo(xmlFile);
		if (otaDescription == null) {
			return 4;
		} else {
			return jUapiUpgradeWithXMLInfo(rmtId, pFile, otaDescription.toBytes(), bData);
		}
	}

	public static int UAPI_UpgradeInBGWithXMLInfo(byte rmtId, String pFile, byte[] xmlFile, boolean bData) {
		// Parses and checks the XML exactly as the foreground variant does; only the native entry
		// point differs.
		OtaInfoParser.OtaDescription otaDescription = new OtaInfoParser().parseOtaInfo(xmlFile);
		if (otaDescription == null) {
			return 4;
		} else {
			return jUapiUpgradeInBGWithXMLInfo(rmtId, pFile, otaDescription.toBytes(), bData);
		}
	}

	/**
	 * Each QuickSet wrapper from here down passes its byte array to the native side unchanged.
	 * Java does not check the packed layout, so the caller must build it.
	 */
	public static int UAPI_QuicksetTriggerMapRequest(byte rmtId, byte[] data) {
		return jUapiQuicksetTriggerMapRequest(rmtId, data);
	}

	public static int UAPI_QuickSetStartDiscovery(byte rmtId, byte[] quickSetSettingsStruct) {
		return jUapiQuickSetStartDiscovery(rmtId, quickSetSettingsStruct);
	}

	public static int UAPI_QuickSetSetConfig(byte rmtId, byte[] quickSetSettingwStruct) {
		return jUapiQuickSetSetConfig(rmtId, quickSetSettingwStruct);
	}

	public static int UAPI_QuickSetWriteRecord(byte rmtId, byte[] quickSetWriteRecordStruct) {
		return jUapiQuickSetWriteRecord(rmtId, quickSetWriteRecordStruct);
	}

	public static int UAPI_QuickSetReadRecord(byte rmtId, byte[] quicketSetReadRecordStruct) {
		return jUapiQuickSetReadRecord(rmtId, quicketSetReadRecordStruct);
	}

	public static int UAPI_QuickSetDeleteRecord(byte rmtId, byte[] quickSetDeleteRecordStruct) {
		return jUapiQuickSetDeleteRecord(rmtId, quickSetDeleteRecordStruct);
	}

	public static int UAPI_QuickSetListAllRecords(byte rmtId) {
		return jUapiQuickSetListAllRecords(rmtId);
	}

	public static int UAPI_QuickSetSendKeyCommand(byte rmtId, byte[] quicketSetSendKeyCmdStruct) {
		return jUapiQuickSetSendKeyCommand(rmtId, quicketSetSendKeyCmdStruct);
	}

	public static int UAPI_QuickSetSendStartSession(byte rmtId) {
		return jUapiQuickSetSendStartSession(rmtId);
	}

	public static int UAPI_QuickSetSendEndSession(byte rmtId) {
		return jUapiQuickSetSendEndSession(rmtId);
	}

	public static int UAPI_QuickSetStopDiscovery(byte rmtId) {
		return jUapiQuickSetStopDiscovery(rmtId);
	}

	// key learning
	//! @param rmtId - remote to send to
	//! @param bitMapId - bitmap record to start with
	public static int UAPI_QSSendLearnIRMsg(byte rmtId, int bitMapId) {
		return jUapiQSSendLearnIRMsg(rmtId, bitMapId);
	}

	public static int UAPI_QuickSetRequestConfigStore(byte rmtId, byte[] keyLearningParams) {
		return jUapiQSRequestConfigStore(rmtId, keyLearningParams);
	}

	//! activate
	//! @param rmtId - remote to send to
	//! @param index - index to activate
	public static int Uapi_QSActivateKeymapRecord(byte rmtId, int index) {
		return jUapiQSActivateKeymapRecord(rmtId, index);
	}

	public static int UAPI_QSwriteRecord2RAM(byte rmtId, int bitMapType, byte[] inData) {
		return jUapiQSwriteRecord2RAM(rmtId, bitMapType, inData);
	}

	/**
	 * bitMapType arrives at the native side as its recIndex parameter.
	 */
	public static int UAPI_QSwriteRecord2NVM(byte rmtId, int bitMapType, byte[] inData) {
		return jUapiQSwriteRecord2NVM(rmtId, bitMapType, inData);
	}

	/**
	 * inBG is passed to the native side as bBackgroundModeOn.
	 */
	public static int SendUpdateImage(byte rmtIndex, String pImageName, boolean inBG) {
		return jUapiOtaSendUpdateImage(rmtIndex, pImageName, inBG);
	}

	public static int GetUpgradeState(byte rmtIndex) {
		return jUapiGetUpgradeState(rmtIndex);
	}

	public static int OtaSetRemoteBackgroundMode(byte rmtIndex, boolean bBackgroundModeOn, boolean bParamUpgrade) {
		return jUapiOtaSetRemoteBackgroundMode(rmtIndex, bBackgroundModeOn, bParamUpgrade);
	}

	public static void logByteArray(int level, String feature, String hdrMsg, byte[] buf) {
		jLogByteArray(level, feature, hdrMsg, buf);
	}

	public static String byteArrayToHexString(byte[] buf) {
		return jByteArrayToHexString(buf);
	}

	/**
	 * pFileList reaches the native side as its image directory bytes, and bOtaOnly as its bParams
	 * flag.
	 */
	public static int UpgradeRemote(byte rmtIndex, byte[] pFileList, boolean bOtaOnly) {
		return jUapiUpgradeRemote(rmtIndex, pFileList, bOtaOnly);
	}

	public static int OtaSendImageInBackground(byte rmtIndex, String path, boolean backgroundModeOn) {
		return jUapiOtaSendImageInBackground(rmtIndex, path, backgroundModeOn);
	}

	public static int UpgradeCancel(byte rmtIndex) {
		return jUapiUpgradeCancel(rmtIndex);
	}

	public static int OtaSendCancelRequest(byte rmtIndex) {
		return jUapiOtaSendCancelRequest(rmtIndex);
	}

	public static int OtaSendActivationRequest(byte rmtIndex, UapiOtaActivateActionType action) {
		// The activation action is sent as the enum's int code from get().
		return jUapiOtaSendActivationRequest(rmtIndex, action.get());
	}

	public static byte[] decodeAudio(byte rmtIndex, byte[] msBCData) {
		return jUapiDecodeAudio(rmtIndex, msBCData);
	}

	public static int OTARemoveAllFiles() {
		return jUAPIOtaRemoveAllFiles();
	}

	public static int finderFeedback(byte rmtId, byte pattern, int count) {
		return jUapiFinderFeedback(rmtId, pattern, count);
	}

	public static int startRemoteFinder(byte remoteId, byte ledID, int color) {
		return jUapiStartRemoteFinder(remoteId, ledID, color);
	}

	/**
	 * onTime and offtime are passed to the native side as its duration and period arguments.
	 */
	public static int ledFeedback(byte rmtId, int onTime, int offtime, int repeat, byte ledID, int color) {
		return jUapiLEDFeedback(rmtId, onTime, offtime, repeat, ledID, color);
	}


	// cancels the active feedback
	public static int cancelFeedback(byte rmtId) {
		return jUapiCancelFeedback(rmtId);
	}

	public static int QS_SetConfig_RFPAL_EncMethod(byte rmtId, byte uintVal) {
		return jUapiQSSetConfigRfpalEncMethod(rmtId, uintVal);
	}

	/**
	 * Any int is forwarded unchecked; the UAPI_DEBUG_LEVEL constants name the values from 0 to 3.
	 */
	public static void Uapi_SetDebugLevel(int level) {
		jUapiSetDebugLevel(level);
	}

	public static int sendStartupSequence(byte rmtId) {
		return jUapiSendStartupSequence(rmtId);
	}

	// the native request always uses 16000 Hz, buffering on, 16 bit samples, codec 3
	public static void startAudio(byte remoteId, int sampleRate, boolean enableBuffer, int sampleSize, int codec){
		jUapiRequestStartAudio(remoteId, 16000, true, 16, 3);
	}

	public static void startAudio(byte remoteId){ 
		// Calls the five-argument form with the same values that the native request receives
		// anyway.
		startAudio(remoteId, 16000, true, 16, 3);
	}

	public static void stopAudio(byte remoteId){
		jUapiRequestStopAudio(remoteId);
	}

	//! Updateability (RAPI) interface
	public static int rapiTestDeviceCode(byte rmtId, byte typeOfCode, int deviceCode){
		// typeOfCode reaches the native side as its detail argument.
		return jUapiRapiTestDeviceCode(rmtId, typeOfCode, deviceCode);
	}

	//! UAPI Call
	public static int rapiSetRecord(byte remoteId, byte[] nifBuff){
		return jUapiRapiSetRecord(remoteId, nifBuff);
	}

	//! UAPI Call
	public static int rapiGetRecord(byte remoteId, byte OTAType,  byte p0, byte  p1, byte p2, byte p3){
		// OTAType is passed as the native svc argument, and p0 to p3 are passed unchanged.
		return jUapiRapiGetRecord(remoteId, OTAType,  p0,   p1,  p2,  p3);
	}

	//! UAPI Call
	public static int rapiListUpgrade(byte remoteId, byte OTAType){
		return jUapiRapiListUpgrade(remoteId, OTAType); 
	}            

	//! UAPI Call
	public static int rapiRemoveRecord(byte remoteId,byte  OTAType, int bankAddress, byte p0, byte  p1, byte p2, byte p3 ){
		// bankAddress is passed as the native id argument.
		return jUapiRapiRemoveRecord(remoteId, OTAType, bankAddress, p0, p1, p2, p3);
	}

	//! UAPI Call
	public static int rapiRemoveUpgrade(byte remoteId, byte  OTAType, int   upgradeId){
		return jUapiRapiRemoveUpgrade(remoteId, OTAType, upgradeId);
	}

	//! UAPI Call
	//! sends a command through the RAPI channel
	public static int rapiSendCmdData(byte remoteId,  byte cmd, byte[] data){
		return jUapiRapiSendCmdData(remoteId, cmd, data);	
	}                      

	public static int UAPI_SendEchoRequest(byte rmtId, byte[] data) {
		return jUapiSendEchoRequest(rmtId, data);
	}

	//** Private Native routines **********************************************************
	private static native void jUapiInit();

	private static native void jUapiTerm();

	/**
	 * iver receives the version; UAPI_GetVersion always passes 0 as the remote id.
	 */
	private static native int jUapiGetVersion(byte remoteId, int[] iver );

	private static native int jUapiSendRawData(byte rmtId, byte cmd, byte sCmd, byte len, int flags, byte[] buf);

	private static native int jUapiAutoPollRate(byte rmtIndex, int rate);

	private static native int jUapiAutoPollRequest(byte rmtIndex, byte type);

	private static native void jUapiflushMsgQ(byte rmtId);

	private static native int jUapiComputeCRC16(int pprev, byte[] data);

	private static native int jUapiFinalizeCRC(int prev);

	private static native int jUapiGetRemoteConfigData(byte remoteId, byte appID, byte paramID);

	private static native int jUapiSetRemoteConfigData(byte rmtId, byte appId, byte paramId, byte[] data);

	/**
	 * appID and paramID here receive section and idx from UAPI_GetRxedConfigData.
	 */
	private static native int jUapiGetRxedConfigData(byte remoteId, byte appID, byte paramID, byte[]outData);

	private static native int jUapiGetRemoteParam(byte remoteId, byte paramType);

	private static native int jUapiSetRemoteConfigDataToNVM(byte rmtId, byte appId, byte paramId, byte[] data);

	/**
	 * The boolean named pairing_code here is the bData flag of the utilOtaParamsFromBin wrappers.
	 */
	private static native byte[] jUapiUtilOtaParamsFromBin(byte[] object, String magic, boolean pairing_code);

	private static native int jUapiUtilBin2Hex(byte[]  bytes, int len, String  str);

	/**
	 * xmlStream carries the bytes from OtaDescription.toBytes, not the raw XML file.
	 */
	private static native int jUapiUpgradeWithXMLInfo(byte rmtId, String pFile,byte[] xmlStream, boolean bData);

	private static native int jUapiUpgradeInBGWithXMLInfo(byte rmtId,String pFile,byte[] xmlStream, boolean bData);

	private static native int jUapiQuicksetTriggerMapRequest(byte rmtId,byte[] data);

	//! @param rmtId -logical handle to remote
	private static native int jUapiQuickSetStartDiscovery(byte rmtId, byte[] quickSetSettingsStruct);

	//! request for updating and saving remote setting parameters into NVM
	//! @param rmtId - remote to send to
	//! @param quickSetSettingwStruct - packed struct :bt_QS_CMD_SetConfig_T)
	private static native int jUapiQuickSetSetConfig(byte rmtId, byte[] quickSetSettingwStruct);

	/*! write one record to NVM (one at a time)
	@param rmtId - remote to send to
	@param quickSetWriteRecordStruct - packed struct QS_CMD_WriteRecord_T
	*/
	private static native int jUapiQuickSetWriteRecord(byte rmtId, byte[] quickSetWriteRecordStruct);

	//! read Records from NVM
	//! @param rmtId - remote to send to
	//! @param quicketSetReadRecordStruct - packed struct QS_CMD_ReadRecord_T
	private static native int jUapiQuickSetReadRecord(byte rmtId, byte[] quicketSetReadRecordStruct);

	//!  delete record from NVM
	//! @param rmtId - remote to send to
	//! @param quickSetDeleteRecordStruct - packed struct :  bt_QS_CMD_DeleteRecord_T
	private static native int jUapiQuickSetDeleteRecord(byte rmtId, byte[] quickSetDeleteRecordStruct);

	//!  general roll call for bitmaps on remote
	//! @param rmtId - remote to send to
	private static native int jUapiQuickSetListAllRecords(byte rmtId);

	//!  specific packed cmd to send special NV/ROM keys to a remote
	//! @param rmtId - remote to send to
	//! @param quicketSetSendKeyCmdStruct -PACKED struct defining key item,mode and params
	private static native int jUapiQuickSetSendKeyCommand(byte rmtId, byte[] quicketSetSendKeyCmdStruct);

	private static native int jUapiQuickSetSendStartSession(byte rmtId);

	private static native int jUapiQuickSetSendEndSession(byte rmtId);

	private static native int jUapiQuickSetStopDiscovery(byte rmtId);

	//!  request for remote to listen to learned signals
	//! @param rmtId - remote to send to
	//! @param bitMapId - bitmap record to start with
	private static native int jUapiQSSendLearnIRMsg(byte rmtId, int bitMapId);

	//! store the learned signal
	//! @param rmtId - remote to send to
	//! @param keyLearningParams - packed struct defining key item,mode and params
	private static native int jUapiQSRequestConfigStore(byte rmtId, byte[] keyLearningParams);

	//! activate
	//! @param rmtId - remote to send to
	//! @param bitMapId - recordId to activate
	private static native int jUapiQSActivateKeymapRecord(byte rmtId, int bitMapId);

	private static native int jUapiQSSetConfigRfpalEncMethod(byte rmtId, byte uintVal);

	//! write _complete_ Keybitmap records to NVM
	//! @param rmtID - remote to send to
	 private  static native int jUapiQSwriteRecord2NVM(byte rmtID, int recIndex, byte[] fp);

	//! write _complete_ Keybitmap records to RAM
	//! @param rmtId - remote to send to
	 private static native int jUapiQSwriteRecord2RAM(byte rmtId, int bitMapType, byte[] keyBitMapRecord);


	// ******* All RAPI calls ************************************

	//! entry point for  sending RAPI cmds to   RAM   / NVM / from the Host to the remote
	//! @param rmtId - remote to send to
	//! @param nifBuffer -buffer to send
	private static native int jUapiRapiSetRecord(byte rmtId, byte[] nifBuffer);

	//! retrieve a Record from a remote
 	private static native int jUapiRapiGetRecord(byte rmtId, byte svc, byte p0, byte p1, byte p2, byte p3);

	//! retrieve the remote's updateability details
	private static native int jUapiRapiListUpgrade(byte rmtId, byte detail);

	//! remove a updateability record
	//! @param id - id supplied by ListUpgrade
	private static native int jUapiRapiRemoveRecord( byte rmtId, byte svc, int   id, byte p0, byte p1, byte p2, byte p3);

	//! remove a upgrade records
	//! @param id - id supplied by ListUpgrade or dev code
	private static native int jUapiRapiRemoveUpgrade(byte rmtId, byte svc, int id);

	private static native int jUapiRapiSendCmdData(byte rmtId, byte cmd,  byte[] data);

 	private static native int jUapiRapiTestDeviceCode(byte rmtId, byte detail, int id);

	private static native int jUapiLEDFeedback(byte rmtIndex, int duration, int period, int repeat, byte bitmask, int color);

	private static native int jUapiFinderFeedback(byte rmtId, byte pattern, int count);

	private static native int jUapiStartRemoteFinder(byte remoteId, byte ledID, int color);

	private static native int jUapiCancelFeedback(byte rmtId);
	
	/**
	 * Both getters return int, which getRemoteAttr passes straight back to its caller.
	 */
	private static native int jUapiGetRemoteAttrInt(byte rmtIndex, byte attr);
	private static native int jUapiGetRemoteAttrBool(byte rmtIndex, byte attr);
	
	/**
	 * setRemoteAttr calls these setters and ignores their int results.
	 */
	private static native int jUapiSetRemoteAttrInt(byte rmtIndex, byte attr, int iVal);
	private static native int jUapiSetRemoteAttrBool(byte rmtIndex, byte attr, boolean bVal);

	private static native int jUAPIOtaRemoveAllFiles();

	private static native void jLogByteArray(int eLevel, String msgName, String msgName2, byte[] buffPtr);
	private static native String jByteArrayToHexString(byte[] buffPtr);
	/**
	 * Receives the buffer given to UAPI_DeMultiplexer.
	 */
	private static native void jUapiDemultiplexer(byte[] str);

	private static native int jUapiGetRemoteFeatures(byte remoteIdx);

	private static native int jUapiUpgradeRemote(byte rmtIdx, byte[] ImagDir, boolean bParams);
	private static native int jUapiUpgradeCancel(byte rmtIdx);
	
	private static native int jUapiOtaSendUpdateImage(byte rmtIndex, String path, boolean bBackgroundModeOn);

	private static native int jUapiOtaSendImageInBackground(byte rmtIndex, String path, boolean backgroundModeOn);

	private static native int jUapiOtaSendCancelRequest(byte rmtIndex);

	/**
	 * The action is the int code taken from UapiOtaActivateActionType.get.
	 */
	private static native int jUapiOtaSendActivationRequest(byte rmtIndex, int action);
	
	private static native int jUapiGetUpgradeState(byte rmtIndex);
	
	private static native int jUapiOtaSetRemoteBackgroundMode(byte rmtIndex, boolean bBackgroundModeOn, boolean bOtaParams);

	private static native byte[] jUapiDecodeAudio(byte rmtIndex, byte[] msBCData);

	private static native void jUapiMSBCDecStart(byte remoteId);

	private static native void jUapiMSBCDecStop(byte remoteId);

	private static native byte[] jUapiMSBCDecode(byte remoteId, byte[] mSBCData);

	/**
	 * startAudio always calls this with 16000, true, 16 and 3.
	 */
	private static native void jUapiRequestStartAudio(byte remoteId, int sampleRate, boolean enableBuffer, int sampleSize, int codec);

	private static native void jUapiRequestStopAudio(byte remoteId);

	private static native int jUapiSendEchoRequest(byte rmtId, byte[] data);

	private static native int jUapiSendStartupSequence(byte rmtId);

	private static native void jUapiSetDebugLevel(int level);

}
