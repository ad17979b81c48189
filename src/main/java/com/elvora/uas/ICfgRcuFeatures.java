/*
 * Feature flags for one configured RCU type. The protocol checks take the BATTERY_PROTO_,
 * FINDER_PROTO_ and VOICE_PROTO_ constants, and the last two methods return the additional
 * services and all configured voice protocols.
 */
package com.elvora.uas;

public interface ICfgRcuFeatures {

	boolean				isHidKeySupported();
	boolean				isBgOtaSupported();
	boolean				isRapiSupported();
	boolean				isOtaSupported();
	boolean				isBatterySupported();
	boolean				isBatteryProtocolSupported(int protocol);
	boolean				isFinderSupported();
	boolean				isFinderProtocolSupported(int protocol);
	boolean				isVoiceSupported();
	boolean				isVoiceProtocolSuported(int proto);
	boolean				isQsApiSupported();
	boolean				isRfSupported();
	ICfgRcuService[]	getAdditionalServices();
	ICfgVoiceProtocol[]	getAllConfiguredVoiceProtocols();
}
