/*
 * Helpers shared by the tests. start builds MainActivity through its full start; web and bridge
 * reach its WebView and the objects registered on it. posted collects, in order, the scripts the
 * bridges evaluate.
 */
package eg.hrpro.voice;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as the launcher does and reads what its bridges post back to the page. */
final class TestApp {
    private TestApp() {}

    static MainActivity start() {
        // Capacitor reads the WebView package's version, which a device has.
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.webview";
        p.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(p);
        // setup runs create, start and resume, so onResume work is already queued when the
        // activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView web(MainActivity a) {
        return a.getBridge().getWebView();
    }

    static Object bridge(MainActivity a, String name) {
        return shadowOf(web(a)).getJavascriptInterface(name);
    }

    /**
     * Every script that the bridges evaluate in the page while the main looper runs what is due,
     * in order. Each post builds a new string, so a repeated event is seen again.
     */
    static List<String> posted(MainActivity a) {
        List<String> out = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = shadowOf(web(a)).getLastEvaluatedJavascript();
        // Tasks run one at a time so each script is caught before the next overwrites it. A task
        // that evaluates two keeps only the last, and tasks run here are not seen by a later call.
        while (!main.isIdle()) {
            main.runOneTask();
            String s = shadowOf(web(a)).getLastEvaluatedJavascript();
            if (s != last) out.add(s);
            last = s;
        }
        return out;
    }
}
