/*
 * Tests the HRNative bridge. check returns device and location-integrity facts as JSON, and
 * location posts one fix, or an error, to window.__hrNativeLoc. The fix helper builds a Location
 * with fixed coordinates, so the posted JSON can be compared field by field. Robolectric's
 * location shadow and clock drive the timing.
 */
package eg.hrpro.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HRNativeBridgeTest {
    private MainActivity app;
    private HRNativeBridge hr;
    private ShadowLocationManager lm;

    @Before
    public void start() {
        app = TestApp.start();
        hr = (HRNativeBridge) TestApp.bridge(app, "HRNative");
        lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(String provider, boolean mock) {
        Location l = new Location(provider);
        l.setLatitude(30.0444);
        l.setLongitude(31.2357);
        l.setAccuracy(12f);
        l.setTime(1700000000000L);
        // The mock flag set here is what the bridge must report as a mocked fix.
        l.setMock(mock);
        return l;
    }

    @Test
    public void checkReportsTheDeviceAndFlagsMockSources() throws Exception {
        JSONObject clean = new JSONObject(hr.check());
        // Each key must be present, whatever its value on this device.
        for (String key : new String[]{"platform", "sdk", "model", "manufacturer", "mock", "providers",
                "devOptions", "adb", "mockOpAllowed", "rooted", "debuggable"}) {
            assertTrue(key, clean.has(key));
        }
        assertEquals("android", clean.getString("platform"));
        assertFalse(clean.getBoolean("mock"));
        assertTrue(clean.getJSONObject("providers").getBoolean("gps"));

        // A last known GPS fix flagged as mock is enough to turn mock true.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, true));
        assertTrue(new JSONObject(hr.check()).getBoolean("mock"));

        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // With the fix cleared, mock turns true again: an enabled provider named fakegps is
        // flagged on its own.
        lm.setProviderEnabled("fakegps", true);
        JSONObject faked = new JSONObject(hr.check());
        assertTrue(faked.getBoolean("mock"));
        assertFalse(faked.getJSONObject("providers").getBoolean("fakegps"));
    }

    @Test
    public void locationPostsOneFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        hr.location();
        // Lets the bridge register its request on the main looper before the fix is simulated.
        ShadowLooper.idleMainLooper();
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, false));
        String js = TestApp.posted(app).get(0);
        assertTrue(js, js.startsWith("window.__hrNativeLoc&&window.__hrNativeLoc({"));
        // The object lies between the first { and the last ), which drop the callback head and the
        // closing ");".
        JSONObject o = new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf(')')));
        assertEquals(30.0444, o.getDouble("lat"), 1e-9);
        assertEquals(31.2357, o.getDouble("lon"), 1e-9);
        assertEquals(12.0, o.getDouble("accuracy"), 1e-9);
        assertEquals("gps", o.getString("provider"));
        assertFalse(o.getBoolean("mock"));
    }

    @Test
    public void locationErrorsAndTimeout() {
        hr.location();
        // Without location permission the error is posted at once.
        assertEquals(Collections.singletonList(
                "window.__hrNativeLoc&&window.__hrNativeLoc({\"error\":\"permission\"});"), TestApp.posted(app));

        // Coarse permission alone is enough to start a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        hr.location();
        // At 8999 ms nothing is posted; the next millisecond reaches 9000 ms and posts timeout, so
        // the limit is 9 seconds.
        ShadowSystemClock.advanceBy(Duration.ofMillis(8999));
        assertTrue(TestApp.posted(app).isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertEquals(Collections.singletonList(
                "window.__hrNativeLoc&&window.__hrNativeLoc({\"error\":\"timeout\"});"), TestApp.posted(app));

        // With a last known network fix, the same 9-second wait ends by posting that fix rather
        // than the timeout error.
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, false));
        hr.location();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
        assertTrue(TestApp.posted(app).get(0).contains("\"provider\":\"network\""));
    }
}
