/*
 * BLE connection parameters that add the HID report ids for voice input and UAPI input and output.
 */
package com.elvora.uas;

public interface ICfgRcuBleHidConnectionParams extends ICfgRcuBleConnectionParams {

	int	getVoiceInReportId();

	int	getUapiInReportId();

	int getUapiOutReportId();
}
