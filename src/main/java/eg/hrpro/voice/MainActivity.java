/*
 * Hosts the Capacitor web app. After the bridge is built it adds three JavaScript objects
 * (HRNative, HRBio, HRVoice), a GuardClient web client and a script injected at document start,
 * then asks for the microphone. Each resume calls AppUpdater.checkOnResume. The SpeechBridge is
 * kept in a field so its services can be released when the screen is destroyed.
 */
package eg.hrpro.voice;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.util.Collections;

public class MainActivity extends BridgeActivity {
    private SpeechBridge speech;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first because it builds bridge and the WebView used below.
        super.onCreate(savedInstanceState);
        // Any failure in this setup is swallowed, so the page may load without some interfaces,
        // yet askMic still runs.
        try {
            VoiceShim.load(this);
            WebView wv = bridge.getWebView();
            WebSettings s = wv.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            s.setMediaPlaybackRequiresUserGesture(false);
            wv.addJavascriptInterface(new HRNativeBridge(this, wv), "HRNative");
            wv.addJavascriptInterface(new BioBridge(this, wv), "HRBio");
            wv.addJavascriptInterface(speech = new SpeechBridge(this, wv), "HRVoice");
            bridge.setWebViewClient(new GuardClient(bridge));
            installDocumentStartScript(wv);
        } catch (Exception ignored) {}
        askMic();
    }

    private void installDocumentStartScript(WebView wv) {
        try {
            // VoiceShim.SOURCE is added only on WebViews that support document-start scripts. It
            // then runs before the page's own scripts, and only for the single allowed origin.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                WebViewCompat.addDocumentStartJavaScript(
                        wv,
                        VoiceShim.SOURCE,
                        Collections.singleton("https://hr-app.example")
                );
            }
        } catch (Exception ignored) {}
    }

    private void askMic() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // Uses the same request code as SpeechBridge.requestMic and prompts only when the
                // permission is not yet granted.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        7711
                );
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            AppUpdater.checkOnResume(this);
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // The speech engine and recognizer are bound to services that end with this screen.
        if (speech != null) speech.shutdown();
        super.onDestroy();
    }
}
