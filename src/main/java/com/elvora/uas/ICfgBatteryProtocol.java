package com.elvora.uas;

/**
 * RCU battery protocol type configuration
 * parameters
 */
public interface ICfgBatteryProtocol {
	/**
	 * Unspecified battery protocol
	 */
	public final static int BATTERY_PROTO_UNKNOWN = 0;
	/**
	 * UAPI battery protocol
	 */
	public final static int BATTERY_PROTO_UAPI	  = 1;
	/**
	 * GATT battery level service protocol
	 */
	public final static int BATTERY_PROTO_BLE	  = 2;
}
