/*
 * Gives JavaScript in a WebView an ES256 key in Android Keystore, so the page can register a
 * device key and later sign server challenges after the user authenticates. available answers at
 * once with a JSON string. enroll and sign answer later through post, which calls window.__hrBio
 * with the caller's callback id and a JSON result. enroll creates or reuses the key under ALIAS
 * and returns its public key. sign prepares a SHA256withECDSA signature over the challenge and
 * completes it only inside a successful BiometricPrompt.
 */
package eg.hrpro.voice;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.json.JSONObject;

/**
 * جسر البصمة.
 *
 * المفتاح بيتولّد جوه Android Keystore ولا يُصدَّر منه أبداً، ولا يقبل التوقيع
 * إلا بعد مصادقة المستخدم (بصمة أو قفل الشاشة).
 * لو اتضافت بصمة جديدة على الجهاز، المفتاح يتلغي تلقائياً
 * (setInvalidatedByBiometricEnrollment) ولازم يسجّل من جديد.
 *
 * كل نداء بيرجع عبر callback مسمّى (window.__hrBio).
 */
public class BioBridge {

    /**
     * The single keystore entry that enroll and sign share; renaming it leaves any key already
     * enrolled under the old name unused.
     */
    static final String ALIAS = "hrpro_bio_key_v1";
    // قبول البصمة القوية أو قفل الشاشة.
    private static final int AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    /**
     * act hosts BiometricPrompt and supplies the context; web receives the results.
     */
    private final FragmentActivity act;
    private final WebView web;

    public BioBridge(FragmentActivity act, WebView web) { this.act = act; this.web = web; }

    @JavascriptInterface
    public String available() {
        JSONObject o = new JSONObject();
        try {
            // Before API 30, sign can take only a strong biometric, so that is what is asked about.
            int r = BiometricManager.from(act).canAuthenticate(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? AUTHENTICATORS : BiometricManager.Authenticators.BIOMETRIC_STRONG);
            // ok is true only for BIOMETRIC_SUCCESS, e.g. {"ok":true,"code":0,"sdk":33}; any other
            // code means the device cannot sign now.
            o.put("ok", r == BiometricManager.BIOMETRIC_SUCCESS);
            o.put("code", r);                 // مفيد تشخيص: none_enrolled / no_hardware ...
            o.put("sdk", Build.VERSION.SDK_INT);
        } catch (Exception e) { try { o.put("ok", false); o.put("error", String.valueOf(e.getMessage())); } catch (Exception ignore) {} }
        return o.toString();
    }

    /**
     * Called on the WebView's background bridge thread rather than the UI thread. That works here
     * because generating a key and reading its public part need no prompt.
     */
    @JavascriptInterface
    public void enroll(String cb) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // A key that a new fingerprint has invalidated is deleted, so a new one is made below.
            if (ks.containsAlias(ALIAS)) {
                // initSign only probes the key: it throws KeyPermanentlyInvalidatedException once
                // the key is voided, and any other exception reaches postError.
                try { Signature.getInstance("SHA256withECDSA").initSign((PrivateKey) ks.getKey(ALIAS, null)); }
                catch (KeyPermanentlyInvalidatedException e) { ks.deleteEntry(ALIAS); }
            }
            // Tested again so a key just deleted above is recreated, while a valid existing key is
            // reused and keeps its public key.
            if (!ks.containsAlias(ALIAS)) {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
                        ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setUserAuthenticationRequired(true);
                // إضافة بصمة جديدة تلغي المفتاح، فيلزم التسجيل من جديد.
                b.setInvalidatedByBiometricEnrollment(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // A timeout of 0 means each signature needs its own authentication, by strong
                    // biometric or device credential.
                    b.setUserAuthenticationParameters(0,
                            KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
                }
                kpg.initialize(b.build());
                kpg.generateKeyPair();
            }
            // The certificate carries the generated public key, encoded as X.509
            // SubjectPublicKeyInfo and sent as base64 without line breaks.
            PublicKey pub = ks.getCertificate(ALIAS).getPublicKey();
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("publicKey", Base64.encodeToString(pub.getEncoded(), Base64.NO_WRAP)); // X.509 SPKI
            o.put("alg", "ES256");
            o.put("alias", ALIAS);
            post(cb, o);
        } catch (Exception e) { postError(cb, e); }
    }

    @JavascriptInterface
    public void sign(String cb, String challengeB64) {
        // BiometricPrompt has to be built and shown on the main thread, so all of sign runs there.
        act.runOnUiThread(new Runnable() { public void run() {
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                // Errors post {ok:false,error:...}; here the error is no_key, when enroll has not
                // run yet.
                if (!ks.containsAlias(ALIAS)) { postError(cb, "no_key"); return; }  // ما سجّلش جهاز
                PrivateKey key = (PrivateKey) ks.getKey(ALIAS, null);
                Signature sig = Signature.getInstance("SHA256withECDSA");
                sig.initSign(key);
                // The challenge is fed in before the prompt; input that is not valid base64 makes
                // decode throw, which posts an error.
                sig.update(Base64.decode(challengeB64, Base64.NO_WRAP));

                // Wrapping the initialized Signature ties the authentication to this one
                // operation, so sign() can complete only after the prompt succeeds.
                BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(sig);
                BiometricPrompt prompt = new BiometricPrompt(act, ContextCompat.getMainExecutor(act),
                        new BiometricPrompt.AuthenticationCallback() {
                    // Ends the call with ok false; cancelled tells the user backing out apart from
                    // other errors. A rejected finger calls neither method, so the prompt stays
                    // open.
                    @Override public void onAuthenticationError(int code, CharSequence msg) {
                        try {
                            JSONObject o = new JSONObject();
                            o.put("ok", false);
                            o.put("cancelled", code == BiometricPrompt.ERROR_USER_CANCELED
                                    || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON);
                            o.put("error", String.valueOf(msg));
                            post(cb, o);
                        } catch (Exception e) {}
                    }
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        try {
                            // Uses the Signature carried in the result, falling back to sig when
                            // the result holds none.
                            Signature s = (r.getCryptoObject() != null && r.getCryptoObject().getSignature() != null)
                                    ? r.getCryptoObject().getSignature() : sig;
                            // The signature is ASN.1 DER encoded and sent as base64 without line
                            // breaks.
                            byte[] signature = s.sign();   // DER
                            JSONObject o = new JSONObject();
                            o.put("ok", true);
                            o.put("signature", Base64.encodeToString(signature, Base64.NO_WRAP));
                            post(cb, o);
                        } catch (Exception e) { postError(cb, e); }
                    }
                });
                BiometricPrompt.PromptInfo.Builder ib = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("تسجيل الحضور")
                        .setSubtitle("حط إصبعك على المستشعر للتأكيد");
                // Before API 30 a prompt with a CryptoObject cannot take the screen lock, and a
                // prompt without it needs a cancel button.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ib.setAllowedAuthenticators(AUTHENTICATORS);
                else ib.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).setNegativeButtonText("إلغاء");
                prompt.authenticate(ib.build(), crypto);
            } catch (KeyPermanentlyInvalidatedException e) {
                // المفتاح اتلغى → لازم يسجّل من جديد.
                postError(cb, "key_invalidated");
            } catch (Exception e) { postError(cb, e); }
        }});
    }

    /**
     * String.valueOf turns any cause into text: an exception becomes its toString, and a string
     * passes through unchanged.
     */
    private void postError(String cb, Object why) {
        try { JSONObject o = new JSONObject(); o.put("ok", false); o.put("error", String.valueOf(why)); post(cb, o); } catch (Exception e) {}
    }

    /**
     * Hands the script to the WebView's thread through post, whatever thread calls it.
     * JSONObject.quote makes cb a JS string literal, so quotes in it cannot break the script, and
     * the && guard skips the call when __hrBio is undefined. Example: cb a1 with {ok:true} gives
     * window.__hrBio&&window.__hrBio("a1",{"ok":true});
     */
    private void post(final String cb, final JSONObject result) {
        if (web == null) return;
        final String js = "window.__hrBio&&window.__hrBio(" + JSONObject.quote(cb) + "," + result.toString() + ");";
        web.post(new Runnable() { public void run() {
            try { web.evaluateJavascript(js, null); } catch (Exception e) {}
        }});
    }
}
