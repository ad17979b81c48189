package com.elvora.uas;

/**
 * This is an extension to the IConnectionManager
 * interface that provided additional methods
 * (like pair and unpair) needed for specific for
 * BLE devices
 */
public interface IBleConnectionManager extends IConnectionManager {
	/**
	 * Pair with specified BLE remote
	 *
	 * @param address	MAC address of the peer BLE remote
	 * @return	successful/not indication
	 */
	boolean Pair(String address);

	/**
	 * Unpair with specified BLE remote
	 *
	 * @param address	MAC address of the peer BLE remote
	 * @return	successful/not indication
	 */
	boolean Unpair(String address);
}
