/*
 * BLE connection parameters that supply the service UUID and the in, out, voice-in and Vlm UUIDs
 * used for a Uug connection.
 */
package com.elvora.uas;

import java.util.UUID;

public interface ICfgRcuBleUugConnectionParams extends ICfgRcuBleConnectionParams {

	UUID	getUugServiceUuid();

	UUID	getUugInUuid();

	UUID	getUugOutUuid();

	UUID	getVoiceInUuid();

	UUID	getVlmUuid();

	@Override
	ICfgRcuBleParams getBleParams();
}
