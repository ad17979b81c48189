package com.elvora.uas;

/**
 * RCU connection manager parameters
 */
public interface ICfgConnectionManager {
	/**
	 * Reports whether the configuration enables the BLE connection manager.
	 */
	boolean		isBleConnectionManagerEnabled();
}
