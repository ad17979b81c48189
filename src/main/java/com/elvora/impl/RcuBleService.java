package com.elvora.impl;

import android.bluetooth.BluetoothGattService;

import com.elvora.uas.ICfgRcuService;
import com.elvora.uas.IRcuBleService;

import java.util.UUID;

public class RcuBleService implements IRcuBleService {

    private UUID uuid = null;
    private BluetoothGattService gattService = null;
    private RcuBleCharacteristicImpl characteristics[] = null;
    private final RcuBleConnection gattAccess;
    ICfgRcuService configService;

    /**
     * Instantiate a service using the hardware API, a hardware service reference, an instance of
     * the service configuration and the characteristics of the service.
     *
     * @param gattAccess - hardware API object
     * @param configService - The service configuration
     * @param service - the service
     * @param characteristics - the characteristics of the service
     */
    public RcuBleService(final RcuBleConnection gattAccess, ICfgRcuService configService,
                         BluetoothGattService service, RcuBleCharacteristicImpl[] characteristics) {
        this.gattAccess = gattAccess;
        this.configService = configService;
        this.uuid = configService.getUuid();
        this.gattService = service;
        this.characteristics = characteristics;
    }

    // checks if all characteristics are available
    public boolean isAllEnabled() {
        boolean notNull = true;
        // Locks the array object itself, so a null array passed to the constructor makes this
        // throw. An empty array yields true.
        synchronized (characteristics) {
            for (RcuBleCharacteristicImpl ch : characteristics) {
                notNull &= ch.isAvailable();
            }
        }
        return notNull;
    }

    RcuBleCharacteristicImpl[] getCharacteristics() {
        // Returns the internal array itself, not a copy.
        return characteristics;
    }

    /**
     * Subscribe to all the service notifications. This function subscribe to the attributes that
     * have the subscription flag set in the configuration.
     */
    public boolean subscribeAll() {
        boolean bResult = true;
        synchronized (characteristics) {
            for (RcuBleCharacteristicImpl ch : characteristics) {
                // &= keeps going after a failure, so every characteristic still gets its
                // subscription attempt. The result is false if any one failed.
                bResult &= ch.subscribe();
            }
        }
        return bResult;
    }

    /**
     * Stops every characteristic of the service from delivering values. The link is already down,
     * so no GATT I/O is done.
     */
    public boolean disconnectAll() {
        synchronized (characteristics) {
            for (RcuBleCharacteristicImpl ch : characteristics) {
                ch.setValueCallback(null);
            }
        }
        return true;
    }

    public IRcuBleCharacteristic getCharacteristicByName(String name) {
        synchronized (characteristics) {
            for (IRcuBleCharacteristic characteristic : characteristics) {
                // The first exact, case-sensitive name match wins. null when nothing matches.
                if (characteristic.getName().equals(name))
                    return characteristic;
            }
        }
        return null;
    }

    public String getName() {
        return configService.getName();
    }

    public UUID getUuid() {
        return uuid;
    }
}
