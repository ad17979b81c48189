/*
 * Parses a QuickSet message frame into a command byte, a payload length and a payload copy, and
 * lists the message opcodes as constants. A frame is one command byte, a two-byte little-endian
 * length, then the payload. A separate form carries an int through get and set; the int
 * constructor sets only that value and leaves the frame fields at their defaults.
 */
package com.elvora.libuapi;

import java.util.Arrays;

public class UapiQsMsgType {

	private int mValue;
	/**
	 * Application opcodes below are this base plus an offset, so START_SESSION is 0x41 and
	 * GET_REMOTE_STATUS is 0x61.
	 */
	private static final int UAPI_APP_BASE_OP_CODE = 0x40;


	/**
	 * Frame fields filled by the byte-array constructors; payload stays null unless the frame's
	 * length field matches exactly.
	 */
	public byte quickSetCmd;
	public short payloadLength=0;
	public byte[] payload=null;

	// quickset APP-BLE specific msgs
	public static final int UAPI_QUICKSET_START_SESSION_MSG = UAPI_APP_BASE_OP_CODE + 0x01;
	public static final int UAPI_QUICKSET_END_SESSION_MSG = UAPI_APP_BASE_OP_CODE + 0x02;
	public static final int UAPI_QUICKSET_START_DISC_MSG = UAPI_APP_BASE_OP_CODE + 0x03;
	public static final int UAPI_QUICKSET_STOP_DISC_MSG = UAPI_APP_BASE_OP_CODE + 0x04;
	public static final int UAPI_QUICKSET_REPORT_NODES_MSG = UAPI_APP_BASE_OP_CODE + 0x05;
	public static final int UAPI_QUICKSET_REPORT_TIMEOUT_MSG = UAPI_APP_BASE_OP_CODE + 0x06;
	public static final int UAPI_QUICKSET_SET_CONFIG_MSG = UAPI_APP_BASE_OP_CODE + 0x07;
	public static final int UAPI_QUICKSET_REPORT_IEEE_ADD_MSG  = UAPI_APP_BASE_OP_CODE + 0x08;
	public static final int UAPI_QUICKSET_WRITE_RESULT_MSG = UAPI_APP_BASE_OP_CODE + 0x09;
	public static final int UAPI_QUICKSET_WRITE_RECORD_MSG = UAPI_APP_BASE_OP_CODE + 0x0A;
	public static final int UAPI_QUICKSET_DELETE_RECORD_MSG = UAPI_APP_BASE_OP_CODE + 0x0B;
	public static final int UAPI_QUICKSET_READ_RECORD_MSG = UAPI_APP_BASE_OP_CODE + 0x0C;
	public static final int UAPI_QUICKSET_RECORD_DATA_MSG = UAPI_APP_BASE_OP_CODE + 0x0D;
	public static final int UAPI_QUICKSET_LIST_ALL_RECORDS_MSG = UAPI_APP_BASE_OP_CODE + 0x0E;
	public static final int UAPI_QUICKSET_RECORD_LIST_MSG = UAPI_APP_BASE_OP_CODE + 0x0F;
	public static final int UAPI_QUICKSET_READ_RES_SETUP_MSG = UAPI_APP_BASE_OP_CODE + 0x10;
	public static final int UAPI_QUICKSET_RES_SETUP_MSG = UAPI_APP_BASE_OP_CODE + 0x11;
	public static final int UAPI_QUICKSET_RESULT_MSG = UAPI_APP_BASE_OP_CODE + 0x12;
	public static final int UAPI_QUICKSET_GET_REMOTE_STATUS_MSG = UAPI_APP_BASE_OP_CODE + 0x21;
	public static final int UAPI_QUICKSET_REMOTE_STATUS_RESP_MSG = UAPI_APP_BASE_OP_CODE + 0x22;

	//BLE related msg ID
	public static final int UAPI_MSG_QUICKSET_SEND_KEY_CMD = 0x1F;
	/**
	 * These IDs are absolute values with no base added.
	 */
	public static final int UAPI_MSG_QUICKSET_GET_REMOTE_STATUS_REQ = 0x20;
	public static final int UAPI_MSG_QUICKSET_GET_REMOTE_STATUS_RESP = 0x21;
	public static final int UAPI_MSG_QUICKSET_GET_REMOTE_ADDRESS = 0x22;
	public static final int UAPI_MSG_QUICKSET_REMOTE_ADDRESS_REPORT = 0x23;
	public static final int UAPI_MSG_QUICKSET_RF_PAL_STATUS_REQ = 0x24;
	public static final int UAPI_MSG_QUICKSET_RF_PAL_STATUS_RESP = 0x25;
	public static final int UAPI_MSG_QUICKSET_RF_PAL_CONF_SET_REQ = 0x26;
	public static final int UAPI_MSG_QUICKSET_RF_PAL_CONF_SET_RESP = 0x27;
	public static final int UAPI_MSG_QUICKSET_RF_PAL_CONF_GET_REQ = 0x28;
	public static final int UAPI_MSG_QUICKSET_RF_PAL_CONF_GET_RESP = 0x29;
	public static final int UAPI_MSG_QUICKSET_GET_BLE_REMOTE_LIST_REQ = 0x30;
	public static final int UAPI_MSG_QUICKSET_GET_BLE_REMOTE_LIST_RESP = 0x31;

	public UapiQsMsgType(int val)
	{
		mValue = val;
	}

	public UapiQsMsgType(byte[] data) {
		// Parses from the start of the array.
		this(data, 0);
	}

	public UapiQsMsgType(byte[] data, int index) {
		// A null array leaves every frame field at its default; an index at or past the end throws
		// when the command byte is read.
		if(data!=null){
			quickSetCmd= data[index];
			if(data.length-index>=3){
				// little-endian payload length in the two bytes after the command
				payloadLength = (short) ((data[index+1] & 0xFF) | ((data[index+2] & 0xFF) << 8));
				// The payload is copied only when the length equals the bytes after the header.
				// Example: {0x41, 0x02, 0x00, 0xAA, 0xBB} gives command 0x41, length 2 and payload
				// {0xAA, 0xBB}; one extra trailing byte leaves payload null while payloadLength
				// stays 2. Lengths of 0x8000 or more turn negative in the short and never match.
				if(payloadLength==data.length-index-3){
					payload= Arrays.copyOfRange(data, index+3, index+payloadLength+3);
				}
			}
			else{
				// Fewer than three bytes from index means no length field, so only the command is
				// set.
				payloadLength =0;
			}
		}
	}

	public int get() {
		return mValue;
	}

	public void set(int val) {
		mValue = val;
	}
}
