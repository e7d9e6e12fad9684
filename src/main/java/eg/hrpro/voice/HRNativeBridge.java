/*
 * Gives the web page two native calls. check() returns a JSON string right away with provider
 * names, mock flags, developer settings, root signs and build details. location() returns nothing
 * and answers later by calling window.__hrNativeLoc in the page with one fix or an error object.
 * Both read the LocationManager of the context passed in. The asynchronous path schedules its work
 * on the main looper, and every reply goes through post(), which runs the script on the WebView's
 * thread. isMockNow and isRootedNow let other code run the same mock and root tests without a
 * WebView.
 */
package eg.hrpro.voice;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * HRNative — كاشف التزوير/الروت نيتف من جوه الـ App، مش من المتصفح.
 *
 * يرجع اللوكيشن بـ requestSingleUpdate على gps + network مع مهلة.
 */
public class HRNativeBridge {

    /**
     * Lower-cased provider names counted as genuine. Any enabled provider whose name is missing
     * here marks the device as mocking, in both check() and isMockNow().
     */
    private static final List<String> REAL_PROVIDERS = Arrays.asList(
            "gps", "network", "passive", "fused", "cell", "bluetooth"
    );

    private final Context ctx;
    private final WebView web;

    /**
     * web may be null. location() still runs in that case, but post() drops every reply.
     */
    public HRNativeBridge(Context ctx, WebView web) {
        this.ctx = ctx;
        this.web = web;
    }

    @JavascriptInterface
    public String check() {
        JSONObject o = new JSONObject();
        boolean mock = false;
        JSONObject providers = new JSONObject();
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                // Only enabled providers are examined, and each name maps to whether it is in
                // REAL_PROVIDERS. For example {"gps":true,"network":true} keeps mock false unless
                // a cached fix reports isMock().
                List<String> enabled = lm.getProviders(true);
                for (String p : enabled) {
                    boolean isReal = REAL_PROVIDERS.contains(p.toLowerCase());
                    try { providers.put(p, isReal); } catch (Exception ignored) {}
                    if (!isReal) mock = true;
                    Location l = null;
                    // A failing read, such as one denied for lack of permission, just leaves the
                    // cached fix null, so it does not set mock by itself.
                    try { l = lm.getLastKnownLocation(p); } catch (Exception ignored) {}
                    if (l != null && l.isMock()) mock = true;
                }
            }
        } catch (Exception ignored) {}

        try {
            o.put("platform", "android");
            o.put("androidId", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("model", Build.MODEL == null ? "" : Build.MODEL);
            o.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
            o.put("mock", mock);
            o.put("providers", providers);

            // Both settings default to 0 when absent or unreadable, so each flag is false unless
            // its setting is non-zero.
            int devOpts = 0, adb = 0;
            try {
                devOpts = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
            } catch (Exception ignored) {}
            o.put("devOptions", devOpts != 0);
            try {
                adb = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            } catch (Exception ignored) {}
            o.put("adb", adb != 0);

            o.put("mockOpAllowed", isMockOpAllowed());
            o.put("rooted", rooted());
            boolean debuggable = false;
            try { debuggable = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0; } catch (Exception ignored) {}
            o.put("debuggable", debuggable);
        } catch (Exception ignored) {}
        return o.toString();
    }

    @JavascriptInterface
    public void location() {
        final LocationManager lm;
        try {
            lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception e) {
            post("{\"error\":\"no_service\"}"); return;
        }
        if (lm == null) { post("{\"error\":\"no_service\"}"); return; }

        boolean hasFine, hasCoarse;
        hasFine = ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        hasCoarse = ctx.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasFine && !hasCoarse) { post("{\"error\":\"permission\"}"); return; }

        // done is the single-delivery latch shared by the listener and the timeout. Whichever
        // flips it first reports, and the other does nothing.
        final AtomicBoolean done = new AtomicBoolean(false);
        final Handler h = new Handler(Looper.getMainLooper());

        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                if (done.compareAndSet(false, true)) postLoc(loc);
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };

        h.post(new Runnable() {
            @Override public void run() {
                try {
                    // gps and network each get one update request. The first fix from either wins,
                    // and a later one is dropped by done.
                    for (String p : new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                        if (lm.isProviderEnabled(p)) {
                            lm.requestSingleUpdate(p, listener, Looper.getMainLooper());
                        }
                    }
                } catch (Exception ignored) {}
            }
        });

        // After 9000 ms (9 s), the listener's pending requests are removed, and without a fix the
        // cached one from gps, then network, then passive is used. "timeout" is reported only when
        // all three are null.
        h.postDelayed(new Runnable() {
            @Override public void run() {
                try { lm.removeUpdates(listener); } catch (Exception ignored) {}
                if (done.compareAndSet(false, true)) {
                    Location last = null;
                    try {
                        last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (last == null) last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (last == null) last = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    } catch (Exception ignored) {}
                    if (last != null) postLoc(last);
                    else post("{\"error\":\"timeout\"}");
                }
            }
        }, 9000);
    }

    /**
     * accuracy is 0.0 when the fix carries none. mock is the fix's own isMock() flag, and time is
     * its UTC time in milliseconds since the epoch.
     */
    private void postLoc(Location loc) {
        JSONObject o = new JSONObject();
        try {
            o.put("lat", loc.getLatitude());
            o.put("lon", loc.getLongitude());
            o.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : 0.0);
            o.put("mock", loc.isMock());
            o.put("provider", loc.getProvider() == null ? "" : loc.getProvider());
            o.put("time", loc.getTime());
        } catch (Exception ignored) {}
        post(o.toString());
    }

    /**
     * json is pasted into the script as a JavaScript literal, so it must be valid JSON text. The
     * window.__hrNativeLoc&& guard turns the call into a no-op when the page has no handler, and
     * web.post runs it on the WebView's thread as evaluateJavascript requires.
     */
    private void post(final String json) {
        if (web == null) return;
        web.post(new Runnable() {
            @Override public void run() {
                try {
                    web.evaluateJavascript("window.__hrNativeLoc&&window.__hrNativeLoc(" + json + ");", null);
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * True only when the mock-location app op is allowed for this app's own uid and package. A
     * missing service or any failure gives false.
     */
    private boolean isMockOpAllowed() {
        try {
            AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            if (ops == null) return false;
            int res = ops.checkOpNoThrow(
                    AppOpsManager.OPSTR_MOCK_LOCATION,
                    android.os.Process.myUid(),
                    ctx.getPackageName()
            );
            return res == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Applies the same tests as check() but stops at the first enabled provider that is missing
     * from REAL_PROVIDERS or whose cached fix isMock(). It gives false when the service is missing
     * or anything throws.
     */
    static boolean isMockNow(Context context) {
        try {
            LocationManager m = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (m == null) return false;
            for (String p : m.getProviders(true)) {
                if (!REAL_PROVIDERS.contains(p.toLowerCase())) return true;
                Location l = null;
                try { l = m.getLastKnownLocation(p); } catch (Exception ignored) {}
                if (l != null && l.isMock()) return true;
            }
            return false;
        } catch (Exception e) { return false; }
    }

    static boolean isRootedNow() { return rooted(); }

    private static final String[] ROOT_PATHS = {
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su",
        "/system/xbin/daemonsu", "/data/adb/magisk", "/sbin/.magisk"
    };
    /**
     * Checks ROOT_PATHS in order and returns true at the first path that exists. Failing that, it
     * returns true when Build.TAGS contains "test-keys"; a null TAGS counts as not rooted.
     */
    private static boolean rooted() {
        for (String p : ROOT_PATHS) {
            try { if (new File(p).exists()) return true; } catch (Exception ignored) {}
        }
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }
}
