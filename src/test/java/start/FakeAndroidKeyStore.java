/*
 * Registers a security provider named "AndroidKeyStore" whose KeyStore and AES KeyGenerator
 * services resolve to the two nested classes. Both classes read and write the one static KEYS map,
 * so a key that Generator makes under a spec's alias is what Store.engineGetKey returns for that
 * alias. install() must run before the app asks for the provider, and uninstall() removes it
 * again. Keys live only in that map: engineStore and engineLoad do nothing, so no key outlives the
 * class copy that holds it.
 */
package start;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test-only stand-in for the phone's "AndroidKeyStore" provider, which Robolectric lacks: its AES KeyGenerator makes
 * the key that a KeyGenParameterSpec asks for and keeps it, in memory, under the spec's alias, where its KeyStore
 * finds it again.
 */
public final class FakeAndroidKeyStore extends Provider {

    /**
     * Shared by every Generator and Store instance, and a concurrent map, so puts and lookups from
     * different threads need no lock.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private FakeAndroidKeyStore() {
        // The JCA creates the services from these class names by reflection, which needs public
        // classes with public no-argument constructors; the nested classes are public static for
        // that reason.
        super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in for tests");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Puts this provider in place of any earlier one (a test's sandbox loads its own copy of this class). */
    static void install() {
        // Security.addProvider does nothing when a provider of the same name is already installed,
        // so the earlier copy is removed first or it would stay in use.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new FakeAndroidKeyStore());
        // Keys that an earlier test made would otherwise still be found under their aliases.
        KEYS.clear();
    }

    /** Takes it away again, so that the tests after this one run on a phone without a keystore, as before. */
    static void uninstall() {
        Security.removeProvider("AndroidKeyStore");
        KEYS.clear();
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            // Only the spec-based init is supported; engineGenerateKey reads the spec and has
            // nothing to work from without one.
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other parameter type fails here with a ClassCastException.
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The key size is in bits: a 256-bit spec gives a 32-byte key.
            byte[] raw = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            // A second key made under the same alias replaces the first, and Store then returns
            // the newer one.
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored, and an unknown alias gives null.
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // No entry ever has a certificate, so the certificate lookups all answer null.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // An entry set under an existing alias replaces that entry.
            KEYS.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Enumerates over the live key set, which can change while the enumeration is being
            // read.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every entry in the map is a key, never a certificate.
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Nothing is written; keys stay in memory only.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Empty, so the usual load(null) call before a lookup succeeds without touching the map.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
