/*
 * Holds the BLE parameters plus the UUIDs of the UUG service and its in, out, voice-in and VLM
 * characteristics. The constructor stores each value through the package-private setters, and the
 * interface getters hand them back. getConnectionProto returns the same value for every instance,
 * and describe formats everything as diagnostic text.
 */
package com.elvora.impl;

import com.elvora.uas.ICfgRcuBleParams;
import com.elvora.uas.ICfgRcuBleUugConnectionParams;

import java.util.UUID;

/**
 * <p>Parameters to connect to RCU using BLE UUG.</p>
 *
 *
 */
public class BleUugParams implements ICfgRcuBleUugConnectionParams {
    private BleParamsImpl bleParams = null;
	private UUID uugServiceUuid = null;
	private UUID uugInUuid = null;
	private UUID uugOutUuid = null;
	private UUID voiceInUuid = null;
	private UUID vlmUuid = null;

	public BleUugParams(
		BleParamsImpl params, UUID uugSvcUuid, UUID uugIn, UUID uugOut, UUID voiceIn, UUID vlmUuid
		) {
        // The setters only store their argument, so any UUID may stay null. Only the BLE
        // parameters get a default.
        setBleParams(params);
		setUugServiceUuid(uugSvcUuid);
		setUugInUuid(uugIn);
		setUugOutUuid(uugOut);
		setVoiceInUuid(voiceIn);
		setVlmUuid(vlmUuid);
	}

	// Describes the parameters
	String describe() {
        // With no service UUID the method returns "--\n", dropping the header and BLE parameters
        // already appended. Otherwise each non-null characteristic UUID gets an indented line and
        // null ones are left out.
        StringBuilder sb = new StringBuilder();
        sb.append("UAPI-Over-BLE-UUG: \n");
        sb.append(bleParams.describe());

        UUID uuid = getUugServiceUuid();
        if (uuid != null) {
            sb.append("UUG Service UUID: "+uuid.toString()+"\n");
            uuid = getUugInUuid();
            if (uuid != null) {
                sb.append("  UUG In UUID: "+uuid.toString()+"\n");
            }
            uuid = getUugOutUuid();
            if (uuid != null) {
                sb.append("  UUG Out UUID: "+uuid.toString()+"\n");
            }
            uuid = getVoiceInUuid();
            if (uuid != null) {
                sb.append("  UUG Voice In UUID: "+uuid.toString()+"\n");
            }
            uuid = getVlmUuid();
            if (uuid != null) {
                sb.append("  UUG VLM UUID: "+uuid.toString()+"\n");
            }

        } else {
            return "--\n";
        }

        return sb.toString();
	}

    void setBleParams (BleParamsImpl params) {
        // A null argument becomes a new BleParamsImpl(false), so bleParams is never null. describe
        // relies on this when it calls bleParams.describe() without a check.
        if (params == null) {
            bleParams = new BleParamsImpl(false);
        } else {
            bleParams = params;
        }
    }

    void setUugInUuid(UUID uugInUuid) {
		this.uugInUuid = uugInUuid;
	}

	void setUugOutUuid(UUID uugOutUuid) {
		this.uugOutUuid = uugOutUuid;
	}

	void setUugServiceUuid(UUID uugServiceUuid) {
		this.uugServiceUuid = uugServiceUuid;
	}

	void setVlmUuid(UUID vlmUuid) {
		this.vlmUuid = vlmUuid;
	}

	void setVoiceInUuid(UUID voiceInUuid) {
		this.voiceInUuid = voiceInUuid;
	}

	@Override
    public ICfgRcuBleParams getBleParams() {
        return bleParams;
    }

    @Override
	public int getConnectionProto() {
		return 1;   // BLE UUG
	}

	@Override
	public UUID getUugInUuid() {
		return uugInUuid;
	}

	@Override
	public UUID getUugOutUuid() {
		return uugOutUuid;
	}

	@Override
	public UUID getUugServiceUuid() {
		return uugServiceUuid;
	}

	@Override
	public UUID getVlmUuid() {
		return vlmUuid;
	}

	@Override
	public UUID getVoiceInUuid() {
		return voiceInUuid;
	}

}
