package com.elvora.libuapi;

/**
 * Only constants. Valid ids are 0..5; UAPI_OTA_PARAM_ID_MAX is the count, not an id.
 */
@Deprecated
public class UAPIOtaConfigParamIdType {

	/** Enable */
	public static final int UAPI_OTA_PARAM_ID_ENABLE = 0;

	/** Default Length */
	public static final int UAPI_OTA_PARAM_ID_DEFAULT_LEN = 1;

	/** RCU Timeout */
	public static final int UAPI_OTA_PARAM_ID_RCU_TIMEOUT = 2;

	/** Host Timeout */
	public static final int UAPI_OTA_PARAM_ID_HOST_TIMEOUT = 3;

	/** Background Mode */
	public static final int UAPI_OTA_PARAM_ID_BKGD_MODE = 4;

	/** Use CRC32 */
	public static final int UAPI_OTA_PARAM_ID_USE_CRC32 = 5;

	/** Maximum number of parameters */
	public static final int UAPI_OTA_PARAM_ID_MAX = 6;

}
