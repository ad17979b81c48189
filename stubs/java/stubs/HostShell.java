/*
 * The host shell: stands in for the device and the page around the app. Starts MainActivity under
 * Robolectric with the simulated remote present, and plays the calls of the file named by -Dcalls,
 * one a line:
 *   <Service> <action> <JSON arguments>    a plugin call through Cordova's bridge
 *   wait <seconds>                         lets virtual time pass
 * and prints what came back. Not part of the test run: mvn test -Dtest=HostShell -Dcalls=FILE
 */
package stubs;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostShell {
    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/calls.txt")));
        SimulatedRemote remote = SimulatedRemote.present(org.robolectric.RuntimeEnvironment.getApplication());
        System.out.println("remote " + remote.device.getName() + " at " + remote.device.getAddress());
        Page page = new Page();
        System.out.println("started " + page.activity.getClass().getName() + " at " + page.webView.getLastLoadedUrl());
        for (String line : lines) {
            String[] call = line.trim().split("\\s+", 3);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            List<String> out = call[0].equals("wait") ? page.waitSeconds(Double.parseDouble(call[1]))
                    : page.exec(call[0], call[1], call.length > 2 ? call[2] : "[]");
            for (String result : out) {
                System.out.println("  " + result);
            }
        }
        System.out.println("remote holds " + remote.image.size() + " bytes of firmware");
        page.close();
    }
}
