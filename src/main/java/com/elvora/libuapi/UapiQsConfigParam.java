/*
 * Decodes one QuickSet configuration parameter from raw bytes and exposes its value through typed
 * getters. The constructor switches on the parameter ID, reads a boolean, byte, 16-bit or 32-bit
 * field at the start of the data, and stores it in the matching field; all other fields keep their
 * defaults. Callers must pick the getter that matches the ID's type, since each getter returns
 * only fields of its own kind and a sentinel otherwise.
 */
package com.elvora.libuapi;

@Deprecated
public class UapiQsConfigParam {

	private int mParamId;

	private boolean enable = false;
	private byte flags = 0;
	private byte supportedEnc = 0;
	private byte encMethod = 0;
	private int rfSlots = 0;
	private int sessionTimeOut = 0;
	private int maxRecordSize = 0;
	private int minRecordID = 0;
	private int maxRecordID = 0;
	private int activeKeymap = 0;
	private int rfVersion = 0;
	private boolean cfgStoreId = false;
	private int oneTimeMappingRecordId = 0;
	private byte[] product_specific_param = null;

	/**
	 * The product-specific copy is capped at one less than this, 15 bytes, so the length byte plus
	 * the copied bytes fit in 16.
	 */
	private final static int MAX_UAPI_PARAM_DATA = 16;

	/**
	 * Uses UAPI_QS_PARAM_ID_MAX, which no getter matches, so every getter returns its not-found
	 * value: false, null or -1.
	 */
	private UapiQsConfigParam() {
		mParamId = UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_MAX;
	}

	public UapiQsConfigParam(byte paramId, byte[] data) {
		// Masked to 0..255 so an ID such as 240, which is negative as a signed byte, is stored as
		// 240 for the range checks here and in getParamByteArrayValue.
		mParamId = paramId & 0xFF;

		int index = 0;

		// The switch tests the signed byte, so IDs 128 to 255 never match a case and fall to
		// default; a null data array throws, and an empty one throws on the direct byte reads.
		switch (paramId) {
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_ENABLE:
			enable = (data[index] != 0);
			break;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_FLAGS:
			flags = data[index];
			break;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_SUPPORTED_ENC:
			supportedEnc = data[index];
			break;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_ENC_METHOD:
			encMethod = data[index];
			break;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_RF_SLOTS:
			rfSlots = (int) CUtils.readU32(data, index);
			break;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_SESSION_TIMEOUT:
			sessionTimeOut = (int) CUtils.readU32(data, index);
			break;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_MAX_RECORD_SIZE:
			maxRecordSize = CUtils.readU16(data, index);
			break;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_MIN_RECORDID:
			minRecordID = CUtils.readU16(data, index);
			break;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_MAX_RECORDID:
			maxRecordID = CUtils.readU16(data, index);
			break;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_ACTIVE_KEYMAP:
			activeKeymap = CUtils.readU16(data, index);
			break;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_RF_VERSION:
			rfVersion = (int) CUtils.readU32(data, index);
			break;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_CONFIGURATION_STORE:
			cfgStoreId = (data[index] != 0);
			break;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_ONETIME_MAPPING:
			oneTimeMappingRecordId = CUtils.readU16(data, index);
			break;
		default:
			// Unknown IDs outside the product-specific range leave every field at its default.
			if (mParamId < UapiQSConfigParamIdType.QUICKSET_PRODUCT_SPECIFIC_PARAM_START|| mParamId > UapiQSConfigParamIdType.QUICKSET_PRODUCT_SPECIFIC_PARAM_END) {
				break;
			}
			// The first byte is the count of bytes that follow. Example: data {3, 0x0A, 0x0B,
			// 0x0C} for ID 240 stores {0x0A, 0x0B, 0x0C}.
			int length = data[index];

			// A length byte of 0x80 or above is negative as a signed byte and is treated as zero,
			// which leaves the array null.
			if (length < 0) {
				length = 0;
			}
			if (length > MAX_UAPI_PARAM_DATA - 1) {
				length = MAX_UAPI_PARAM_DATA - 1;
			}
			if (length > 0) {
				product_specific_param = new byte[length];
				// data must hold at least length bytes after the length byte, or arraycopy throws
				// IndexOutOfBoundsException.
				System.arraycopy(data, index + 1, product_specific_param, 0, length);
			} else {
				product_specific_param = null;
			}

			break;
		}

	}

	/**
	 * True only when the ID is ENABLE or CONFIGURATION_STORE and the stored byte was non-zero; any
	 * other ID yields false.
	 */
	public boolean getParamBooleanValue(){
		
		int paramValue = mParamId;
		
		switch(paramValue){
			case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_ENABLE:
				return enable;
				
			case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_CONFIGURATION_STORE:
				return cfgStoreId;
			default:
				break;
		}
		
		return false;
	}
	
	public byte[] getParamByteArrayValue(){

		int paramValue = mParamId;
		
		// Returns null for any ID other than 240, and also for 240 when the length byte was zero
		// or negative.
		if(paramValue >=UapiQSConfigParamIdType.QUICKSET_PRODUCT_SPECIFIC_PARAM_START && paramValue <= UapiQSConfigParamIdType.QUICKSET_PRODUCT_SPECIFIC_PARAM_END){
			return product_specific_param;
		}
		return null;
	}
	
	/**
	 * The three single-byte fields are sign-extended, so a stored 0xFF reads back as -1, the same
	 * value returned for an ID this getter does not cover.
	 */
	public int getParamByteValue(){
		
		int paramValue = mParamId;
		
		switch(paramValue){
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_FLAGS:
			return flags;
			
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_SUPPORTED_ENC:
			return supportedEnc;
			
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_ENC_METHOD:
			return encMethod;
			
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_RF_SLOTS:
			// RF_SLOTS is served here as the full int read from four bytes, not a single byte.
			return rfSlots;
			
		default:
			break;
		}
		
		return -1;
	}
	
	public int getParamId(){
		
		return mParamId;
	}
	
	/**
	 * Covers the 16-bit and 32-bit fields except RF_SLOTS, which getParamByteValue returns; any
	 * other ID gives -1.
	 */
	public int getParamIntValue(){
		
		int paramValue = mParamId;
		
		switch(paramValue){
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_SESSION_TIMEOUT:
			return sessionTimeOut;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_MAX_RECORD_SIZE:
			return maxRecordSize;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_MIN_RECORDID:
			return minRecordID;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_MAX_RECORDID:
			return maxRecordID;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_ACTIVE_KEYMAP:
			return activeKeymap;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_RF_VERSION:
			return rfVersion;
		case UapiQSConfigParamIdType.UAPI_QS_PARAM_ID_ONETIME_MAPPING:
			return oneTimeMappingRecordId;
		default:
			return -1;
		}
	}

};
