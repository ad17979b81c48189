/*
 * Decodes a four-byte audio start payload: little-endian sample frequency, then sample size in the
 * low seven bits with signedness in the top bit, then compression.
 */
package com.elvora.libuapi;

public class UapiStartAudioPayloadType {

	public int samp_freq;
	public int samp_size;
	public boolean samp_signed;
	public int compr;

	public UapiStartAudioPayloadType() {
	}

	public UapiStartAudioPayloadType(byte[] data,int offset) {
		samp_freq=  ((data[offset+1]&0xFF)*256 ) + ((data[offset])&0xFF);
		samp_size=data[offset+2]&0x7F;
		samp_signed=(data[offset+2]&0x80)==0x80;
		compr=data[offset+3];
	}
}
