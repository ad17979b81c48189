/*
 * Handler interface whose single method, sendNifData, accepts a byte array.
 */
package com.elvora.libuapi;

public interface IUapiNifSendDataHandler {
	public void sendNifData(byte[] aData);
}
