/*
 * Tests firmware updates sent to the simulated remote, using the uas and remote fields inherited
 * from RemoteTest. One 3000-byte image is shared by each test; start fills it with seeded random
 * bytes, and the first test leaves it all zeros. The callback records only finish results, so
 * events shows how each update ended. The tests cover refusing an overlapping update, cancelling,
 * refusing when the file path is blocked, background updates with activation, and checking a
 * description's size.
 */
package com.elvora.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elvora.uas.IOtaCallback;
import com.elvora.uas.IOtaController;
import com.elvora.uas.UasInstance;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Page;
import stubs.SimulatedRemote;

@RunWith(RobolectricTestRunner.class)
public class OtaControllerTest extends RemoteTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Progress is ignored; each finish adds one line with its result code, and 0 is what a
     * completed update reports in these tests.
     */
    private final IOtaCallback callback = new IOtaCallback() {
        public void onOtaProgress(int percentDone) { }
        public void onOtaFinished(int result) { events.add("finished " + result); }
    };
    private final byte[] image = new byte[3000];

    @Test
    public void cancelEndsTheUpdateAndASecondUpdateIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This test loads the app's shipped config asset rather than a config built by Library.
        uas = UasInstance.getIUasInstance(app, Files.readAllBytes(Paths.get("src/main/assets/www/assets/data/uas-config.xml")));
        Page.pass(6);
        IOtaController ota = uas.getRcuManager().getIRcuForAddress(SimulatedRemote.ADDRESS).getOTAController();

        assertTrue(ota.updateFirmware(callback, image));
        // A second update is refused while the first is still running.
        assertFalse(ota.updateFirmware(callback, image));
        Page.pass(0.5);
        // Some bytes have already reached the remote, so the cancel below interrupts a transfer in
        // progress.
        assertTrue(remote.image.size() > 0);
        assertTrue(ota.cancelFirmwareUpdate());
        Page.pass(0.5);
        assertEquals(List.of("finished " + IOtaCallback.OTA_CANCELLED), events);
        // The remote holds fewer bytes than the 3000-byte image, so the transfer really stopped
        // early.
        assertTrue(remote.image.size() < image.length);

        // A directory created at the otafw.bin path in the app's files makes the next update
        // return false. Deleting the directory afterwards lets the later updates start.
        File folder = app.getFileStreamPath("otafw.bin");
        assertTrue(folder.mkdir());
        assertFalse(ota.updateFirmware(callback, image));
        assertTrue(folder.delete());

        // A null callback is accepted, and after waiting six the remote holds the whole image.
        assertTrue(ota.updateFirmware(null, image));
        Page.pass(6);
        assertArrayEquals(image, remote.image.toByteArray());
        // Once an update has finished, a new one is accepted again.
        assertTrue(ota.updateFirmware(callback, image));
    }

    @Test
    public void aRemoteWithBackgroundSupportIsUpdatedInTheForegroundOrTheBackgroundThenActivated() throws Exception {
        IOtaController ota = start("<ota enabled=\"true\" bg_ota_support=\"true\"/>");
        byte[] second = Arrays.copyOf(image, 2000);

        assertTrue(ota.updateFirmware(callback, image));
        Page.pass(3);
        assertArrayEquals(image, remote.image.toByteArray());
        // The extra true argument starts the second, 2000-byte update; both this one and the first
        // end with result 0.
        assertTrue(ota.updateFirmware(callback, second, true));
        Page.pass(3);
        assertEquals(List.of("finished 0", "finished 0"), events);
        assertArrayEquals(second, remote.image.toByteArray());
        // The key is 1 << 8 | 4 = 256 + 4 = 260; the remote is expected to hold the single byte 1
        // there after the second update.
        assertArrayEquals(new byte[] {1}, remote.params.get(1 << 8 | 4));

        // Activation makes the remote's firmware equal to the last image sent, not the first.
        assertTrue(ota.otaActivationRequest());
        Page.pass(0.2);
        assertArrayEquals(second, remote.firmware);
    }

    @Test
    public void anUpdateWithADescriptionNeedsTheSizeItGives() throws Exception {
        IOtaController ota = start("<ota enabled=\"true\"/>");

        assertTrue(ota.updateFirmware(callback, image, description(image.length)));
        Page.pass(3);
        assertArrayEquals(image, remote.image.toByteArray());
        // The description claims 3001 bytes for a 3000-byte image, and this update ends with
        // OTA_FAILED.
        assertTrue(ota.updateFirmware(callback, image, description(image.length + 1)));
        Page.pass(0.5);
        assertEquals(List.of("finished 0", "finished " + IOtaCallback.OTA_FAILED), events);
    }

    /** The library over the remote, with the OTA feature given; the image to send is random. */
    private IOtaController start(String ota) throws InterruptedException {
        uas = Library.start(ota);
        new Random(1).nextBytes(image);
        return Library.rcu(uas).getOTAController();
    }

    /**
     * Only the size varies between calls; every other field of the description is fixed.
     */
    private static byte[] description(int size) {
        return ("<description><name>RC-100</name><notes></notes><size>" + size + "</size><md5>00112233445566778899aabbccddeeff</md5>"
                + "<version>2.2</version><updates/><rtc>1</rtc></description>").getBytes(StandardCharsets.UTF_8);
    }
}
