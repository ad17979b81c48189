/*
 * Splits a feature data message into three parts: a remote id from byte 0, a feature id object
 * built from byte 1, and the feature's data, which is every byte from index 2 to the end.
 */
package com.elvora.libuapi;

public class UapiFeatureDataType {
	
	/**
	 * Data starts after the one-byte remote id and the one-byte feature id.
	 */
	private static final int FEATURE_DATA_INDEX = 0x02;
	
	public static final int UAPIFeatureIDGeneralServicesLen = 0;
	public static final int UAPIFeatureIDOTALen = 1;
	public static final int UAPIFeatureIDRemoteAPILen = 17;
	public static final int UAPIFeatureIDUserActivityLen = 32;
	public static final int UAPIFeatureIDUrcKeyLen = 33;
	public static final int UAPIFeatureIDTextLen = 34;
	public static final int UAPIFeatureIDRemoteFinderLen = 37;
	public static final int UAPIFeatureIDAbsolutePositionLen = 52;
	public static final int UAPIFeatureIDHighResAbsolutePositionLen = 53;
	public static final int UAPIFeatureIDHighResRelativeMotionLen = 51;
	public static final int UAPIFeatureIDRelativeMotionLen = 50;
	public static final int UAPIFeatureIDAudioLen = 54;
	public static final int UAPIFeatureIDAnyMotionLen = 48;
	public static final int UAPIFeatureIDOrientationLen = 49;
	public static final int UAPIFeatureIDRawAccelerometerLen = 65;
	public static final int UAPIFeatureIDTestModeLen = 80;
	public static final int UAPIFeatureIDBatteryStatusLen = 67;
	public static final int UAPIFeatureIDRawSensorDataLen = 68;

     public UapiFeatureDataType(byte[] featureData){

        mRemoteId = featureData[0];
        mFeatureId =  new FeatureIdType(featureData[1]);
        
        // Everything past the header is copied, so a 10-byte message gives 8 data bytes and a
        // 2-byte message gives an empty array.
        int len = featureData.length - FEATURE_DATA_INDEX;
 	   
        mFeatureData = new byte[len];
 	   
 	   	System.arraycopy(featureData, FEATURE_DATA_INDEX, mFeatureData, 0, mFeatureData.length);
    }
     
     public byte mRemoteId;
     public FeatureIdType mFeatureId;
     public byte[] mFeatureData;

}
