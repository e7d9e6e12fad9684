/*
 * Feeds requests straight into the page's WebViewClient, the GuardClient. A mock location provider
 * or a rooted build must answer a punch with a 403 JSON error and a toast. A clean device gets
 * null back.
 */
package eg.hrpro.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GuardClientTest {
    /**
     * Only this punch URL is blocked; the attendance URL in the first test passes through.
     */
    private static final String PUNCH = "https://api.hr-app.example/functions/v1/fingerprint-punch?at=1";
    private MainActivity app;
    private WebView web;
    private WebViewClient guard;

    @Before
    public void start() {
        app = TestApp.start();
        web = TestApp.web(app);
        guard = shadowOf(web).getWebViewClient();
    }

    private WebResourceResponse request(String url) {
        // A minimal request: only the URL and the POST method carry anything, with no headers and
        // no main-frame load.
        return guard.shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "POST"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    private static String body(WebResourceResponse r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = r.getData();
        // Reads single bytes until read returns -1 at end of stream.
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        return out.toString("UTF-8");
    }

    @Test
    public void mockLocationBlocksThePunch() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A provider named fakegps beside the real ones is what marks the location as mocked.
        shadowOf(lm).setProviderEnabled("fakegps", true);
        WebResourceResponse r = request(PUNCH);
        assertEquals(403, r.getStatusCode());
        assertEquals("{\"error\":\"mock_location\"}", body(r));
        // The wildcard origin lets the page's cross-origin fetch read the error body instead of
        // failing on CORS.
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        // The toast is posted to the main looper, so it shows only after this idle.
        ShadowLooper.idleMainLooper();
        assertEquals(GuardClient.MSG_MOCK, ShadowToast.getTextOfLatestToast());
        // Other API calls are not intercepted even while the mock provider is on.
        assertNull(request("https://api.hr-app.example/functions/v1/attendance"));
    }

    @Test
    public void rootedDeviceBlocksThePunch() throws Exception {
        // test-keys among the build tags is what this check takes as rooted.
        ShadowBuild.setTags("release-keys,test-keys");
        WebResourceResponse r = request(PUNCH);
        assertEquals(403, r.getStatusCode());
        assertEquals("{\"error\":\"rooted_device\"}", body(r));
        ShadowLooper.idleMainLooper();
        assertEquals(GuardClient.MSG_ROOT, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cleanDeviceLeavesThePunchToCapacitor() {
        assertNull(request(PUNCH));
        // Null leaves the request to the WebView's normal loading, and nothing is shown.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
