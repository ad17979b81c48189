/*
 * Parses and rebuilds a received parameter list laid out as a remote id byte, an app id byte, a
 * length byte, then that many parameter bytes. The buffer constructor reads this layout, the copy
 * constructor duplicates it into a fresh array, and getBytes writes the same 3-byte-header layout
 * back.
 */
package com.elvora.libuapi;

public class UAPIConfigRxedParamListType {
	public static final int UAPI_CONFIG_PARAM_RXED_MAX = 64;

	private byte mRemoteId;
	private byte mAppId;
	private byte[] mList;

	public UAPIConfigRxedParamListType(byte[] buffer) {

		mRemoteId = buffer[0];
		mAppId = buffer[1];

		int length = buffer[2];
		// The length byte is signed, so 0x80 and up read as negative and fail. Only 0 to 64 bytes
		// that fit after the header are kept: length 5 needs at least 8 buffer bytes, and
		// otherwise mList stays null.
		if (length >= 0 && length <= UAPI_CONFIG_PARAM_RXED_MAX && length <= buffer.length - 3) {
			mList = new byte[length];
			System.arraycopy(buffer, 3, mList, 0, length);
		}
	}

	public UAPIConfigRxedParamListType(UAPIConfigRxedParamListType param) {
		this.mRemoteId = param.mRemoteId;
		this.mAppId = param.mAppId;
		this.mList = new byte[param.mList.length];
		System.arraycopy(param.mList, 0, this.mList, 0, param.mList.length);
	}

	public byte getAppId() {
		return mAppId;
	}

	public byte[] getBytes() {
		int length = mList.length;
		byte[] buffer = new byte[length + 3];
	    
		buffer[0] = mRemoteId;
		buffer[1] = mAppId;
		buffer[2] = (byte) length;

		System.arraycopy(mList, 0, buffer, 3, length);
		return buffer;
	}

	public byte[] getParamList() {
		return mList;
	}

	public byte getRemoteId() {
		return mRemoteId;
	}

	public void setAppId(byte mAppId) {
		this.mAppId = mAppId;
	}

	public void setParamList(byte[] mList) {
		this.mList = mList;
	}

	public void setRemoteId(byte mRemoteId) {
		this.mRemoteId = mRemoteId;
	}

}
