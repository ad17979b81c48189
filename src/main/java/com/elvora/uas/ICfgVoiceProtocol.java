package com.elvora.uas;

/**
 *  Represents specific voice transmission protocol
 *  configuration parameters
 */
public interface ICfgVoiceProtocol {

	/**
	 * Unspecified voice protocol
	 */
	public final static int VOICE_PROTO_UNKNOWN    = 0;
	/**
	 * UAPI proprietary voice protocol
	 */
	public final static int VOICE_PROTO_UAPI       = 1;
	/**
	 * Google BLE voice protocol
	 */
	public final static int VOICE_PROTO_GOOGLE_BLE = 2;
	/**
	 * mSBC HCI voice protocol
	 */
	public final static int VOICE_PROTO_MSBC       = 3;

	/**
	 * Unspecified voice encoding
	 */
	public final static int VOICE_ENCODING_UNKNOWN = 0;
	/**
	 * ADPCM voice encoding
	 */
	public final static int VOICE_ENCODING_ADPCM   = 1;
	/**
	 * MSBC voice encoding
	 */
	public final static int VOICE_ENCODING_MSBC    = 2;

	/**
	 * Compare two configurations for equality
	 * except bits per sample. Different implementation
	 * can return different amount of bps and as long
	 * as the actual protocol is same, they compare
	 * successfully.
	 *
	 * @param other		protocol configuration to compare with
	 * @return equality indication
	 */
	public boolean	isMatching(ICfgVoiceProtocol other);

	/**
	 * Return voice protocol being configured
	 *
	 * @return voice protocol id
	 */
	int getProto();

	/**
	 * Return voice encoding method (either pure encoding or
	 * encoding scheme used by the protocol internally)
	 *
	 * @return voice encoding method id
	 */
	int getEncoding();

	/**
	 * Return number of samples per second for this
	 * protocol implementation
	 *
	 * @return samples per second
	 */
	int getSampRate();

	/**
	 * Return bits per sample for this protocol
	 * implementation
	 *
	 * @return bits per samples
	 */
	int getBps();

	/**
	 * Return number of voice channels for this
	 * protocol implementation
	 *
	 * @return number of channels
	 */
	int getChannelCount();
}
