/*
 * Hosts the Capacitor bridge for the app. It shows the system splash screen, registers the
 * ZenBundle plugin so web code can call it, then builds the bridge and lets WebView content be
 * inspected when the app is installed as a debuggable build.
 */
package collective.gootchapps.dailytao;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Installed before super.onCreate per the SplashScreen contract.
    SplashScreen.installSplashScreen(this);
    // Plugins must be registered before super.onCreate builds the bridge.
    registerPlugin(ZenBundlePlugin.class);
    super.onCreate(savedInstanceState);
    // Enable WebView debugging only on debuggable builds.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
  }
}
