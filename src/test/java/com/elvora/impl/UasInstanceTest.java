/*
 * Starts instances over SimulatedRemote.phone and runs three checks. The config provider must
 * report the values of the config built by Library.config. Log level and source changes must read
 * back and be restorable. Denying BLUETOOTH_CONNECT must make getIUasInstance return null. The
 * class does not extend RemoteTest, so it closes the instance in its own finally block.
 */
package com.elvora.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.elvora.uas.IConfigProvider;
import com.elvora.uas.IUas;
import com.elvora.uas.IUasLogControl;
import com.elvora.uas.UasInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SimulatedRemote;

/** The library's start: its config, its logging, and its refusal without permissions. */
@RunWith(RobolectricTestRunner.class)
public class UasInstanceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theConfigAndLogControlAreThoseGiven() {
        SimulatedRemote.phone(app);
        IUas uas = UasInstance.getIUasInstance(app, Library.config(Library.BY_NAME, ""));
        try {
            IConfigProvider config = uas.getConfigProvider();
            assertEquals("Test", config.getProjectName());
            assertEquals("7", config.getUasConfigVersion());
            assertEquals("2", config.getUasConfigSpecVersion());
            assertEquals("42", config.getExtraConfigBlob("build"));
            // An extra-config key that is not present gives null.
            assertNull(config.getExtraConfigBlob("other"));
            assertEquals("Remote", config.getSupportedRcuTypes()[0].getRcuType());
            assertTrue(config.getConnectionManagerConfig().isBleConnectionManagerEnabled());

            IUasLogControl log = uas.getLogControl();
            int level = log.getLogLevel();
            int sources = log.getLogSources();
            log.setLogLevel(IUasLogControl.LOG_ERROR);
            log.enableLogSources(IUasLogControl.LOG_NATIVE_UAPI, true);
            log.enableLogSources(IUasLogControl.LOG_BLE_MSGS, false);
            assertEquals(IUasLogControl.LOG_ERROR, log.getLogLevel());
            // enableLogSources changes only the named bits: the saved sources plus NATIVE_UAPI,
            // minus BLE_MSGS.
            assertEquals((sources | IUasLogControl.LOG_NATIVE_UAPI) & ~IUasLogControl.LOG_BLE_MSGS, log.getLogSources());
            log.setLogLevel(level);
            // Restores the mask exactly by enabling the saved bits, then disabling their
            // complement. For example, a mask of 0b0111 with 0b0101 saved stays 0b0111 after the
            // first call and becomes 0b0101 after the second.
            log.enableLogSources(sources, true);
            log.enableLogSources(~sources, false);
            assertEquals(sources, log.getLogSources());
        } finally {
            uas.close();
        }
    }

    @Test
    public void aMissingPermissionRefusesTheInstance() {
        SimulatedRemote.phone(app);
        // The denial must come before the call; since no instance is returned, there is nothing to
        // close.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertNull(UasInstance.getIUasInstance(app, Library.config(Library.BY_NAME, "")));
    }
}
