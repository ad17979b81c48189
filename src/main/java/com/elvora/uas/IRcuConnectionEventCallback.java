/*
 * Receives an RCU's address when it connects and when it disconnects.
 */
package com.elvora.uas;

public interface IRcuConnectionEventCallback {

	void onRcuConnected(String address);

	void onRcuDisconnected(String address);
}
