package com.elvora.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elvora.uas.IOtaCallback;
import com.elvora.uas.IOtaController;
import com.elvora.uas.IUas;
import com.elvora.uas.UasInstance;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Page;
import stubs.SimulatedRemote;

@RunWith(RobolectricTestRunner.class)
public class OtaControllerTest {
    private IUas uas;

    @After
    public void close() {
        uas.close();
    }

    @Test
    public void cancelEndsTheUpdateAndASecondUpdateIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedRemote remote = SimulatedRemote.present(app);
        uas = UasInstance.getIUasInstance(app, Files.readAllBytes(Paths.get("src/main/assets/www/assets/data/uas-config.xml")));
        Page.pass(6);
        IOtaController ota = uas.getRcuManager().getIRcuForAddress(SimulatedRemote.ADDRESS).getOTAController();
        List<String> events = new ArrayList<>();
        IOtaCallback callback = new IOtaCallback() {
            public void onOtaProgress(int percentDone) { }
            public void onOtaFinished(int result) { events.add("finished " + result); }
        };
        byte[] image = new byte[3000];

        assertTrue(ota.updateFirmware(callback, image));
        assertFalse(ota.updateFirmware(callback, image));
        Page.pass(0.5);
        assertTrue(remote.image.size() > 0);
        assertTrue(ota.cancelFirmwareUpdate());
        Page.pass(0.5);
        assertEquals(List.of("finished " + IOtaCallback.OTA_CANCELLED), events);
        assertTrue(remote.image.size() < image.length);
    }
}
