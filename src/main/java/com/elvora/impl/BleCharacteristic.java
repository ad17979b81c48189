/*
 * Holds one BLE characteristic's name, UUID and read, write, notify and indicate flags, all set
 * once by the constructor and only read afterwards. The interface getters return the stored values
 * unchanged, and describe turns them into a one-line text summary.
 */
package com.elvora.impl;

import com.elvora.uas.ICfgRcuCharacteristic;

import java.util.UUID;

/**
 *  <p>Details of BLE characteristics used by BLE UUG's.</p>
 *
 *
 */
public class BleCharacteristic implements ICfgRcuCharacteristic {
    private String name;
    private UUID uuid;
    private boolean readable;
    private boolean writable;
    private boolean notifiable;
    private boolean indicatable;

    public BleCharacteristic(String name, UUID uuid, boolean readable, boolean writable, boolean notifiable, boolean indicatable) {
        super();

        this.name = name;
        this.uuid = uuid;
        this.readable = readable;
        this.writable = writable;
        this.notifiable = notifiable;
        this.indicatable = indicatable;
    }

    // Describes the characteristic
    String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("  Char ["+getName()+"] UUID ["+getUuid().toString()+"] ");
        if (hasWrite()) sb.append("W");
        if (hasRead()) {
            sb.append("R");
            if (subscribeNotifications()) sb.append("N");
            if (subscribeIndications()) sb.append("I");
        }
        sb.append("\n");

        return sb.toString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean hasRead() {
        return readable;
    }

    @Override
    public boolean hasWrite() {
        return writable;
    }

    @Override
    public boolean subscribeIndications() {
        return indicatable;
    }

    @Override
    public boolean subscribeNotifications() {
        return notifiable;
    }
}
