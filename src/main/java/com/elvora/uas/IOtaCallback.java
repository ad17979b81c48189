/*
 * Callback for a firmware update: onOtaProgress reports the percent done, and onOtaFinished
 * receives one of the OTA_ codes, with 0 meaning success and low battery kept apart from a generic
 * failure.
 */
package com.elvora.uas;

public interface IOtaCallback {
	public final static int	OTA_SUCCESS 	 = 0;
	public final static int OTA_TIMEDOUT	 = 1;
	public final static int OTA_CANCELLED	 = 2;
	public final static int OTA_INTERRUPTED	 = 3;
	public final static int OTA_FAILED		 = 4;
	public final static int OTA_LOW_BATT	 = 5;

	void onOtaProgress(int percentDone);

	void onOtaFinished(int result);
}
