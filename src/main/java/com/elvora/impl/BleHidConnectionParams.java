/*
 * Holds the settings for a UAPI-over-BLE-HID connection: a BLE parameter object plus three HID
 * report ids, read through the interface getters and set through package-private setters. The
 * constructor passes every value through those setters, so a null BLE parameter object is replaced
 * before any getter or describe() reads it.
 */
package com.elvora.impl;

import com.elvora.uas.ICfgRcuBleHidConnectionParams;
import com.elvora.uas.ICfgRcuBleParams;

public class BleHidConnectionParams 
implements ICfgRcuBleHidConnectionParams {

	private BleParamsImpl bleParams = null;

	// Note: These default to -1(not used).
	private int uapiInReportId = -1;
	private int uapiOutReportId = -1;
	private int voiceInReportId = -1;

	public BleHidConnectionParams(BleParamsImpl bleParams, int uapiInId, int uapiOutId, int voiceInId) {
		super();
		setBleParams(bleParams);
		setUapiInReportId(uapiInId);
		setUapiOutReportId(uapiOutId);
		setVoiceInReportId(voiceInId);
	}

	/**
	 * Builds a multi-line text: the BLE parameter description first, then one line per report id,
	 * skipping any id below zero, so the -1 default adds no line.
	 */
	String describe() {
		StringBuilder sb = new StringBuilder("UAPI-Over-BLE-HID: \n");

		sb.append(bleParams.describe());
		
		int in = getUapiInReportId();
		if (0 <= in) {
			sb.append("  Uapi In Report Id: ").append(in).append("\n");
		}

		int out = getUapiOutReportId();
		if (0 <= out) {
			sb.append("  Uapi Out Report Id: ").append(out).append("\n");
		}

		int voice = getVoiceInReportId();
		if (0 <= voice) {
			sb.append("  Voice In Report Id: ").append(voice).append("\n");
		}

		return sb.toString();
	}


	/**
	 * Returns the fixed protocol value 2 whatever the stored ids are.
	 */
	@Override
	public int getConnectionProto() {
		return 2;
	}

	@Override
	public ICfgRcuBleParams getBleParams() {
		return bleParams;
	}

	@Override
	public int getUapiInReportId() {
		return uapiInReportId;
	}

	@Override
	public int getUapiOutReportId() {
		return uapiOutReportId;
	}

	@Override
	public int getVoiceInReportId() {
		return voiceInReportId;
	}

	void setUapiInReportId(int uapiInReportId) {
		this.uapiInReportId = uapiInReportId;
	}

	void setBleParams(BleParamsImpl bleParams) {
		// If no BLE params are given, fall back to default ones.
		this.bleParams = (null == bleParams ? new BleParamsImpl(false) : bleParams);
	}

	void setUapiOutReportId(int uapiOutReportId) {
		this.uapiOutReportId = uapiOutReportId;
	}

	void setVoiceInReportId(int voiceInReportId) {
		this.voiceInReportId = voiceInReportId;
	}
}
