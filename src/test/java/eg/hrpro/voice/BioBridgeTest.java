/*
 * Tests the HRBio bridge against the in-memory key store provider installed before each start.
 * enroll makes or reuses one EC key under BioBridge.ALIAS and posts its public key. sign posts an
 * ECDSA signature of a challenge once the biometric prompt passes, and failures come back as error
 * codes. Every answer is read as the JSON that the bridge last posted to window.__hrBio, so each
 * call uses its own callback name to be told apart.
 */
package eg.hrpro.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class BioBridgeTest {
    /**
     * The bytes to be signed; sign takes them as base64 without line breaks.
     */
    private static final byte[] CHALLENGE = "punch:2026-12-16T08:00:00Z:nonce-42".getBytes(StandardCharsets.UTF_8);
    private MainActivity app;
    private BioBridge bio;

    @Before
    public void start() {
        // Installed before the app starts so the bridge finds the AndroidKeyStore provider, and
        // emptied so no key survives from another test.
        AndroidKeyStoreProvider.install();
        app = TestApp.start();
        bio = (BioBridge) TestApp.bridge(app, "HRBio");
    }

    /** The result that the bridge last posted to window.__hrBio under cb. */
    private JSONObject result(String cb) throws Exception {
        List<String> posted = TestApp.posted(app);
        String js = posted.get(posted.size() - 1);
        String head = "window.__hrBio&&window.__hrBio(\"" + cb + "\",";
        assertTrue(js, js.startsWith(head));
        // Strips the head and the closing ");", two characters; for cb "e1" the remainder is the
        // JSON object alone.
        return new JSONObject(js.substring(head.length(), js.length() - 2));
    }

    private PublicKey enroll(String cb) throws Exception {
        bio.enroll(cb);
        JSONObject o = result(cb);
        assertTrue(o.toString(), o.getBoolean("ok"));
        assertEquals("ES256", o.getString("alg"));
        assertEquals(BioBridge.ALIAS, o.getString("alias"));
        // The public key comes as base64 of its X.509 encoding, which X509EncodedKeySpec rebuilds.
        byte[] der = Base64.decode(o.getString("publicKey"), Base64.NO_WRAP);
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
    }

    /** Signs CHALLENGE under cb and passes the prompt, as the user does; the result is ok. */
    private JSONObject signApproved(String cb) throws Exception {
        bio.sign(cb, Base64.encodeToString(CHALLENGE, Base64.NO_WRAP));
        // The bridge's posted work must run, raising the prompt, before the prompt is answered.
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JSONObject o = result(cb);
        assertTrue(o.toString(), o.getBoolean("ok"));
        return o;
    }

    @Test
    public void availableReportsTheDevice() throws Exception {
        JSONObject yes = new JSONObject(bio.available());
        assertTrue(yes.getBoolean("ok"));
        assertEquals(0, yes.getInt("code"));

        ShadowBiometricManager m = Shadow.extract(app.getSystemService(BiometricManager.class));
        // With biometrics reported unusable, available gives ok false and a nonzero code.
        m.setCanAuthenticate(false);
        JSONObject no = new JSONObject(bio.available());
        assertFalse(no.getBoolean("ok"));
        assertNotEquals(0, no.getInt("code"));
    }

    @Test
    public void enrollMakesOneP256KeyAndSignVerifies() throws Exception {
        PublicKey key = enroll("e1");
        // A 256-bit field size shows a key on a P-256 curve.
        assertEquals(256, ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize());
        // Enrolling again returns the same key instead of making a new one.
        assertEquals(key, enroll("e2"));

        JSONObject o = signApproved("s1");
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(key);
        v.update(CHALLENGE);
        // The signature verifies with SHA256withECDSA over the raw challenge, so the bridge signs
        // the decoded bytes, not the base64 text.
        assertTrue(v.verify(Base64.decode(o.getString("signature"), Base64.NO_WRAP)));
    }

    @Test
    public void signIsRefusedWithoutAKeyOrWhenCancelled() throws Exception {
        bio.sign("s2", Base64.encodeToString(CHALLENGE, Base64.NO_WRAP));
        // Without a key the refusal comes at once, with no prompt to answer.
        assertEquals("no_key", result("s2").getString("error"));

        enroll("e3");
        bio.sign("s3", Base64.encodeToString(CHALLENGE, Base64.NO_WRAP));
        ShadowLooper.idleMainLooper();
        // A user cancel yields ok false with cancelled true.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        JSONObject o = result("s3");
        assertFalse(o.getBoolean("ok"));
        assertTrue(o.toString(), o.getBoolean("cancelled"));
    }

    @Test
    public void aKeyInvalidatedByANewFingerprintIsMadeAgain() throws Exception {
        PublicKey old = enroll("e4");
        AndroidKeyStoreProvider.invalidate(BioBridge.ALIAS);
        bio.sign("s4", Base64.encodeToString(CHALLENGE, Base64.NO_WRAP));
        // An invalidated key is reported as key_invalidated before any prompt.
        assertEquals("key_invalidated", result("s4").getString("error"));

        // A new enroll replaces the invalidated key with a fresh one, which then signs.
        assertNotEquals(old, enroll("e5"));
        signApproved("s5");
    }

    @Test
    public void beforeAndroid11SignAsksForAFingerprint() throws Exception {
        enroll("e6");
        // An Android 10 phone with a fingerprint sensor and one fingerprint.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager f = Shadow.extract(app.getSystemService(FingerprintManager.class));
        f.setIsHardwareDetected(true);
        // A fingerprint sensor with one enrolled fingerprint is what lets available report ok on
        // Android 10.
        f.setDefaultFingerprints(1);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is 29 only while available and the start of sign run. It is restored in finally
        // so later tests see the real level even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            assertTrue(bio.available(), new JSONObject(bio.available()).getBoolean("ok"));
            bio.sign("s6", Base64.encodeToString(CHALLENGE, Base64.NO_WRAP));
            ShadowLooper.idleMainLooper();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The prompt was set up under level 29, so it can still be passed after the level is
        // restored.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JSONObject o = result("s6");
        assertTrue(o.toString(), o.getBoolean("ok"));
    }
}
