/*
 * Starts voice capture with a chosen protocol or without one, stops it, and exposes the supported
 * and default voice protocols.
 */
package com.elvora.uas;

public interface IVoiceController {

	ICfgVoiceProtocol[] getAllSupportedVoiceProtocols();

	ICfgVoiceProtocol getDefaultVoiceProtocol();

	boolean startVoice(IVoiceCallback vcb, ICfgVoiceProtocol format);

	boolean startVoice(IVoiceCallback vcb);

	boolean stopVoice();
}
