/*
 * Callback interface whose single method cbk receives a raw byte array.
 */
package com.elvora.libuapi;

public interface IUapiFeatureDataHandler {

    public void cbk(byte[] aData);

}
