/*
 * Carries one flag, fixed at construction, that says whether the BLE connection manager is
 * enabled; describe() renders it as a one-line Enable or Disable text.
 */
package com.elvora.impl;

import com.elvora.uas.ICfgConnectionManager;

public class ConnectionManagerConfig implements ICfgConnectionManager {

    private boolean bleEnabled;

	public ConnectionManagerConfig(boolean bleEnabled) {
		this.bleEnabled = bleEnabled;
	}

	String describe() {
		StringBuilder sb = new StringBuilder("Connection Manager Cfg: ");
		sb.append("BLE: ").append(this.bleEnabled?"Enable":"Disable").append("\n");
		return sb.toString();
	}

	@Override
	public boolean isBleConnectionManagerEnabled() {
		return bleEnabled;
	}
}
