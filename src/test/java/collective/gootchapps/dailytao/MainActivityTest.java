/*
 * Robolectric tests that launch MainActivity through Capacitor and drive the ZenBundle plugin by
 * posting JSON messages to the WebView's androidBridge, then reading the answer the bridge
 * evaluates back into the WebView. Each test must call start() first, because call() reads the
 * bridge field. The checks cover three pieces of state: the bridge's server base path, the
 * serverBasePath value in the CapWebViewSettings preferences, and the version, fails and ready
 * values that status reports. Calling start() again models a relaunch of the app, and the saved
 * preferences carry over between launches within a test.
 */
package collective.gootchapps.dailytao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The app's start, and ZenBundle's jobs called as the page calls them: messages on the WebView's androidBridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Bridge bridge;
    /**
     * Counts calls so that each message gets its own callbackId. JUnit builds a fresh instance for
     * every test, so the count restarts at zero each time.
     */
    private int calls;

    /** Launches MainActivity, giving it the WebView package that Robolectric lacks and Capacitor's bridge needs. */
    private static Bridge start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.setupActivity(MainActivity.class).getBridge();
    }

    private static String folder(String name) {
        // The folder sits under the app's files directory and is created if it is missing, so
        // calling this twice with one name gives equal paths that tests can compare.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        dir.mkdirs();
        return dir.getPath();
    }

    /** Calls ZenBundle as the page does and waits for the answer in the WebView. */
    private JSONObject call(String method, String options) throws Exception {
        // The closing quote is part of the id, so call 1 cannot match the answer to call 10.
        String id = "\"callbackId\":\"" + ++calls + "\"";
        ShadowWebView webView = shadowOf(bridge.getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\"," + id
            + ",\"pluginId\":\"ZenBundle\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Polls for at most 500 rounds of 10 ms, about five seconds. Each round idles the main
        // looper so that queued plugin work and the bridge's reply can run.
        for (int i = 0; i < 500; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            String js = webView.getLastEvaluatedJavascript();
            // The answer is a JavaScript call such as f({...}), so taking the text from just after
            // the first '(' up to the last character leaves the JSON argument.
            if (js != null && js.contains(id)) return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        }
        throw new AssertionError("no answer to " + method);
    }

    private JSONObject activate(String path, int version) throws Exception {
        return call("activate", "{\"path\":\"" + path + "\",\"version\":" + version + "}");
    }

    /** version, fails and ready, as status answers them. */
    private String status() throws Exception {
        JSONObject s = call("status", "{}").getJSONObject("data");
        // For example, an unconfirmed version 2 bundle with no failures gives "2 0 false".
        return s.getInt("version") + " " + s.getInt("fails") + " " + s.getBoolean("ready");
    }

    private static SharedPreferences webViewSettings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
    }

    private static String saved() {
        return webViewSettings().getString("serverBasePath", null);
    }

    @Test
    public void startsOnBuiltInBundleThenOnSavedFolder() {
        bridge = start();
        assertNotNull(bridge.getPlugin("ZenBundle"));
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertEquals("public", bridge.getServerBasePath());

        // commit writes synchronously, so the next start already sees the saved folder.
        webViewSettings().edit().putString("serverBasePath", folder("bundle")).commit();
        assertEquals(folder("bundle"), start().getServerBasePath());
    }

    @Test
    public void activateServesTheBundleUntilItsTimeoutRollsBackToBuiltIn() throws Exception {
        bridge = start();
        assertTrue(activate(folder("v2"), 2).getBoolean("success"));
        assertEquals("2 0 false", status());
        assertEquals(folder("v2"), bridge.getServerBasePath());
        assertEquals(folder("v2"), saved());

        // Moves the main looper's clock 10 seconds ahead, past the plugin's timeout, so the
        // unconfirmed bundle rolls back. The saved path becomes an empty string and the status
        // returns to version 1, confirmed.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("public", bridge.getServerBasePath());
        assertEquals("", saved());
        assertEquals("1 0 true", status());
    }

    @Test
    public void activateWithoutPathOrVersionIsRejected() throws Exception {
        bridge = start();
        // Covers three cases: no path, an empty path, and no version.
        for (String options : new String[] {"{\"version\":2}", "{\"path\":\"\",\"version\":2}", "{\"path\":\"/x\"}"}) {
            assertEquals("missing path or version", call("activate", options).getJSONObject("error").getString("message"));
        }
        assertEquals("1 0 true", status());
        assertEquals("public", bridge.getServerBasePath());
    }

    @Test
    public void readyKeepsTheBundleAndMakesItTheRollbackTarget() throws Exception {
        bridge = start();
        activate(folder("v2"), 2);
        assertTrue(call("ready", "{}").getBoolean("success"));
        assertEquals("2 0 true", status());
        // Once ready has confirmed the bundle, the timeout passing does not undo it.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(folder("v2"), bridge.getServerBasePath());

        activate(folder("v3"), 3);
        // The unconfirmed v3 times out and rolls back to the last confirmed bundle, v2, rather
        // than to the built-in one.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(folder("v2"), bridge.getServerBasePath());
        assertEquals(folder("v2"), saved());
        assertEquals("2 0 true", status());
    }

    @Test
    public void secondUnconfirmedStartRollsBackToBuiltIn() throws Exception {
        bridge = start();
        activate(folder("v2"), 2);
        // A relaunch while the bundle is unconfirmed counts one failure but keeps serving v2.
        bridge = start();
        assertEquals("2 1 false", status());
        assertEquals(folder("v2"), bridge.getServerBasePath());

        // A second unconfirmed relaunch gives up on v2 and resets to the built-in bundle.
        bridge = start();
        assertNotNull(bridge.getPlugin("ZenBundle"));
        assertEquals("public", bridge.getServerBasePath());
        assertEquals("1 0 true", status());
    }
}
