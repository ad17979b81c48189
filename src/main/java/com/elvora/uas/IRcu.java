package com.elvora.uas;

import com.elvora.libuapi.UapiParam;

public interface IRcu {

	/**
	 * Callback for GetRcuParam. It receives the group and id that were requested together with the
	 * value.
	 */
	interface IRcuGetUapiParamHandler {

		void handleRcuParamRead(byte group, byte id, UapiParam value);
	}

	/**
	 * This address is the key used by IRcuManager.getIRcuForAddress.
	 */
	String getAddress();

	boolean isConnected();

	IRcuAttributes getRcuAttributes();

	ICfgSupportedRcuType getRcuMatchingConfig();

	IBatteryInfo getBatteryInfo();

	IFinderController getFinderController();

	IOtaController getOTAController();

	IVoiceController getVoiceController();

	IQSMessenger getQSMessenger();

	IRcuBleService getServiceByName(String name);

	IRapiMessenger getRapiManager();

	int getAttMtu();

	/*
	 * Virtual method, may not be implemented
	 * for all supported connection managers
	 */
	boolean		SetRcuParam(UapiParam param);

	/*
	 * Virtual method, may not be implemented
	 * for all supported connection managers
	 */
	boolean		GetRcuParam(byte group, byte id, IRcuGetUapiParamHandler callback);

	/*
	 * Virtual method, may not be implemented
	 * for all supported connection managers
	 */
	boolean		SetRcuParamToNVM(UapiParam param);
}
