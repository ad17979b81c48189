/*
 * Describes one BLE service by name, UUID and its characteristics, and can render them all as text
 * for RcuFeatures.describeFeatures.
 */
package com.elvora.impl;

import com.elvora.uas.ICfgRcuService;

import java.util.UUID;

/**
 * Describe any BLE service supported by an RCU
 */
public class RcuService implements ICfgRcuService {
	private String name;
	private UUID uuid;

	private BleCharacteristic[] characteristics;

	public RcuService(String name, UUID uuid, BleCharacteristic[] arrCaract) {
		this.name = name;
		this.uuid = uuid;
		this.characteristics = arrCaract;
	}

	/**
	 * Writes a header line with name and UUID, then appends each characteristic's own description
	 * in array order.
	 */
	String describe() {
		StringBuilder sb = new StringBuilder("Service [" + getName()
				+ "] UUID: [" + getUuid().toString() + "], Characteristics:\n");

		for (BleCharacteristic c : characteristics) {
			sb.append(c.describe());
		}

		return sb.toString();
	}

	@Override
	public BleCharacteristic[] getCaracteristics() {
		return characteristics;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public UUID getUuid() {
		return uuid;
	}
}
