/*
 * Holds the numeric IDs of QuickSet configuration parameters as constants and wraps a single
 * mutable int through get and set. IDs 0 to 12 name fixed parameters; the product-specific range
 * starts and ends at 240, so it covers only that one ID. UapiQsConfigParam switches on these
 * constants to decode raw bytes.
 */
package com.elvora.libuapi;

@Deprecated
public class UapiQSConfigParamIdType {
  public static final int UAPI_QS_PARAM_ID_ENABLE=0;
  public static final int UAPI_QS_PARAM_ID_FLAGS=1;

  public static final int UAPI_QS_PARAM_ID_SUPPORTED_ENC=2;
  public static final int UAPI_QS_PARAM_ID_ENC_METHOD=3;

  public static final int UAPI_QS_PARAM_ID_RF_SLOTS=4;

  public static final int UAPI_QS_PARAM_ID_SESSION_TIMEOUT=5;
  public static final int UAPI_QS_PARAM_ID_MAX_RECORD_SIZE=6;
  public static final int UAPI_QS_PARAM_ID_MIN_RECORDID=7;
  public static final int UAPI_QS_PARAM_ID_MAX_RECORDID=8;

  public static final int UAPI_QS_PARAM_ID_ACTIVE_KEYMAP=9;

  public static final int UAPI_QS_PARAM_ID_RF_VERSION=10;
  public static final int UAPI_QS_PARAM_ID_CONFIGURATION_STORE=11;

  public static final int UAPI_QS_PARAM_ID_ONETIME_MAPPING=12;

  /**
   * One past the last fixed ID; UapiQsConfigParam's private constructor uses it as an ID that no
   * getter matches.
   */
  public static final int UAPI_QS_PARAM_ID_MAX=13;

  // product specific param id range
  public static final int QUICKSET_PRODUCT_SPECIFIC_PARAM_START=240;
  public static final int QUICKSET_PRODUCT_SPECIFIC_PARAM_END=240;

  private int mValue;

  public UapiQSConfigParamIdType(int val)
  {
    mValue = val;
  }

  public int get() {
    return mValue;
  }

  public void set(int val) {
    mValue = val;
  }

};
