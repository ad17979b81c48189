/*
 * Connection parameters that also expose BLE-specific link settings through getBleParams.
 */
package com.elvora.uas;

public interface ICfgRcuBleConnectionParams extends ICfgRcuConnectionParams {

	ICfgRcuBleParams	getBleParams();
}
