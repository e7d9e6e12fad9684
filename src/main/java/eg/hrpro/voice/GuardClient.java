/*
 * Extends the bridge's WebView client in two ways: it blocks the fingerprint-punch request with a
 * 403 when the device reports mock location or root, and it runs the VoiceShim script on each page
 * load. shouldInterceptRequest matches the URL, asks HRNativeBridge for both flags, shows a toast
 * on the main thread and returns a JSON error. Other URLs, and punches that pass both checks, go
 * to the parent class unchanged.
 */
package eg.hrpro.voice;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * بنرث BridgeWebViewClient فنفضل نستفيد من هاندلينج مسارات assets الداخلية، وبس
 * بنعترض طلب fingerprint-punch وبنرد 403 لو الموقع ميوك أو الموبايل روت.
 * باقي الطلبات بترجع للكلاس الأصلي من غير ما نلمسها.
 */
public class GuardClient extends BridgeWebViewClient {

    static final String MSG_MOCK = "مش هنقدر نسجل البصمة: الموبايل ده عليه برنامج بيزوّن الموقع. اقفل برنامج تزييف الموقع (إعدادات المطور ← اختيار تطبيق الموقع الوهمي ← بدون)، وجرب تاني.";
    static final String MSG_ROOT = "مش هنقبل تسجيل البصمة من موبايل مفتوح (روت). سجل من موبايل عادي، أو كلم الـ HR يسجلك يدوي.";

    /**
     * Kept for its context, which the checks and the toast use.
     */
    private final Bridge bridge;

    GuardClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        // VoiceShim.load runs here, before any page event can call injectShim.
        VoiceShim.load(bridge.getContext());
    }

    /** اعتراض طلب البصمة وبس — الباقي بيمر للكلاس الأصلي زي ما هو. */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            String url = request.getUrl() == null ? "" : request.getUrl().toString();
            // Matched anywhere in the URL, so the host and query do not affect the match.
            if (url.contains("/functions/v1/fingerprint-punch")) {
                boolean mock = HRNativeBridge.isMockNow(bridge.getContext());
                boolean root = HRNativeBridge.isRootedNow();
                if (mock || root) {
                    // When both checks report true, the mock-location message and error are used.
                    final String msg = mock ? MSG_MOCK : MSG_ROOT;
                    // Request interception runs off the main thread, so the toast is posted to the
                    // main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            try { Toast.makeText(bridge.getContext(), msg, Toast.LENGTH_LONG).show(); } catch (Exception ignore) {}
                        }
                    });
                    String body = "{\"error\":\"" + (mock ? "mock_location" : "rooted_device") + "\"}";
                    // Access-Control-Allow-Origin lets the page's cross-origin fetch read the JSON
                    // body, e.g. {"error":"rooted_device"}, along with the 403 status.
                    return new WebResourceResponse(
                            "application/json", "utf-8", 403, "Blocked",
                            Collections.singletonMap("Access-Control-Allow-Origin", "*"),
                            new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
                }
            }
        } catch (Exception ignore) {}
        return super.shouldInterceptRequest(view, request);
    }

    // ── حقن شيم الصوت (VoiceShim) في بداية كل صفحة وبعد انتهائها ──
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        injectShim(view);
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        injectShim(view);
    }
    /**
     * Called on both page start and page finish, so the source is evaluated twice per navigation;
     * a null or empty SOURCE does nothing.
     */
    private void injectShim(WebView view) {
        try {
            String s = VoiceShim.SOURCE;
            if (s != null && s.length() > 0) view.evaluateJavascript(s, null);
        } catch (Exception ignore) {}
    }
}
