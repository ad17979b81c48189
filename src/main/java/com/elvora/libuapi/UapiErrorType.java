/*
 * Holds an error report laid out as feature id, remote id and error code bytes, then a length byte
 * and that many data bytes. The array constructor parses it, the copy constructor duplicates it
 * with a fresh data array, and getBytes writes the same 4-byte-header layout back.
 */
package com.elvora.libuapi;

public class UapiErrorType {

	byte   mFeatureId;
    byte   mRemoteId;
    byte   mErrorCode;
    byte[] mData;
	
	public UapiErrorType( byte[] errorData)
	{
	    int fieldIdx = 0;
	    mFeatureId = errorData[fieldIdx++];
	    mRemoteId  = errorData[fieldIdx++];
	    mErrorCode = errorData[fieldIdx++];
	    int length = errorData[fieldIdx++];
	    // The length byte is signed, so only 0 to 127 pass, and the data must fit after the 4-byte
	    // header. For example, length 3 needs at least 7 bytes; otherwise mData stays null.
	    if (length >= 0 && length <= 127 && length <= errorData.length - fieldIdx)
	    {
	    	mData = new byte[length];
	    	System.arraycopy(errorData, fieldIdx, mData, 0, length);
	    }
	    
	}
	
	public UapiErrorType(UapiErrorType param) {
		this.mFeatureId = param.mFeatureId;
		this.mRemoteId = param.mRemoteId;
		this.mErrorCode = param.mErrorCode;
		
		this.mData = new byte[param.mData.length];
		System.arraycopy(param.mData, 0, this.mData, 0, param.mData.length);
	}
	
	public byte[] getBytes()
	{
	    byte[] bytes;
	    
	    int size = 4 + mData.length;
	    bytes = new byte[size];
	    
	    int fieldIdx = 0;
	    bytes[fieldIdx++] = mFeatureId;
	    bytes[fieldIdx++] = mRemoteId;
	    bytes[fieldIdx++] = mErrorCode;
	    
	    bytes[fieldIdx++] = (byte)mData.length;
		System.arraycopy(mData, 0, bytes, fieldIdx, mData.length);
	    
	    return bytes;
	}
	
	public byte getErrorCode() {
		return mErrorCode;
	}

	public byte[] getErrorData() {
		return mData;
	}

	public byte getFeatureId() {
		return mFeatureId;
	}

	public byte getRemoteId() {
		return mRemoteId;
	}

	public void setErrorCode(byte errorCode) {
		mErrorCode = errorCode;
	}

	public void setErrorData(byte[] data) {
		this.mData = data;
	}

	public void setFeatureId(byte featureId) {
		this.mFeatureId = featureId;
	}

	public void setRemoteId(byte remoteId) {
		this.mRemoteId = remoteId;
	}

}
