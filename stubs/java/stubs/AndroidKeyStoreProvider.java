/*
 * Unlike the device's key store, keys sit in static maps shared by every Store instance and
 * emptied by install, so nothing outlives a test. A valid key signs through the platform's
 * ordinary EC provider, since this provider's Signature takes only InvalidatedKey.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's key store: a JCA provider named "AndroidKeyStore", as a device
 * provides one, with only what BioBridge calls. Its EC key pair generator takes the
 * KeyGenParameterSpec and makes a real P-256 key pair under the spec's alias; the key store finds
 * it there. Keys live in memory and are not guarded by secure hardware or user authentication.
 * invalidate(alias) does what a new fingerprint does on a device: the key stays listed, and
 * initSign with it throws KeyPermanentlyInvalidatedException.
 * Registered by a test's or run's set-up, never by the app.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();
    private static final Set<String> INVALIDATED = ConcurrentHashMap.newKeySet();

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        // Taken only for the key that the store gives for an invalidated alias.
        put("Signature.SHA256withECDSA", InvalidatedSignature.class.getName());
        put("Signature.SHA256withECDSA SupportedKeyClasses", InvalidatedKey.class.getName());
    }

    /** Registers the provider, as the device does, with an empty key store. */
    public static void install() {
        KEYS.clear();
        INVALIDATED.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Invalidates the key under alias, as enrolling a new fingerprint does on a device. */
    public static void invalidate(String alias) {
        INVALIDATED.add(alias);
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias is taken from the spec: its purposes, digests, key size and
            // authentication rules are ignored and the curve is always P-256, whereas the device
            // key store applies the whole spec.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec names the key");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = g.generateKeyPair();
                KEYS.put(alias, pair);
                INVALIDATED.remove(alias);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Carries the public key, as the device's self-signed certificate for a key pair does. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public PublicKey getPublicKey() { return key; }
        /**
         * A device key's certificate is a real self-signed X.509 certificate whose encoding and
         * verify work; here they throw.
         */
        @Override public byte[] getEncoded() { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey k, String p) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "KeyCertificate " + key; }
    }

    /** What the store gives for an invalidated alias. */
    private static final class InvalidatedKey implements PrivateKey {
        @Override public String getAlgorithm() { return "EC"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class InvalidatedSignature extends SignatureSpi {
        @Override
        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }

        @Override
        protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            throw new InvalidKeyException("an invalidated key verifies nothing");
        }

        @Override protected void engineUpdate(byte b) { throw new IllegalStateException(); }
        @Override protected void engineUpdate(byte[] b, int off, int len) { throw new IllegalStateException(); }
        @Override protected byte[] engineSign() { throw new IllegalStateException(); }
        @Override protected boolean engineVerify(byte[] sig) { throw new IllegalStateException(); }
        @Override protected void engineSetParameter(String param, Object value) { throw new UnsupportedOperationException(); }
        @Override protected Object engineGetParameter(String param) { throw new UnsupportedOperationException(); }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEYS.get(alias);
            if (pair == null) return null;
            return INVALIDATED.contains(alias) ? new InvalidatedKey() : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[]{c};
        }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        /**
         * Never a certificate entry here, while the device store can hold trusted certificates.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); INVALIDATED.remove(alias); }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) {}

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The device key store can import keys and certificates; this stub refuses every
            // import.
            throw new UnsupportedOperationException("keys are made by the EC KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the EC KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the EC KeyPairGenerator");
        }
    }
}
