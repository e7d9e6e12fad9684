/*
 * Starts the app and checks how MainActivity wires it: the page URL, the three JavaScript bridges,
 * the GuardClient and the microphone request at start. It also checks that a page start injects
 * the voice shim.
 */
package eg.hrpro.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheHrAppAndRegistersTheBridges() {
        MainActivity a = TestApp.start();
        ShadowWebView web = shadowOf(TestApp.web(a));
        assertEquals("https://hr-app.example", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("HRNative") instanceof HRNativeBridge);
        assertTrue(web.getJavascriptInterface("HRBio") instanceof BioBridge);
        assertTrue(web.getJavascriptInterface("HRVoice") instanceof SpeechBridge);
        assertTrue(web.getWebViewClient() instanceof GuardClient);
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, ask.requestedPermissions);
        // 7711 is the microphone request code; SpeechBridgeTest's later request expects the same
        // code.
        assertEquals(7711, ask.requestCode);
    }

    @Test
    public void pageStartInjectsTheVoiceShim() {
        MainActivity a = TestApp.start();
        WebView wv = TestApp.web(a);
        // onPageStarted is called directly, as the WebView would call it at each new page.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "https://hr-app.example/", null);
        assertTrue(VoiceShim.SOURCE.contains("w.__hrSr = function"));
        // The whole shim is evaluated as one script, unchanged.
        assertEquals(VoiceShim.SOURCE, shadowOf(wv).getLastEvaluatedJavascript());
    }
}
