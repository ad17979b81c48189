/*
 * Exercises voice streaming, remote parameters and QuickSet messaging. Each test builds an
 * instance with Library.start and a config fragment, and stores it in uas so RemoteTest closes it.
 * All callbacks write text lines to one events list, which is compared in order after Page.pass
 * lets virtual time run. The assertions therefore depend on answers arriving within the waits
 * given. Voice chunks also go into audio for a byte-for-byte match with remote.voice. Parameter
 * reads collect their values in a list that is read by index.
 */
package com.elvora.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvora.libuapi.CoreParam;
import com.elvora.libuapi.OtaParam;
import com.elvora.libuapi.QuicksetParam;
import com.elvora.libuapi.UapiParam;
import com.elvora.uas.IOtaCallback;
import com.elvora.uas.IQSMessenger;
import com.elvora.uas.IRcu;
import com.elvora.uas.ISetupMsgHandler;
import com.elvora.uas.IVoiceCallback;
import com.elvora.uas.IVoiceController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Page;

/** Voice, remote parameters and QuickSet: jobs that ride on the native library. */
@RunWith(RobolectricTestRunner.class)
public class UapiFeaturesTest extends RemoteTest {
    /**
     * The voice config fragment has a single protocol at 16000 samples per second, 16 bits and one
     * channel; the protocol checks in the first test are measured against it.
     */
    private static final String VOICE = "<voice enabled=\"true\"><protocol type=\"uapi-voice\" enabled=\"true\" "
            + "sample-rate=\"16000\" bits-per-sample=\"16\" channels=\"1\" encoding=\"adpcm\"/></voice>";
    private final List<String> events = new ArrayList<>();
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();

    /**
     * Each chunk is logged by its length and its bytes are appended to audio, so both the pacing
     * and the whole stream can be checked.
     */
    private final IVoiceCallback voiceCallback = new IVoiceCallback() {
        public void onVoiceDataAvailable(byte[] chunk) {
            events.add("chunk " + chunk.length);
            audio.write(chunk, 0, chunk.length);
        }

        public void onVoiceFinished(int result) { events.add("finished " + result); }
    };

    private final ISetupMsgHandler setup = new ISetupMsgHandler() {
        // The first reply byte is printed unsigned and the rest signed, so a reply of 70 carrying
        // 0x12 and 0x80 reads "reply 70 [18, -128]".
        public void onQsReply(byte[] reply) { events.add("reply " + (reply[0] & 0xff) + " " + Arrays.toString(Arrays.copyOfRange(reply, 1, reply.length))); }
        public void onErrorMsg(int code, byte[] data) { events.add("error " + code + " " + Arrays.toString(data)); }
        public void onQsConfigParamMsg(QuicksetParam param) { events.add("param " + param.getParamId() + " " + Arrays.toString(param.getBytes())); }
        public void onKicked() { events.add("kicked"); }
    };

    @Test
    public void voiceComesInFramesUntilStopVoice() throws Exception {
        uas = Library.start(VOICE);
        IVoiceController voice = Library.rcu(uas).getVoiceController();
        assertTrue(voice.startVoice(voiceCallback));
        Page.pass(1);
        assertTrue(voice.stopVoice());
        Page.pass(0.1);
        // One second of virtual time yields three 800-byte chunks, and the success result comes
        // only after them, once stopVoice has been called.
        assertEquals(List.of("chunk 800", "chunk 800", "chunk 800", "finished " + IVoiceCallback.VOICE_SUCCESS), events);
        assertArrayEquals(remote.voice.toByteArray(), audio.toByteArray());

        events.clear();
        // A protocol that differs from the accepted one only by 8000 instead of 16000 is refused
        // before anything starts. The events then hold only the next run's three chunks and its
        // finish, which is checked as size 4.
        assertFalse(voice.startVoice(voiceCallback, new VoiceProtocol(1, 8000, 16, 1, 1)));
        assertTrue(voice.startVoice(voiceCallback, new VoiceProtocol(1, 16000, 16, 1, 1)));
        Page.pass(1);
        voice.stopVoice();
        Page.pass(0.1);
        assertEquals("finished " + IVoiceCallback.VOICE_SUCCESS, events.get(events.size() - 1));
        assertEquals(4, events.size());
    }

    @Test
    public void aStartTheRemoteNeverAnswersTimesOut() throws Exception {
        // With the remote silent on audio, nothing arrives within 9 seconds and the timed-out
        // result arrives by 10.5, so the timeout falls between the two.
        remote.answersAudio = false;
        uas = Library.start(VOICE);
        assertTrue(Library.rcu(uas).getVoiceController().startVoice(voiceCallback));
        Page.pass(9);
        assertEquals(List.of(), events);
        Page.pass(1.5);
        assertEquals(List.of("finished " + IVoiceCallback.VOICE_TIMEDOUT), events);
    }

    @Test
    public void voiceIsRefusedWhileAnUpdateHoldsTheSession() throws Exception {
        uas = Library.start(VOICE + "<ota enabled=\"true\"/>");
        IRcu rcu = Library.rcu(uas);
        IOtaCallback ota = new IOtaCallback() {
            public void onOtaProgress(int percentDone) { }
            public void onOtaFinished(int result) { }
        };
        // While this 20000-byte update is in progress, startVoice returns false.
        assertTrue(rcu.getOTAController().updateFirmware(ota, new byte[20000]));
        assertFalse(rcu.getVoiceController().startVoice(voiceCallback));
        // Cancels the update and lets 0.2 seconds pass before RemoteTest closes the instance.
        rcu.getOTAController().cancelFirmwareUpdate();
        Page.pass(0.2);
    }

    @Test
    public void aParameterSetOnTheRemoteIsReadBack() throws Exception {
        uas = Library.start("");
        IRcu rcu = Library.rcu(uas);
        List<UapiParam> read = new ArrayList<>();
        assertTrue(rcu.SetRcuParam(new CoreParam.PollingPeriod(1500)));
        assertTrue(rcu.SetRcuParamToNVM(new CoreParam.HostMem(new byte[] {1, 2})));
        Page.pass(0.1);
        // The callback gets group, id and value. Group 0 with the polling-period id yields a
        // CoreParam.PollingPeriod holding 1500, the value set just before.
        assertTrue(rcu.GetRcuParam((byte) 0, (byte) CoreParam.UAPI_CORE_PARAM_ID_POLLING_PERIOD, (group, id, value) -> read.add(value)));
        Page.pass(0.1);
        assertEquals(1500, ((CoreParam.PollingPeriod) read.get(0)).getPollingPeriod());

        // Seeds the remote's parameter map directly, keyed as id | group << 8. Because << binds
        // tighter than |, group 19 adds 19 * 256 = 4864 to the id. The last read below finds this
        // value even though the library never set it.
        remote.params.put(QuicksetParam.UAPI_QUICKSET_PARAM_ID_ENABLE | 19 << 8, new byte[] {1});
        assertTrue(rcu.SetRcuParam(new OtaParam.Enable(true)));
        assertTrue(rcu.SetRcuParam(new OtaParam.BackgroundMode(true)));
        assertTrue(rcu.SetRcuParam(new QuicksetParam.ConfigurationStore(true)));
        Page.pass(0.1);
        // Answers arrive in request order, so read indexes 1 to 4 match these four calls, after
        // index 0 from the polling-period read.
        rcu.GetRcuParam((byte) 1, (byte) OtaParam.UAPI_OTA_PARAM_ID_ENABLE, (group, id, value) -> read.add(value));
        rcu.GetRcuParam((byte) 1, (byte) OtaParam.UAPI_OTA_PARAM_ID_BACKGROUND_MODE, (group, id, value) -> read.add(value));
        rcu.GetRcuParam((byte) 19, (byte) QuicksetParam.UAPI_QUICKSET_PARAM_ID_CONFIGURATION_STORE, (group, id, value) -> read.add(value));
        rcu.GetRcuParam((byte) 19, (byte) QuicksetParam.UAPI_QUICKSET_PARAM_ID_ENABLE, (group, id, value) -> read.add(value));
        Page.pass(0.1);
        assertTrue(((OtaParam.Enable) read.get(1)).getEnabled());
        assertTrue(((OtaParam.BackgroundMode) read.get(2)).getBackgroundMode());
        assertTrue(((QuicksetParam.ConfigurationStore) read.get(3)).isConfigStoreActive());
        assertTrue(((QuicksetParam.Enable) read.get(4)).getEnabled());

        // Setting the format-version parameter is refused and returns false.
        assertFalse(rcu.SetRcuParam(UapiParam.createUapiParam(0, CoreParam.UAPI_CORE_PARAM_ID_FORMAT_VERSION, new byte[] {9})));
        remote.disconnect();
        Page.pass(1);
        // After the disconnect, GetRcuParam returns false instead of answering.
        assertFalse(rcu.GetRcuParam((byte) 0, (byte) CoreParam.UAPI_CORE_PARAM_ID_AUTO_POLL_STATE, (group, id, value) -> read.add(value)));
    }

    @Test
    public void quickSetCommandsReachTheRemoteAndItsRepliesTheHandler() throws Exception {
        uas = Library.start("<quickset enabled=\"true\"/>");
        IQSMessenger qs = Library.rcu(uas).getQSMessenger();
        // Commands sent before startRcuSessionForSetup return false.
        assertFalse(qs.listAllRecords());
        assertTrue(qs.startRcuSessionForSetup(setup));

        // The RAM write of 0x12 is answered with 18 then -128 (0x80 signed) and stored by the
        // remote under 0x8012. The NVM write of 0x13 carries 0 instead.
        assertTrue(qs.writeRecord2RAM(0x12, new byte[] {7, 8}));
        assertTrue(qs.writeRecord2NVM(0x13, new byte[] {9}));
        Page.pass(0.1);
        assertTrue(qs.readRecordFromRAM(0x12));
        Page.pass(0.1);
        assertTrue(qs.listAllRecords());
        Page.pass(0.1);
        assertTrue(qs.deleteRecordFromNVM(0x13));
        Page.pass(0.1);
        // Reading 0x13 after its deletion reaches onErrorMsg, which gives the "error 2 [19, 0]"
        // line rather than a reply.
        assertTrue(qs.readRecordFromNVM(0x13));
        Page.pass(0.1);
        assertTrue(qs.startDiscovery(new byte[] {1}));
        Page.pass(0.1);
        assertTrue(qs.stopDiscovery());
        Page.pass(0.1);
        assertTrue(qs.setConfig(new byte[] {3, 4}));
        Page.pass(0.1);
        assertTrue(qs.sendKeyCommand(new byte[] {5}));
        Page.pass(0.1);
        assertTrue(qs.activateKeyMap(0x1234));
        assertTrue(qs.setRemoteQsConfigDataToRAM((byte) QuicksetParam.UAPI_QUICKSET_PARAM_ID_ENCRYPTION_METHOD, new byte[] {6}));
        // The config-data read answers through onQsConfigParamMsg, which produces the final
        // "param" line.
        assertTrue(qs.getRemoteQsConfigData((byte) QuicksetParam.UAPI_QUICKSET_PARAM_ID_ENCRYPTION_METHOD));
        Page.pass(0.1);

        assertEquals(List.of(
                "reply 70 [18, -128]", "reply 70 [19, 0]",
                "reply 77 [18, -128, 7, 8]",
                "reply 83 [2, 19, 0, 18, -128]",
                "reply 79 [19, 0]",
                "error 2 [19, 0]",
                "reply 72 [1, 35]", "reply 73 []",
                "reply 69 [3, 4]", "reply 86 [5]", "param 3 [6]"), events);
        assertEquals(0x1234, remote.activeKeyMap);
        // Only the RAM record remains, because 0x13 was deleted.
        assertEquals(1, remote.records.size());
        assertArrayEquals(new byte[] {7, 8}, remote.records.get(0x8012));

        assertTrue(qs.endRcuSessionForSetup(setup));
        Page.pass(0.1);
        // After endRcuSessionForSetup, commands return false again.
        assertFalse(qs.sendKeyCommand(new byte[] {5}));
    }
}
