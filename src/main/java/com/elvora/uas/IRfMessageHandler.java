/*
 * Callback that receives an incoming RF message as a raw byte array.
 */
package com.elvora.uas;

public interface IRfMessageHandler {

public void onRfMessageReceived(byte[] message);

}
