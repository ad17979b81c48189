package com.elvora.libuapi;

/**
 * Holds one core parameter id, normally one of the constants below. No range check is made, so any
 * int is accepted. The ids are two blocks, 0..15 and 240..249, with nothing defined in between.
 * Values from 240 up do not fit a signed byte, so a byte cast gives a negative number.
 */
@Deprecated
public class UAPICoreConfigParamIdType {

	/** Enable */
	public static final int UAPI_CORE_PARAM_ID_ENABLE = 0;

	/** Version info */
	public static final int UAPI_CORE_PARAM_ID_VERSIONINFO = 1;

	/** Product Information */
	public static final int UAPI_CORE_PARAM_ID_PRODUCTINFO = 2;

	/** Polling Rate */
	public static final int UAPI_CORE_PARAM_ID_POLLING_RATE = 3;

	/** Get CPU HW Mapping Information */
	public static final int UAPI_CORE_PARAM_ID_CPU_HW_INFO = 4;

	/** Current Mode of Polling */
	public static final int UAPI_CORE_PARAM_ID_POLLING_STATE = 5;

	/** Loader Version Info */
	public static final int UAPI_CORE_PARAM_ID_LOADER_VER_INFO = 6;

	/** Maximum Payload */
	public static final int UAPI_CORE_PARAM_ID_MAX_PAYLOAD = 7;

	/** Secure Connection set/get */
	public static final int UAPI_CORE_PARAM_ID_SECURED = 8;

	/** MTU Size */
	public static final int UAPI_CORE_PARAM_ID_MTU_SIZE = 9;

	/** Segment 1 Version */
	public static final int UAPI_CORE_PARAM_ID_SEG1_VERSION = 10;

	/** Segment 2 Version */
	public static final int UAPI_CORE_PARAM_ID_SEG2_VERSION = 11;

	/** Segment 3 Version */
	public static final int UAPI_CORE_PARAM_ID_SEG3_VERSION = 12;

	/** Reset */
	public static final int UAPI_CORE_PARAM_ID_RESET = 13;

	/** Disconnect */
	public static final int UAPI_CORE_PARAM_ID_DISCONNECT = 14;

	/** Unpair */
	public static final int UAPI_CORE_PARAM_ID_UNPAIR = 15;

	/** TV Button Press Info */
	public static final int UAPI_CORE_PARAM_ID_TV_KEY_PRESS = 240;

	/** STB Button Press Info */
	public static final int UAPI_CORE_PARAM_ID_STB_KEY_PRESS = 241;

	/** Touch Pad Touch Info */
	public static final int UAPI_CORE_PARAM_ID_TOUCH_PAD_TOUCH = 242;

	/** Slider Touch Info */
	public static final int UAPI_CORE_PARAM_ID_SLIDER_TOUCH = 243;

	/** Remote Standby */
	public static final int UAPI_CORE_PARAM_ID_REMOTE_STANDBY = 244;

	/** Enable Finger Sensor */
	public static final int UAPI_CORE_PARAM_ID_ENABLE_FINGER_SENSOR = 245;

	/** Enroll User */
	public static final int UAPI_CORE_PARAM_ID_ENROLL_USER = 246;

	/** Identify Fingerprint */
	public static final int UAPI_CORE_PARAM_ID_IDENTIFY_FINGERPRINT = 247;

	/** Delete Template ID */
	public static final int UAPI_CORE_PARAM_ID_DELETE_TEMPLATE_ID = 248;

	/** Delete All Template IDs */
	public static final int UAPI_CORE_PARAM_ID_DELETE_ALL_TEMPLATE_ID = 249;

	/**
	 * Only the constructor and set() write this value. get() returns it unchanged.
	 */
	private int mValue;

	public UAPICoreConfigParamIdType(int value) {
		mValue = value;
	}

	public int get() {
		return mValue;
	}

	public void set(int value) {
		mValue = value;
	}

}
