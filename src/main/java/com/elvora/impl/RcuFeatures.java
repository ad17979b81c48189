/*
 * Holds the capability description of one RCU: top-level feature flags, per-protocol flags for
 * finder and battery, a list of voice protocols and an array of extra BLE services.
 * Package-private setters, the twelve-argument constructor and addVoiceProtocol fill it in, and
 * the ICfgRcuFeatures getters read it back. The per-protocol finder and battery flags are stored
 * apart from the top-level finder and battery flags, so one can be set while the other is clear.
 * describeFeatures turns the whole state into readable text and lists a protocol only under a
 * top-level flag that is set.
 */
package com.elvora.impl;

import com.elvora.uas.ICfgBatteryProtocol;
import com.elvora.uas.ICfgFinderProtocol;
import com.elvora.uas.ICfgRcuFeatures;
import com.elvora.uas.ICfgRcuService;

import java.util.ArrayList;

/**
 * System Functionality and Specific RCU Features and Supported Profile
 * 
 * RCU Specific Features -- Additional Information the driver is aware of, about
 * this RCU
 */
public class RcuFeatures implements ICfgRcuFeatures {

	private boolean rfSupported;
	private boolean hidKeySupported;
	private boolean voiceSupported;
	private boolean otaSupported;
	private boolean finderSupported;
	private boolean batterySupported;
	private boolean qsApiSupported;
	private boolean rapiSupported;
	private boolean bgOtaSupported;

	/**
	 * Per-protocol flags, indexed by the protocol numbers 1 and 2 in the matching setters and
	 * getters; a protocol value other than 1 or 2 reads as false.
	 */
	private boolean finderUapiSupported;
	private boolean finderBleSupported;
	private boolean batteryUapiSupported;
	private boolean batteryBleSupported;

	/**
	 * Stays null until the first addVoiceProtocol call, and it never holds null entries because
	 * that method skips null.
	 */
	private ArrayList<VoiceProtocol> voiceProtocols;

	/**
	 * May be null, and it is stored as the array reference that was passed in;
	 * getAdditionalServices hands out this same reference.
	 */
	private RcuService[] additionalServices;

	public RcuFeatures() {
		rfSupported = hidKeySupported = voiceSupported = otaSupported = finderSupported = batterySupported = qsApiSupported = rapiSupported = bgOtaSupported = false;
		finderUapiSupported = finderBleSupported = batteryUapiSupported = batteryBleSupported = false;
		voiceProtocols = null;
		additionalServices = null;
	}

	/**
	 * Every field is cleared first so this constructor starts from the same state as the
	 * no-argument one; per-protocol finder flags and voice protocols stay cleared here.
	 */
	public RcuFeatures(boolean hidKeys, boolean voice, boolean ota,
			boolean finder, boolean batUapi, boolean battery, boolean batBle,
			boolean qsApi, boolean rf, boolean rapi, boolean bgOta,
			RcuService[] services) {
		rfSupported = hidKeySupported = voiceSupported = otaSupported = finderSupported = batterySupported = qsApiSupported = rapiSupported = bgOtaSupported = false;
		finderUapiSupported = finderBleSupported = batteryUapiSupported = batteryBleSupported = false;
		voiceProtocols = null;
		additionalServices = null;

		setHidKeySupported(hidKeys);
		setVoiceSupported(voice);
		setOtaSupported(ota);
		setFinderSupported(finder);
		setBatterySupported(battery);
		// Maps 1 to the UAPI battery flag and 2 to the BLE battery flag; the finder per-protocol
		// flags are not set by this constructor.
		setBatteryProtocolSupported(1, batUapi);
		setBatteryProtocolSupported(2, batBle);
		setQsApiSupported(qsApi);
		setRfSupported(rf);
		setRapiSupported(rapi);
		setBgOtaSupported(bgOta);
		setAdditionalServices(services);
	}

	/**
	 * With voice on and no protocols added, "Voice []" is produced. With only RF and HID set, the
	 * result is "RcuFeatures:\nRF HID-Keys \n Other Services: \n". The short flags share one line,
	 * and the services header is always appended.
	 */
	String describeFeatures() {
		StringBuilder sb = new StringBuilder();

		sb.append("RcuFeatures:\n");

		if (isVoiceSupported()) {
			sb.append("Voice [");

			// This is null when no voice protocol was ever added, which leaves the brackets empty.
			VoiceProtocol[] vPrtocols = getAllConfiguredVoiceProtocols();
			if (vPrtocols != null) {
				for (VoiceProtocol vp : vPrtocols) {
					if (vp != null) {
						if (vp instanceof VoiceProtocol) {
							sb.append((vp).describe());
						} else {
							sb.append("fmt: proto: " + vp.getProto()
									+ ", enc: " + vp.getEncoding()
									+ ", [samprate, ch, bps]: ["
									+ vp.getSampRate() + ", "
									+ vp.getChannelCount() + ", "
									+ vp.getBps() + "]");
						}
					}
				}
			}

			sb.append("]\n");
		}

		if (isOtaSupported()) {
			sb.append("Ota\n");
		}

		if (isFinderSupported()) {
			sb.append("Finder(");
			// The protocol names appear only when the top-level finder flag is also set.
			if (isFinderProtocolSupported(ICfgFinderProtocol.FINDER_PROTO_UAPI)) {
				sb.append(" UAPI");
			}
			if (isFinderProtocolSupported(ICfgFinderProtocol.FINDER_PROTO_BLE)) {
				sb.append(" BLE");
			}
			sb.append(")\n");
		}

		if (isBatterySupported()) {
			sb.append("Battery(");
			if (isBatteryProtocolSupported(ICfgBatteryProtocol.BATTERY_PROTO_UAPI)) {
				sb.append(" UAPI");
			}
			if (isBatteryProtocolSupported(ICfgBatteryProtocol.BATTERY_PROTO_BLE)) {
				sb.append(" BLE");
			}
			sb.append(")\n");
		}

		if (isRapiSupported()) {
			sb.append("Rapi ");
		}

		if (isQsApiSupported()) {
			sb.append("QS ");
		}

		if (isRfSupported()) {
			sb.append("RF ");
		}

		if (isHidKeySupported()) {
			sb.append("HID-Keys ");
		}

		sb.append("\n Other Services: \n");
		if (additionalServices != null) {
			// Each service adds its own block of text through RcuService.describe.
			for (RcuService s : additionalServices) {
				sb.append(s.describe());
			}
		}
		return sb.toString();
	}

	void setBatteryProtocolSupported(int proto, boolean supported) {
		// Any proto value other than 1 or 2 is ignored and changes nothing.
		if (1 == proto) {
			batteryUapiSupported = supported;
		} else if (2 == proto) {
			batteryBleSupported = supported;
		}
	}

	void addVoiceProtocol(VoiceProtocol voiceProtocol) {
		if (voiceProtocol != null) {
			// The list is created lazily, so voiceProtocols is non-null only when it holds at
			// least one entry.
			if (voiceProtocols == null) {
				voiceProtocols = new ArrayList<VoiceProtocol>();
			}

			voiceProtocols.add(voiceProtocol);
		}
	}

	void setBatterySupported(boolean batterySupported) {
		this.batterySupported = batterySupported;
	}

	void setAdditionalServices(RcuService[] additionalServices) {
		this.additionalServices = additionalServices;
	}

	@Override
	public VoiceProtocol[] getAllConfiguredVoiceProtocols() {
		if (voiceProtocols != null) {
			// The list is never empty when non-null, so the returned array has exactly one slot
			// per configured protocol.
			return voiceProtocols.toArray(new VoiceProtocol[1]);
		} else {
			return null;
		}
	}

	/**
	 * Configured voice protocols of the given protocol type; null if none
	 * are configured at all or the type is 0.
	 */
	VoiceProtocol[] getVoiceProtocolsByProto(int protocol) {
		// This stays null until a configured protocol with the requested proto is found.
		ArrayList<VoiceProtocol> protocols = null;

		if (voiceProtocols != null) {

			// A protocol value of 0 matches nothing, so the method returns null.
			if (protocol != 0) {
				for (VoiceProtocol voiceProtocol : voiceProtocols) {
					if (voiceProtocol.proto == protocol) {
						if (protocols == null) {
							protocols = new ArrayList<VoiceProtocol>();
						}

						protocols.add(voiceProtocol);
					}
				}
			}

			if (null != protocols) {
				// The result holds only the matches, in list order; for example, the list [proto
				// 1, proto 2, proto 1] asked for 1 gives an array of two.
				return (protocols.size() > 0) ? protocols
						.toArray(new VoiceProtocol[1])
						: new VoiceProtocol[0];
			}
		}

		// Null covers three cases: nothing configured, protocol 0, or no entry with that proto.
		return null;
	}

	void setFinderProtocolSupported(int proto, boolean supported) {
		// This uses the same 1/2 mapping as the battery setter.
		if (1 == proto) {
			finderUapiSupported = supported;
		} else if (2 == proto) {
			finderBleSupported = supported;
		}
	}

	void setBgOtaSupported(boolean bgOtaSupported) {
		this.bgOtaSupported = bgOtaSupported;
	}

	void setFinderSupported(boolean finderSupported) {
		this.finderSupported = finderSupported;
	}

	void setHidKeySupported(boolean hidKeySupported) {
		this.hidKeySupported = hidKeySupported;
	}

	void setOtaSupported(boolean otaSupported) {
		this.otaSupported = otaSupported;
	}

	void setQsApiSupported(boolean qsApiSupported) {
		this.qsApiSupported = qsApiSupported;
	}

	void setRapiSupported(boolean rapiSupported) {
		this.rapiSupported = rapiSupported;
	}

	void setRfSupported(boolean rfSupported) {
		this.rfSupported = rfSupported;
	}

	void setVoiceSupported(boolean voiceSupported) {
		this.voiceSupported = voiceSupported;
	}

	@Override
	public boolean isBatteryProtocolSupported(int proto) {
		// The mapping matches setBatteryProtocolSupported, so describeFeatures prints UAPI or BLE
		// only when its constant equals 1 or 2 respectively.
		if (1 == proto) {
			return batteryUapiSupported;
		} else if (2 == proto) {
			return batteryBleSupported;
		} else {
			return false;
		}
	}

	@Override
	public boolean isBatterySupported() {
		return batterySupported;
	}

	@Override
	public boolean isBgOtaSupported() {
		return bgOtaSupported;
	}

	@Override
	public boolean isFinderProtocolSupported(int proto) {
		if (1 == proto) {
			return finderUapiSupported;
		} else if (2 == proto) {
			return finderBleSupported;
		} else {
			return false;
		}
	}

	@Override
	public boolean isFinderSupported() {
		return finderSupported;
	}

	@Override
	public boolean isHidKeySupported() {
		return hidKeySupported;
	}

	@Override
	public boolean isOtaSupported() {
		return otaSupported;
	}

	@Override
	public boolean isQsApiSupported() {
		return qsApiSupported;
	}

	@Override
	public boolean isRapiSupported() {
		return rapiSupported;
	}

	@Override
	public ICfgRcuService[] getAdditionalServices() {
		return additionalServices;
	}

	@Override
	public boolean isRfSupported() {
		return rfSupported;
	}

	@Override
	public boolean isVoiceProtocolSuported(int proto) {
		// The result depends only on the configured protocol list, not on the voiceSupported flag;
		// it is true when at least one entry has this proto.
		VoiceProtocol[] vp = getVoiceProtocolsByProto(proto);
		return ((vp != null) && (vp.length > 0));
	}

	@Override
	public boolean isVoiceSupported() {
		return voiceSupported;
	}

}
