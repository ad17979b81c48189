/*
 * Wraps one int over-the-air upgrade status. The constants number the states 0 to 12, from none
 * through started, in progress and complete, to failure, cancel, timeout and the cancel and
 * activate request outcomes.
 */
package com.elvora.libuapi;

public class UapiOtaDownloadStatusType {

	public static final int OTA_UPGRADE_NONE = 0;

	public static final int OTA_UPGRADE_STARTED = 1;

	public static final int OTA_UPGRADE_IN_PROGRESS = 2;

	public static final int OTA_UPGRADE_COMPLETE = 3;

	public static final int OTA_UPGRADE_FAILED = 4;
	public static final int OTA_UPGRADE_FAILED_LOW_BATTERY = 5;

	public static final int OTA_UPGRADE_CANCELLED = 6;

	public static final int OTA_UPGRADE_TIMEDOUT = 7;

	public static final int OTA_UPGRADE_BKGD_MODE_IN_PROGRESS = 8;

	public static final int OTA_UPGRADE_CANCEL_REQ_SUCCESS = 9;

	public static final int OTA_UPGRADE_CANCEL_REQ_FAILED = 10;

	public static final int OTA_UPGRADE_ACTIVATE_REQ_SUCCESS = 11;

	public static final int OTA_UPGRADE_ACTIVATE_REQ_FAILED = 12;

	/**
	 * Lies outside the 0 to 12 range used by the other states.
	 */
	public static final int OTA_UPGRADE_FORCED = 1024;

	private int value;

	public UapiOtaDownloadStatusType(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}

	public void set(int value) {
		this.value = value;
	}

}
