/*
 * Drives the Ble_Fw_Ota plugin through Page the way the web page does. The sequence is startup
 * with an image name, configration with the remote's address, start, then polling progress and
 * finishCallback until done. Each call keeps the first answer line minus its callback id, such as
 * "success 0". After each test the plugin's close runs before the activity is destroyed. The tests
 * check that the whole image reaches the remote with progress that never decreases. They also
 * check the error codes for calls out of order, an unknown address and a missing image.
 */
package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Page;
import stubs.SimulatedRemote;

@RunWith(RobolectricTestRunner.class)
public class BleFwOtaTest {
    /**
     * A JSON arguments array holding the remote's address as its one string.
     */
    private static final String ADDRESS = "[\"" + SimulatedRemote.ADDRESS + "\"]";
    private SimulatedRemote remote;
    private Page page;

    @Before
    public void start() throws Exception {
        remote = SimulatedRemote.present(RuntimeEnvironment.getApplication());
        page = new Page();
    }

    @After
    public void stop() throws Exception {
        call("close", "[]");
        page.close();
    }

    /** The plugin's answer, less its callback id. */
    private String call(String action, String args) throws Exception {
        List<String> out = page.exec("Ble_Fw_Ota", action, args);
        // Page returns lines like "Ble_Fw_Ota3 success 0"; cutting through the first space leaves
        // "success 0", and no answer at all becomes "".
        return out.isEmpty() ? "" : out.get(0).substring(out.get(0).indexOf(' ') + 1);
    }

    private void startup(String image) throws Exception {
        call("startup", "[\"" + image + "\"]");
        // Six seconds of virtual time pass before the next call, and the first configration in
        // each test relies on that.
        page.waitSeconds(6);
    }

    @Test
    public void firmwareUpdateRunsToTheEnd() throws Exception {
        startup("image.bin");
        assertEquals("success 0", call("configration", ADDRESS));
        assertEquals("success OK", call("start", "[]"));
        // Until the update ends, finishCallback answers "error 0", which the loop below treats as
        // not done.
        assertEquals("error 0", call("finishCallback", "[]"));

        List<Integer> progress = new ArrayList<>();
        String finish;
        do {
            page.waitSeconds(0.5);
            progress.add(Integer.parseInt(call("progress", "[]").substring("success ".length())));
            finish = call("finishCallback", "[]");
        } while (finish.equals("error 0") && progress.size() < 40);

        assertEquals("success 0", finish);
        assertTrue(progress.toString(), progress.get(progress.size() - 1) >= 99);   // 100 or, once the finish cleared it, the last 99
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p > 0 && p < 99));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
        try (InputStream in = page.activity.getAssets().open("www/assets/data/image.bin")) {
            byte[] image = in.readAllBytes();
            // The size check stops the comparison from passing on a near-empty asset.
            assertTrue(image.length > 1000);
            assertArrayEquals(image, remote.image.toByteArray());
        }
    }

    @Test
    public void configrationNeedsStartupAndAKnownAddress() throws Exception {
        // Before startup, and after startup with an address that is not the remote's, configration
        // answers error 7.
        assertEquals("error 7", call("configration", ADDRESS));
        startup("image.bin");
        assertEquals("error 7", call("configration", "[\"00:11:22:33:44:55\"]"));
    }

    @Test
    public void startWithAMissingImageAnswersError6() throws Exception {
        startup("missing.bin");
        assertEquals("success 0", call("configration", ADDRESS));
        assertEquals("error 6", call("start", "[]"));
    }

    @Test
    public void closeThenStartupBuildsAFreshInstance() throws Exception {
        startup("image.bin");
        assertEquals("success 0", call("configration", ADDRESS));
        call("close", "[]");
        // close drops the instance, so configration fails again until startup runs anew.
        assertEquals("error 7", call("configration", ADDRESS));
        startup("image.bin");
        assertEquals("success 0", call("configration", ADDRESS));
    }
}
