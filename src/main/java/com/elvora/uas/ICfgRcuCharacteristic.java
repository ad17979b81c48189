/*
 * Configured characteristic: its UUID and name, whether it allows read or write, and whether to
 * subscribe to indications or notifications.
 */
package com.elvora.uas;

import java.util.UUID;

public interface ICfgRcuCharacteristic {

	UUID 		getUuid();

	String		getName();

	boolean		hasRead();

	boolean		hasWrite();

	boolean		subscribeIndications();

	boolean		subscribeNotifications();
}
