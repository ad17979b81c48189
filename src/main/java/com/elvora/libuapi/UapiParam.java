package com.elvora.libuapi;

import java.security.InvalidParameterException;

/**
 * Holds one param value tagged with an application ID and a param ID, each 0..255. The value
 * length always stays within [mMinLen, mMaxLen].
 */
public class UapiParam {
  /** The application ID */
  protected int mAppId = 0;

  /** The parameter ID within the application */
  protected int mParamId = 0;

  /** The readable status of the param */
  protected boolean mReadable = true;

  /** The writeable status of the param */
  protected boolean mWritable = true;

  /** The minimum length, inclusive */
  protected int mMinLen;

  /** The maximum length, inclusive */
  protected int mMaxLen;

  /** The param value */
  protected byte[] mValue;

  /**
   * The constructor to create the param by assigning app ID and param ID, and its min/max length and value.
   *
   * @param appId the application ID
   * @param paramId the parameter ID
   * @param minLen the min length for the param value (inclusive)
   * @param maxLen the max length for the param value (inclusive)
   * @param value the param value, the byte array. The length will be adjusted
   *        to the range between min/max length if necessary.
   */
  protected UapiParam(int appId, int paramId, int minLen, int maxLen, byte[] value) {
    mMinLen = minLen;
    mMaxLen = maxLen;

    // The checks run in this order, and the first one that fails decides the message. They enforce
    // 0 <= minLen <= maxLen.
    if (minLen < 0)
      throw new InvalidParameterException("negative min-len, app-id: " + appId + ", param-id: " + paramId);

    if (maxLen < 0)
      throw new InvalidParameterException("negative max-len, app-id: " + appId + ", param-id: " + paramId);

    if (maxLen < minLen)
      throw new InvalidParameterException("max-len less than min-len, app-id: " + appId + ", param-id: " + paramId);

    // Both IDs must fit in one unsigned byte.
    if (appId < 0 || appId > 255)
      throw new InvalidParameterException("app-id: " + appId);

    if (paramId < 0 || paramId > 255)
      throw new InvalidParameterException("param-id: " + paramId);

    /* If value is empty, create a zero filled byte array */
    if (value == null || value.length == 0) {
      // A null or empty value becomes minLen zero bytes, which is an empty array when minLen is 0,
      // so it always passes the range check below.
      value = new byte[minLen];
    }

    /* If value's length is not between min and max length, adjust accordingly */
    if (value.length < minLen || value.length > maxLen) {
      // Short values are zero-padded at the end, and long ones keep only their leading bytes. With
      // the default 1..15 range, a 20-byte value keeps bytes 0..14. A value that already fits is
      // stored as the caller's own array, not a copy.
      byte[] v = null; // New value
      if (value.length < minLen) {
        v = new byte[minLen];
        System.arraycopy(value, 0, v, 0, value.length);
        value = v;
      }
      else if (value.length > maxLen) {
        v = new byte[maxLen];
        System.arraycopy(value, 0, v, 0, maxLen);
        value = v;
      }
    }

    /* Assign variables */
    mAppId = appId;
    mParamId = paramId;
    mValue = value;
  }

  /**
   * The constructor to create the param using the default minimum and maximum length.
   *
   * @param appId the application ID
   * @param paramId the parameter ID
   * @param value the param value, the byte array. The length will be adjusted
   *        to the default range between min/max length if necessary.
   */
  protected UapiParam(int appId, int paramId, byte[] value) {
    // The default range is 1..15 bytes, so a null or empty value becomes a single zero byte.
    this(appId, paramId, 1, 15, value);
  }

  /**
   * Create a param object according to the application ID. The param ID is
   * application dependent. This method will call CoreParam.createCoreParam(),
   * OtaParam.createOtaParam(), QuicksetParam.createQuicksetParam() or
   * AudioParam.createAudioParam() for further creation based on the input appId.
   *
   * @param appId the application ID
   * @param paramId the parameter ID
   * @param value the byte array of the param value
   * @return the param object
   *
   */
  public static UapiParam createUapiParam(int appId, int paramId, byte[] value) {
    UapiParam uapiParam = null;

    // Core, OTA, QuickSet and audio app IDs go to their own factories. Any other app ID builds a plain UapiParam
    // with the default length range.
    switch (appId) {
    case FeatureIdType.UAPIFeatureIDGeneralServices: // core
      uapiParam = CoreParam.createCoreParam(paramId, value);
      break;
    case FeatureIdType.UAPIFeatureIDOTA:
      uapiParam = OtaParam.createOtaParam(paramId, value);
      break;
    case FeatureIdType.UAPIFeatureIDQuickSet:
      uapiParam = QuicksetParam.createQuicksetParam(paramId, value);
      break;
    case FeatureIdType.UAPIFeatureIDAudio:
      uapiParam = AudioParam.createAudioParam(paramId, value);
      break;
    default:
      uapiParam = new UapiParam(appId, paramId, value);
    }

    return uapiParam;
  }

  /**
   * Get the read status of the param from its application. Params of other
   * applications are readable.
   * @param appId the application ID
   * @param paramId the parameter ID
   *
   * @return true or false
   */
  public static boolean isReadable(int appId, int paramId) {
    // An app ID with no case here is reported readable.
    boolean b = true;

    switch (appId) {
    case FeatureIdType.UAPIFeatureIDGeneralServices: // core
      b = CoreParam.isReadable(paramId);
      break;
    case FeatureIdType.UAPIFeatureIDOTA:
      b = OtaParam.isReadable(paramId);
      break;
    case FeatureIdType.UAPIFeatureIDQuickSet:
      b = QuicksetParam.isReadable(paramId);
      break;
    case FeatureIdType.UAPIFeatureIDAudio:
      b = AudioParam.isReadable(paramId);
      break;
    }

    return b;
  }

  /**
   * Get the writable status of the param from its application. Params of other
   * applications are writable.
   * @param appId the application ID
   * @param paramId the parameter ID
   *
   * @return true or false
   */
  public static boolean isWritable(int appId, int paramId) {
    // An app ID with no case here is reported writable.
    boolean b = true;

    switch (appId) {
    case FeatureIdType.UAPIFeatureIDGeneralServices: // core
      b = CoreParam.isWritable(paramId);
      break;
    case FeatureIdType.UAPIFeatureIDOTA:
      b = OtaParam.isWritable(paramId);
      break;
    case FeatureIdType.UAPIFeatureIDQuickSet:
      b = QuicksetParam.isWritable(paramId);
      break;
    case FeatureIdType.UAPIFeatureIDAudio:
      b = AudioParam.isWritable(paramId);
      break;
    }

    return b;
  }

  /**
   * Get the application ID
   *
   * @return the application ID
   */
  public final int getAppId() {
    return this.mAppId;
  }

  /**
   * Get the byte array of the param value
   *
   * @return the byte array of the param value
   */
  public final byte[] getBytes() {
    // Returns the stored array itself, so a caller changing it changes this param.
    return this.mValue;
  }

  /**
   * Get the parameter ID within its application
   *
   * @return the parameter ID
   */
  public final int getParamId() {
    return this.mParamId;
  }

  /**
   * Check if the param is readable.
   *
   * @return true if it can be read, otherwise false
   */
  public boolean isReadable() {
    return mReadable;
  }

  /**
   * Check if the param is writable.
   *
   * @return true if can be written, otherwise false
   */
  public boolean isWritable() {
    return mWritable;
  }
}
