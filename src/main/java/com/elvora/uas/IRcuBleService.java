/*
 * A remote's BLE service, identified by UUID and name, whose characteristics are looked up by
 * name. Each characteristic can be read or written either blocking or asynchronously with a
 * timeout. Asynchronous read and write outcomes and notifications arrive through the value
 * callback set on that characteristic.
 */
package com.elvora.uas;

import java.util.UUID;

public interface IRcuBleService {

interface IRcuBleCharacteristicValueCbk {
	void onNotification(byte[] data);
	void onRead(boolean success, byte[] data);
	void onWritten(boolean success);
}

interface IRcuBleCharacteristic  {
	UUID 		getUuid();
	String    	getName();
	int   		getPermissions();
	boolean 	isWritable();
	boolean 	isReadable();
	boolean 	write(byte[] data);
	byte[]		read();
	boolean 	writeAsync(byte[] data, int timeout);
	boolean 	readAsync(int timeout);
	boolean 	setValueCallback(IRcuBleCharacteristicValueCbk cbk);
}

UUID 	getUuid();

String	getName();

IRcuBleCharacteristic getCharacteristicByName(String name);
}
