/*
 * Stand-in for the app's JavaScript page: starts MainActivity under Robolectric and reaches the
 * plugins the way cordova.js does, prompt("gap_init:0") for the bridge secret (0 = polling mode),
 * then _cordovaNative.exec(secret, service, action, callbackId, argsJson), and polls the bridge's
 * queue with retrieveJsMessages. Used by the host shell and by the tests.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.peldarel.brc1hbleapp.dit.MainActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public class Page {
    public final MainActivity activity;
    public final ShadowWebView webView;
    private final ActivityController<MainActivity> controller;
    private final ExposedJsApi bridge;
    private final int secret;
    private int callbackId;
    private ShadowActivity.PermissionsRequest lastRequest;

    public Page() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        WebView view = (WebView) ((CordovaWebView) appView.get(activity)).getView();
        webView = shadowOf(view);
        settle();
        JsPromptResult init = new JsPromptResult(r -> { });
        webView.getWebChromeClient().onJsPrompt(view, webView.getLastLoadedUrl(), "", "gap_init:0", init);
        secret = Integer.parseInt(init.getStringResult());
        bridge = (ExposedJsApi) webView.getJavascriptInterface("_cordovaNative");
    }

    /** One plugin call; returns what came back: the bridge's answer, then what the page polls. */
    public List<String> exec(String service, String action, String argsJson) throws Exception {
        String id = service + (++callbackId);
        List<String> out = decode(bridge.exec(secret, service, action, id, argsJson));
        out.addAll(poll());
        return out;
    }

    /** Lets virtual time pass, then polls what came back. */
    public List<String> waitSeconds(double seconds) throws Exception {
        pass(seconds);
        return poll();
    }

    /** Lets virtual time pass, running every looper as it goes. */
    public static void pass(double seconds) throws InterruptedException {
        for (long ms = Math.round(seconds * 1000); ms > 0; ms -= 10) {
            ShadowLooper.idleMainLooper(Math.min(ms, 10), java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
            Thread.sleep(1);   // the library's own worker threads run in real time
        }
    }

    /** Runs what is due on every looper until none has work left. */
    public static void settle() {
        for (int round = 0; round < 20; round++) {
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    busy = true;
                    shadowOf(looper).idle();
                }
            }
            if (!busy) {
                return;
            }
        }
    }

    public void close() {
        controller.pause().stop().destroy();
    }

    private List<String> poll() throws Exception {
        settle();
        List<String> out = decode(bridge.retrieveJsMessages(secret, false));
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            out.add("activity " + started.getAction() + " " + started.getData() + " " + started.getPackage());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != lastRequest) {
            lastRequest = request;
            out.add("permissions " + Arrays.toString(request.requestedPermissions));
        }
        return out;
    }

    /** The bridge's queue: "<length> <message>" each; a message is "S|F<keep><status> <id> <payload>" or "J<js>". */
    private static List<String> decode(String queue) {
        List<String> out = new ArrayList<>();
        for (int i = 0; queue != null && i < queue.length(); ) {
            int space = queue.indexOf(' ', i);
            int end = space + 1 + Integer.parseInt(queue.substring(i, space));
            String msg = queue.substring(space + 1, end);
            i = end;
            if (msg.startsWith("J")) {
                out.add("js " + msg.substring(1));
                continue;
            }
            String[] parts = msg.split(" ", 3);
            String payload = parts.length > 2 ? parts[2] : "";
            char type = payload.isEmpty() ? 'N' : payload.charAt(0);
            String value = type == 's' || type == 'n' ? payload.substring(1)
                    : type == 't' ? "true" : type == 'f' ? "false" : type == 'N' ? "null" : payload;
            out.add(parts[1] + (msg.charAt(0) == 'S' ? " success " : " error ") + value);
        }
        return out;
    }
}
