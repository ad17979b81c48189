/*
 * Declares a command-keyed data channel. Callers subscribe listeners for packets, notifications or
 * write results per command id, and register state listeners for connect and disconnect events.
 */
package com.elvora.impl;

public interface RcuDataChannel {
    public interface StateListener {
        void onConnected();
        void onDisconnected();

    }

    public interface PacketListener {
        void onPacket(int cmd, int expectedLen, byte[] data);
    }
    public interface NotifyListener {
        void onNotify(int cmd, byte[] data);
    }

    public interface WriteListener {
        void onWriteResult(int cmd, byte[] data);
    }

    public byte getCommandId();

    public int getBatteryLevel();
    public int readBatteryLevel();


    /**
     * Notify listeners are removed per command, while packet and write listeners are unregistered
     * by the listener object alone, with no command argument.
     */
    public boolean subscribePacket(int cmd, PacketListener li);
    public boolean subscribeNotify(int cmd, NotifyListener li);
    public boolean subscribeWrite(int cmd, WriteListener li);
    public boolean unsubscribeNotify(int cmd, NotifyListener li);

    public boolean unregisterPacketListener(PacketListener li);
    public boolean unregisterWriteListener(WriteListener li);
    public boolean registerStateListener(StateListener li);
    public boolean unregisterStateListener(StateListener li);

    public String getAddress();


}
