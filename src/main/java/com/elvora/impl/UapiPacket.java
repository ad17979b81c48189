/*
 * Wraps a byte array made of a six-byte header followed by a payload: type at offset 0, a 16-bit
 * length at offsets 1 and 2, source at 3, target written as 16 bits at 4, and payload from offset
 * 6. The length field counts three plus the payload size, which matches the bytes from offset 3 to
 * the end.
 */
package com.elvora.impl;

import com.elvora.libuapi.CUtils;

class UapiPacket {

	public static final int SUB_4 = 4;
	public static final int SUB_5 = 5;
	public static final int SUB_6 = 6;
	public static final int SUB_7 = 7;
	public static final int SUB_8 = 8;
	public static final int CODE_0 = 0;
	public static final int CODE_1 = 1;
	public static final int CODE_2 = 2;
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;
	public static final int CODE_6 = 6;
	public static final int CODE_7 = 7;
	public static final int CODE_8 = 8;
	public static final int CODE_9 = 9;
	public static final int CODE_10 = 10;
	public static final int CODE_32 = 32;
	public static final int CODE_33 = 33;
	public static final int CODE_34 = 34;
	public static final int CODE_35 = 35;
	public static final int CODE_38 = 38;
	public static final int CODE_39 = 39;
	public static final int CODE_40 = 40;
	public static final int CODE_41 = 41;
	public static final int CODE_48 = 48;
	public static final int CODE_49 = 49;
	public static final int CODE_63 = 63;
	public static final int SUB_0 = 0;
	public static final int SUB_1 = 1;
	public static final int SUB_2 = 2;
	public static final int SUB_3 = 3;

	byte[] buffer = null;

	/**
	 * For a 10-byte payload the buffer is 16 bytes and the length field is 13; without a payload
	 * the buffer is 6 bytes with length 3.
	 */
	UapiPacket(int type, int src, int tgt, byte[] payload) {
		
		if(payload == null) {
			buffer = new byte[6];
			setLength(3);
		} else {
			buffer = new byte[6+payload.length];
			setLength(3+payload.length);
			setPayload(payload);
		}
	
		setType(type);
		setSource(src);
		setTarget(tgt);
		// setTarget() writes two bytes, so byte 5 is cleared last.
		CUtils.writeU8(0, buffer, 5);

	}

	/**
	 * Wraps the given array as is, so reads see any later changes the caller makes to it, and no
	 * size check is made.
	 */
	UapiPacket(byte[] buffer) {	
		this.buffer = buffer;
	}

	int getType() {
		return CUtils.readU8(buffer, 0);
	}

	void setType(int val) {
		CUtils.writeU8(val, buffer, 0);
	}
	
	void setPayload(byte[] payload) {
		// A null or empty payload leaves both the buffer and the length field untouched.
		if((payload != null) && (payload.length > 0)) {
			if(buffer.length != (6+payload.length))	{		
				// expand the buffer to fit the data		
				byte[] newBuffer = new byte[6+payload.length];
				// copy header
				System.arraycopy(buffer, 0, newBuffer, 0, 6);
				buffer = newBuffer;
			}
			System.arraycopy(payload, 0, buffer, 6, payload.length);
			setLength(3+payload.length);
		}
	}

	byte[] getBuffer() {
		return buffer;
	}

	int getLength() {
		return CUtils.readU16(buffer, 1);
	}

	void setLength(int val) {
		CUtils.writeU16(val, buffer, 1);
	}

	byte[] getPayload() {
		byte[] payload = null;
		// Returns null, not an empty array, when the length field is 3 or less.
		if(getLength() > 3) {			
			payload = new byte[getLength()-3];
			System.arraycopy(buffer, 6, payload, 0, payload.length);
		}
		return payload;
	}

	int getSource() {
		return CUtils.readU8(buffer, 3);
	}

	void setSource(int val) {
		CUtils.writeU8(val, buffer, 3);
	}

	int getTarget() {
		return CUtils.readU8(buffer, 4);
	}

	void setTarget(int val) {
		CUtils.writeU16(val, buffer, 4);
	}
}
