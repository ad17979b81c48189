/*
 * Configured service: its UUID, its name and the descriptions of its characteristics.
 */
package com.elvora.uas;

import java.util.UUID;

public interface ICfgRcuService {

	ICfgRcuCharacteristic[] getCaracteristics();

	UUID	getUuid();

	String	getName();
}
