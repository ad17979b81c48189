/*
 * Wraps one int choice of accepting (0) or discarding (1) an activation, with get and set access.
 */
package com.elvora.libuapi;

public class UapiOtaActivateActionType {

	public static final int UAPI_OTA_ACTIVATE_ACTION_ACCEPT = 0;
	public static final int UAPI_OTA_ACTIVATE_ACTION_DISCARD = 1;

	private int mValue;

	public UapiOtaActivateActionType(int value) {
		mValue = value;
	}

	public int get() {
		return mValue;
	}

	public void set(int value) {
		mValue = value;
	}

}
