/*
 * Decodes an upgrade status record starting at dataIndex: the status byte at offset 0, the current
 * byte count at 2, the total byte count at 6, and a 4-byte software version copied from offset 10.
 */
package com.elvora.libuapi;

public class UapiOtaStatusType {
	

	public UapiOtaDownloadStatusType status;
	public int current_byte;
	public int total_bytes;

	public byte[] swVersion;
	
	/**
	 * Offsets are relative to dataIndex, and byte 1 is skipped.
	 */
	static private final int CURRENT_BYTE_INDEX = 0x02;
	static private final int TOTAL_BYTE_INDEX =   0x06;
	static private final int SW_VERSION_INDEX =   0xA;
	static private final int SW_VERSION_LEN = 4;
	
	public UapiOtaStatusType(byte[] otaStatus, int dataIndex){
		
		//Byte 0
		// Masked to 0..255 so status bytes from 0x80 up are not negative.
		status = new UapiOtaDownloadStatusType(otaStatus[dataIndex] & 0xFF);
		
		//Bytes 2-5
		current_byte = (int)CUtils.readU32(otaStatus,dataIndex + CURRENT_BYTE_INDEX);
		
		//Bytes 6-9
		total_bytes = (int)CUtils.readU32(otaStatus,dataIndex + TOTAL_BYTE_INDEX);
		
		// The version occupies bytes 10 to 13, so the buffer needs at least dataIndex + 14 bytes.
		swVersion = new byte[SW_VERSION_LEN];
		
		System.arraycopy(otaStatus, dataIndex + SW_VERSION_INDEX, swVersion, 0, SW_VERSION_LEN );
		
	}


}
