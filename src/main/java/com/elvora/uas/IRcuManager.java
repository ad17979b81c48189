package com.elvora.uas;

import java.util.List;

public interface IRcuManager {

	List<IRcu>	getConnectedRcuList();

	IRcu		getIRcuForAddress(String address);

	/**
	 * Return the session ID for a specific device identified by MAC address. Session ID can be any 64-bit number as long as it is unique and does not get updated unless device is physically reset
	 *
	 * @param address of device
	 */
	long 			getSession(String address);

	/**
	 * Add and remove take the same callback instance, and each reports success as a boolean.
	 */
	boolean 		addRcuConnectionEventCallback(IRcuConnectionEventCallback cb);

	boolean 		removeRcuConnectionEventCallback(IRcuConnectionEventCallback cb);
}
