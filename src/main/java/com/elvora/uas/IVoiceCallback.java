/*
 * Receives chunks of voice data and a finish notice carrying a VOICE_ result code, with 0 meaning
 * success.
 */
package com.elvora.uas;

public interface IVoiceCallback {

	void onVoiceDataAvailable(byte[] chunk);

	void onVoiceFinished(int result);

	public static final int VOICE_SUCCESS			   = 0;
	public static final int VOICE_TIMEDOUT			   = 1;
	public static final int VOICE_INTERRUPTED		   = 2;

}
