/*
 * BLE link settings: the ATT MTU exchange size and whether that exchange is available.
 */
package com.elvora.uas;

public interface ICfgRcuBleParams {

	public final static int DEFAULT_ATT_MTU_SIZE = 27;

	int		getAttMtuExchangeSize();

	boolean	isAttMtuExchangeAvailable();
}
