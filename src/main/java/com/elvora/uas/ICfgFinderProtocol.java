package com.elvora.uas;

/**
 * RCU finder comands protocol configuration
 * parameters
 */
public interface ICfgFinderProtocol {
	/**
	 * Unspecified finder protocol
	 */
	public final static int FINDER_PROTO_UNKNOWN = 0;
	/**
	 * UAPI finder protocol
	 */
	public final static int FINDER_PROTO_UAPI	 = 1;
	/**
	 * GATT immediate alert service protocol
	 */
	public final static int FINDER_PROTO_BLE	 = 2;
}
