/*
 * Wraps a single feature-identifier byte and lists the known feature ID bytes as constants. The
 * parameter classes pass these constants to UapiParam when building objects, as AudioParam does
 * with the audio ID and CoreParam with the general-services ID.
 */
package com.elvora.libuapi;

public class FeatureIdType {
    /**
     * Package-private, so other classes in this package read it directly; the constructor stores
     * any byte without checking it against the constants below.
     */
    byte mValue;

    public static final byte UAPIFeatureIDGeneralServices = 0x00;
    public static final byte UAPIFeatureIDOTA = 0x01;
    public static final byte UAPIFeatureIDTestMode = 0x50;

    public static final byte UAPIFeatureIDRemoteAPI = 0x11;
    public static final byte UAPIFeatureIDRFDB = 0x12;

    public static final byte UAPIFeatureIDQuickSet = 0x13;

    public static final byte UAPIFeatureIDAudio = 0x36;
    public static final byte UAPIFeatureIDStorage = 0x37;
    public static final byte UAPIFeatureIDRemoteFinder = 0x25;
    public static final byte UAPIFeatureIDUrcKey = 0x21;
    public static final byte UAPIFeatureIDText = 0x22;
    public static final byte UAPIFeatureIDUserActivity = 0x20;

    public static final byte UAPIFeatureIDRawAccelerometer = 0x41;
    public static final byte UAPIFeatureIDRawSensorData = 0x44;

    public static final byte UAPIFeatureIDAnyMotion = 0x30;
    public static final byte UAPIFeatureIDOrientation = 0x31;
    public static final byte UAPIFeatureIDRelativeMotion = 0x32;
    public static final byte UAPIFeatureIDHighResRelativeMotion = 0x33;

    public static final byte UAPIFeatureIDAbsolutePosition = 0x34;
    public static final byte UAPIFeatureIDHighResAbsolutePosition = 0x35;

    public static final byte UAPIFeatureIDBatteryStatus = 0x43;

    public FeatureIdType(byte aValue) {
        mValue = aValue;
    }
}
