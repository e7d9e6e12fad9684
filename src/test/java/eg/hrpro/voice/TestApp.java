package eg.hrpro.voice;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does and reads what its bridges post back to the page. */
final class TestApp {
    private TestApp() {}

    static MainActivity start() {
        // Capacitor reads the WebView package's version, which a device has.
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.webview";
        p.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(p);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView web(MainActivity a) {
        return a.getBridge().getWebView();
    }

    static Object bridge(MainActivity a, String name) {
        return shadowOf(web(a)).getJavascriptInterface(name);
    }

    /** The last script that a bridge evaluated in the page, once the main looper has run. */
    static String posted(MainActivity a) {
        ShadowLooper.idleMainLooper();
        return shadowOf(web(a)).getLastEvaluatedJavascript();
    }
}
