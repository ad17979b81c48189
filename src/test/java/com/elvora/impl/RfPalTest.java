/*
 * Checks the RF PAL of an instance started with quickset and rf enabled. It feeds hand-built
 * packets to handleRfMessage and reads back what the registered handler sends out. start builds
 * the instance that RemoteTest later closes. It registers a handler that turns each outgoing
 * packet into "source target [payload]" text in messages, then waits for the connection traffic.
 * command clears messages, sends one packet, waits, and returns a copy, so answers are compared as
 * text.
 */
package com.elvora.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvora.uas.IRfPal;
import com.elvora.uas.IRfRcu;
import com.elvora.uas.UasInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Page;
import stubs.SimulatedRemote;

/** RF PAL: RF commands for a remote with rf and quickset, answered through the registered handler. */
@RunWith(RobolectricTestRunner.class)
public class RfPalTest extends RemoteTest {
    private IRfPal pal;
    private final List<String> messages = new ArrayList<>();

    @Before
    public void start() throws Exception {
        uas = UasInstance.getIUasInstance(RuntimeEnvironment.getApplication(),
                Library.config(Library.BY_NAME, "<quickset enabled=\"true\"/><rf enabled=\"true\"/>"));
        pal = uas.getRfPal();
        // The handler runs for each packet the PAL sends out. describe prints bytes signed, so a
        // byte above 127 shows as negative, like the -38 in the target-49 answer below.
        pal.registerRfMessageHandler(message -> messages.add(describe(message)));
        // Six seconds of virtual time put the connection messages into messages before the first
        // test reads entries 0 and 1.
        Page.pass(6);
    }

    /** "id target [payload]" of a packet: [type][lenLo][lenHi][source][target][0][payload]. */
    private static String describe(byte[] packet) {
        return packet[3] + " " + packet[4] + " " + Arrays.toString(Arrays.copyOfRange(packet, 6, packet.length));
    }

    private List<String> command(int id, int target, int... payload) throws InterruptedException {
        byte[] packet = new byte[6 + payload.length];
        // Worked example: command(1, 38, 1, 5) builds 8 bytes with byte 1 = 5, byte 3 = 1, byte 4
        // = 38 and bytes 6 and 7 = 1, 5; bytes 0, 2 and 5 stay 0.
        packet[1] = (byte) (3 + payload.length);
        packet[3] = (byte) id;
        packet[4] = (byte) target;
        for (int i = 0; i < payload.length; i++) {
            packet[6 + i] = (byte) payload[i];
        }
        // Clearing first means only this command's answers are returned, not earlier traffic.
        messages.clear();
        assertTrue(pal.handleRfMessage(packet));
        Page.pass(0.2);
        // The copy is a snapshot, so later handler calls do not change a list already returned.
        return new ArrayList<>(messages);
    }

    @Test
    public void aConnectedRemoteAnswersRfCommands() throws Exception {
        IRfRcu rcu = pal.getRcuForAddress(SimulatedRemote.ADDRESS);
        assertTrue(rcu.isDefault());
        assertEquals(rcu, pal.getRcuForId(0));
        assertEquals("0 63 [2, 1, 3]", messages.get(0));
        assertTrue(messages.get(1).startsWith("0 63 [1, 1, 1, 0, 48, 48, 58"));

        assertEquals(List.of("1 33 [3]"), command(1, 32));
        assertEquals(List.of("1 35 " + Arrays.toString(SimulatedRemote.ADDRESS.getBytes())), command(1, 34));
        // Target 38 is answered [0], and target 40 given the first byte returns the whole payload
        // sent: [1, 5], then [7, 52, 18] for 7, 0x34, 0x12.
        assertEquals(List.of("1 39 [0]"), command(1, 38, 1, 5));
        assertEquals(List.of("1 41 [1, 5]"), command(1, 40, 1));
        assertEquals(List.of("1 39 [0]"), command(1, 38, 7, 0x34, 0x12));
        assertEquals(List.of("1 41 [7, 52, 18]"), command(1, 40, 7));
        assertEquals(List.of("0 49 [1, 1, 0, 26, 125, -38, 113, 19, 3]"), command(0, 48));

        // The commands that follow are sent inside the session; the first, target 0, gets no
        // answer.
        assertTrue(pal.startRfSessionForRcu(0));
        assertEquals(List.of(), command(0, 0));
        assertEquals(List.of("1 5 [33, 0]"), command(0, 9, 0x21, 0, 6));
        assertEquals(List.of("1 7 [1, 35]"), command(0, 2, 1));
        assertEquals(List.of("1 10 []"), command(0, 3));
        assertEquals(List.of("1 4 [2]"), command(0, 6, 2));
        assertEquals(List.of(), command(0, 1));
        // The record keyed 0x21, the first payload byte of the target-9 command, ends up holding
        // only that command's last byte, 6.
        assertEquals("[6]", Arrays.toString(remote.records.get(0x21)));
        assertTrue(pal.endRfSessionForRcu(0));

        messages.clear();
        remote.disconnect();
        Page.pass(1);
        // The disconnect message has the same id and target as the connection message, but its
        // last payload byte is 1 instead of 3.
        assertEquals(List.of("0 63 [2, 1, 1]"), messages);
    }

    @Test
    public void aCommandForAnUnknownRemoteIsAnswered() throws Exception {
        // An id with no remote still gets answers on targets 33 and 39: [0] where remote 1
        // answered [3], and [1] where remote 1 answered [0].
        assertEquals(List.of("9 33 [0]"), command(9, 32));
        assertEquals(List.of("9 39 [1]"), command(9, 38, 1, 5));
    }
}
