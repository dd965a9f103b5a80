/*
 * Lets web code move the WebView onto a downloaded bundle and drops bundles that never start.
 * activate marks the bundle as pending and starts a 10-second main-thread timeout. ready clears
 * both and saves the running path as the rollback target. rollBack restores that target or the
 * built-in assets. load repeats the check on every start, so a bundle that keeps dying is dropped
 * after two launches.
 */
package collective.gootchapps.dailytao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * ZenBundle: switches the WebView to a downloaded bundle and rolls back if it
 * never reports ready.
 *   activate({path, version}) — record the bundle as pending-verify, point the
 *                                WebView at it and arm a rollback timeout.
 *   ready()                    — bundle is alive; clear the pending flag and
 *                                remember it as the last good one.
 *   status()                   — version, failure count and ready state.
 */
@CapacitorPlugin(name = "ZenBundle")
public class ZenBundlePlugin extends Plugin {

    static final String PREFS = "ZenBundle";
    /**
     * Bound to the main looper, so both the timeout and the rollback posted from load run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one timeout is pending at a time, because activate cancels the earlier one before
     * posting. The field is not cleared after the timeout fires.
     */
    private Runnable timeout;

    @Override
    public void load() {
        // Crash-loop guard: if we armed but were never marked ready, count the
        // failed start. After 2 of them, roll back once the bridge is built.
        SharedPreferences p = prefs();
        boolean armed = p.getBoolean("armed", false);
        // Because ready defaults to true, a fresh install with nothing armed never counts as a
        // failure.
        boolean ready = p.getBoolean("ready", true);
        int fails = p.getInt("fails", 0);
        if (armed && !ready) {
            fails += 1;
            p.edit().putInt("fails", fails).apply();
            // For example, activate is called and the app crashes before ready. The next launch
            // makes fails 1. The launch after makes it 2 and posts rollBack, which runs only after
            // load returns.
            if (fails >= 2) handler.post(this::rollBack);
        }
    }

    @PluginMethod
    public void activate(PluginCall call) {
        String path = call.getString("path");
        Integer version = call.getInt("version");
        // A missing or empty argument rejects the call before any preference or timer is touched.
        if (path == null || path.isEmpty() || version == null) {
            call.reject("missing path or version");
            return;
        }
        // Arm as pending-verify (not yet trusted); "candidate" is kept for
        // rollback bookkeeping.
        prefs().edit()
            .putBoolean("armed", true)
            .putBoolean("ready", false)
            .putInt("version", version)
            .putString("candidate", path)
            .apply();

        // If the bundle never reports ready within 10s, roll back.
        if (timeout != null) handler.removeCallbacks(timeout);
        timeout = this::rollBack;
        // The delay is 10_000 milliseconds; rollBack runs unless ready cancels it first.
        handler.postDelayed(timeout, 10_000);

        bridge.setServerBasePath(path);

        // Persist the path so the next launch starts on it as well.
        getContext()
            .getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
            .edit().putString("serverBasePath", path).apply();
        call.resolve();
    }

    @PluginMethod
    public void ready(PluginCall call) {
        // Cancelling here is what stops the pending rollback. The failure count also goes back to
        // 0.
        if (timeout != null) handler.removeCallbacks(timeout);
        // The bundle we are now running is the last good one; make it the
        // rollback target if a later one dies.
        prefs().edit()
            .putBoolean("armed", false)
            .putBoolean("ready", true)
            .putInt("fails", 0)
            .putString("lastGood", bridge.getServerBasePath())
            .putInt("lastGoodVersion", prefs().getInt("version", 1))
            .apply();
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        SharedPreferences p = prefs();
        JSObject out = new JSObject();
        // These are the same values rollBack resets to: version 1, no failures, ready.
        out.put("version", p.getInt("version", 1));
        out.put("fails", p.getInt("fails", 0));
        out.put("ready", p.getBoolean("ready", true));
        call.resolve(out);
    }

    /// Clear the pending state and return to the last good bundle if it still
    /// exists, otherwise to the built-in assets.
    private void rollBack() {
        SharedPreferences p = prefs();
        String candidate = p.getString("candidate", "");
        String lastGood = p.getString("lastGood", "");
        p.edit()
            .putBoolean("armed", false)
            .putBoolean("ready", true)
            .putInt("fails", 0)
            .putInt("version", 1)
            .apply();

        // Only a previous bundle that differs from the failed candidate and is still on disk is
        // restored. With lastGood "/a", candidate "/b" and /a present, the bridge returns to /a.
        // If lastGood equals candidate, it falls back to the built-in assets.
        boolean canRestore = lastGood != null && !lastGood.isEmpty()
            && !lastGood.equals(candidate) && new File(lastGood).exists();
        if (canRestore) {
            // Replaces the version 1 written just above with the restored bundle's version, which
            // defaults to 1.
            p.edit().putInt("version", p.getInt("lastGoodVersion", 1)).apply();
            bridge.setServerBasePath(lastGood);
            getContext()
                .getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .edit().putString("serverBasePath", lastGood).apply();
        } else {
            // No usable prior bundle — fall back to the built-in assets.
            bridge.setServerAssetPath("public");
            // Also overwrites the saved path, so the next launch does not start on the rejected
            // bundle.
            getContext()
                .getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .edit().putString("serverBasePath", "").apply();
        }
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
