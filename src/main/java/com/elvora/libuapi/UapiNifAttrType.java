/*
 * Carries one network interface attribute: an id from the UAPI_NIF_ATTR_ constants paired with
 * either an int, a boolean or a send-data callback. Which one depends on the constructor used.
 * Only the field set by that constructor is meaningful, and the others keep their defaults of 0,
 * false or null.
 */
package com.elvora.libuapi;

public class UapiNifAttrType {

	/**
	 * Interface kind ids run from 0 to 5, and 6 serves both as the invalid marker and as the
	 * count.
	 */
	public class UapiNifIdType {
		public static final int UAPI_RF4CE_NIF = 0;
		public static final int UAPI_BLE_NIF = 1;
		public static final int UAPI_WFD_NIF = 2;
		public static final int UAPI_HID_NIF = 3;
		public static final int UAPI_ETH_NIF = 4;
		public static final int UAPI_ZRC2_NIF = 5;

		public static final int UAPI_NIF_INVALID = 6;

		public static final int UAPI_NIF_MAX = 6;;
	}

	public static final int UAPI_NIF_ATTR_ID = 0;
	public static final int UAPI_NIF_ATTR_MTU = 1;
	public static final int UAPI_NIF_ATTR_BYPASSQUEUE = 2;
	public static final int UAPI_NIF_ATTR_SENDER = 3;
    public static final int UAPI_NIF_ATTR_OTA_ENABLED = 4;
	public static final int UAPI_NIF_ATTR_RAPI_EANBLED = 5;
	public static final int UAPI_NIF_ATTR_MAX = 6;
	private IUapiNifSendDataHandler mHandler;

	private int attr;
	private int mIntVal;
	private boolean mBoolVal;

	public UapiNifAttrType(int attr, int intVal) {
		this.attr = attr;
		this.mIntVal = intVal;
	}

	public UapiNifAttrType(int attr, IUapiNifSendDataHandler cbk) {
		this.attr = attr;
		this.mHandler = cbk;
	}

	public UapiNifAttrType(int attr, boolean boolVal) {
		this.attr = attr;
		this.mBoolVal = boolVal;
	}

	public int getAttr() {
		return attr;
	}

	public boolean getBoolVal() {
		return mBoolVal;
	}

	public IUapiNifSendDataHandler getCbk() {
		return mHandler;
	}

	public int getIntVal() {
		return mIntVal;
	}

}
