package com.elvora.uas;

public interface IRcuAttributes {
	/*
   * GATT Device Information Characteristics properties
   */
	String getModelNum();
	String getSerialNum();
	String getHardwareVersion();
	String getFirmwareVersion();
	String getSoftwareVersion();
	/**
	 * Numeric product and vendor ids, separate from the hex-string form returned by getPnpId.
	 */
	int	   getPid();
	int	   getVid();

	/*
	 * Containing value as defined per BT spec but as
	 * hex string. Likely not useful. Developers should
	 * use PID, VID and extension versions.
	 */
	String getPnpId();

	/*
	 * System Id characteristic as defined per BT spec.
	 * BT address is used for this value.
	 */
	String getSystemId();
	String getRcuName();
	String getManufacturerName();
}
