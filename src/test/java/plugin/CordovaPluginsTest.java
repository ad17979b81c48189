/*
 * Starts MainActivity through Page for each test and closes it afterwards. It checks the launch
 * page and the answers of the Permission and StoreCheck plugins as Page decodes them. Callback ids
 * count from 1 in each Page, so the StoreCheck answers carry ids 1, 2 and 4, and call 3 returns no
 * line.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Page;

@RunWith(RobolectricTestRunner.class)
public class CordovaPluginsTest {
    private Page page;

    @Before
    public void start() throws Exception {
        page = new Page();
    }

    @After
    public void stop() {
        page.close();
    }

    @Test
    public void mainActivityLoadsItsLaunchPage() {
        assertNull(page.activity.getSupportActionBar());
        assertEquals("https://localhost/index.html", page.webView.getLastLoadedUrl());
    }

    @Test
    public void permissionShowAsksOnlyWhileOneIsMissing() throws Exception {
        String asked = "permissions [" + Manifest.permission.BLUETOOTH_SCAN + ", "
                + Manifest.permission.BLUETOOTH_CONNECT + ", " + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]";
        shadowOf(page.activity.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // With two of the three permissions granted, show still asks for all three; the request is
        // the second line of the answer.
        assertEquals(asked, page.exec("Permission", "show", "[]").get(1));

        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once all three are granted, show sends nothing back at all.
        assertEquals(List.of(), page.exec("Permission", "show", "[]"));
    }

    @Test
    public void storeCheckAnswersItsActions() throws Exception {
        assertEquals(List.of("StoreCheck1 success 2.4.8"), page.exec("StoreCheck", "getVersion", "[]"));
        // openStore answers with an empty success, and Page then reports the VIEW intent started
        // for the app's store page.
        assertEquals(List.of("StoreCheck2 success ", "activity android.intent.action.VIEW "
                + "https://play.google.com/store/apps/details?id=jp.co.peldarel.brc1hbleapp.dit com.android.vending"),
                page.exec("StoreCheck", "openStore", "[]"));
        assertEquals(List.of(), page.exec("StoreCheck", "updateCheck", "[]"));
        // rate answers with an error that has an empty value.
        assertEquals(List.of("StoreCheck4 error "), page.exec("StoreCheck", "rate", "[]"));
    }
}
