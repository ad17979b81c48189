/*
 * Parses the app's bundled uas-config.xml, read by a path relative to the project root. It checks
 * the single remote type, its exact-match name, OTA support and the three connection UUIDs. It
 * then breaks the service UUID in a copy of the same text and checks that only the connection
 * parameters are lost while the type still parses. Finally it checks that a config with no
 * supported-remote section gives null types.
 */
package com.elvora.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvora.uas.ICfgRcuBleUugConnectionParams;
import com.elvora.uas.ICfgSupportedRcuType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UasConfigParserTest {

    @Test
    public void parsesTheAppsConfig() throws Exception {
        byte[] xml = Files.readAllBytes(Paths.get("src/main/assets/www/assets/data/uas-config.xml"));
        ConfigProvider config = new UasConfigParser().parse(xml);

        assertTrue(config.getConnectionManagerConfig().isBleConnectionManagerEnabled());
        ICfgSupportedRcuType[] types = config.getSupportedRcuTypes();
        assertEquals(1, types.length);
        assertEquals("Remote", types[0].getRcuType());
        assertArrayEquals(new String[] {"Remote"}, types[0].getExactMatchNames());
        assertTrue(types[0].getSupportedFeatures().isOtaSupported());
        // The cast assumes the first connection-parameter entry is the UUID kind; any other kind
        // would throw ClassCastException.
        ICfgRcuBleUugConnectionParams uug = (ICfgRcuBleUugConnectionParams) types[0].getRcuConnectionParameters()[0];
        assertEquals(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), uug.getUugServiceUuid());
        assertEquals(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), uug.getUugInUuid());
        assertEquals(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"), uug.getUugOutUuid());

        // Of the UUIDs checked above, only the service UUID starts with "0000fff0-", so the
        // replacement makes that value unparseable. Parsing still succeeds and the remote type
        // survives.
        String malformed = new String(xml, StandardCharsets.UTF_8).replace("0000fff0-", "zz-");
        types = new UasConfigParser().parse(malformed.getBytes(StandardCharsets.UTF_8)).getSupportedRcuTypes();
        assertEquals("Remote", types[0].getRcuType());
        assertNull(types[0].getRcuConnectionParameters());
    }

    @Test
    public void aConfigWithoutSupportedRcusHasNoRemoteTypes() {
        String xml = "<?xml version=\"1.0\"?><config version=\"1\"><connection_manager_config>"
                + "<ble_connection_manager enabled=\"true\"/></connection_manager_config></config>";
        ConfigProvider config = new UasConfigParser().parse(xml.getBytes(StandardCharsets.UTF_8));
        // A missing section gives null, not an empty array.
        assertNull(config.getSupportedRcuTypes());
    }
}
