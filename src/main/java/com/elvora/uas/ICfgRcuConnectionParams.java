/*
 * Base connection parameter set whose getConnectionProto reports one of the CONNECTION_PROTO_
 * constants below, with 0 meaning unknown.
 */
package com.elvora.uas;

public interface ICfgRcuConnectionParams {

	public final static int		CONNECTION_PROTO_UNKNOWN   = 0;
	public final static int		CONNECTION_PROTO_BLE_UUG   = 1;
	public final static int		CONNECTION_PROTO_BLE_HID   = 2;

	public int				getConnectionProto();
}
