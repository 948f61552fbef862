/*
 * Stand-in for the device's Android keystore, which the JVM lacks: a provider named
 * "AndroidKeyStore" that makes RSA pairs for an alias (KeyPairGeneratorSpec) and hands back the
 * private key and a certificate with the public key, as Core.init asks of it.
 */
package ru.alrenex;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A JCA provider that the security framework finds by the name "AndroidKeyStore"; its entries map
 * the keystore and RSA generator types to the nested classes by name, so the framework builds them
 * by reflection, and every instance works on the one static pairs map.
 */
public final class DeviceKeys extends Provider {
    /**
     * Key pairs by alias, shared by every generator and store in the JVM and kept from test to
     * test; a test can remove an alias to make the keystore lose that pair, and the concurrent map
     * lets service threads and the test thread use it together.
     */
    static final Map<String, KeyPair> pairs = new ConcurrentHashMap<>();
    DeviceKeys() { super("AndroidKeyStore", "1", "device keystore stand-in"); put("KeyStore.AndroidKeyStore", Store.class.getName()); put("KeyPairGenerator.RSA", Generator.class.getName()); }
    /**
     * Checking by name first makes repeated calls, one per Host, add the provider at most once.
     */
    static void install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeys()); }
    /**
     * Makes RSA pairs under the alias from the spec; a key size passed to initialize(int) is
     * ignored.
     */
    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        @Override public void initialize(int size, SecureRandom random) {}
        /**
         * Only a KeyPairGeneratorSpec is accepted; any other spec type fails the cast.
         */
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyPairGeneratorSpec) spec).getKeystoreAlias(); }
        /**
         * The pair always comes from SunRsaSign at 2048 bits, named explicitly so the lookup
         * cannot come back to this provider's own RSA entry; a second call for the same alias
         * replaces the stored pair, and checked errors are wrapped because this method cannot
         * throw them.
         */
        @Override public KeyPair generateKeyPair() { try { KeyPairGenerator real = KeyPairGenerator.getInstance("RSA", "SunRsaSign"); real.initialize(2048); KeyPair pair = real.generateKeyPair(); pairs.put(alias, pair); return pair; } catch (GeneralSecurityException e) { throw new ProviderException(e); } }
    }
    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored; an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { KeyPair pair = pairs.get(alias); return pair == null ? null : pair.getPrivate(); }
        /**
         * A new certificate object is built on each call around the stored public key, and its
         * encoding is just that key's own encoding.
         */
        @Override public Certificate engineGetCertificate(String alias) { KeyPair pair = pairs.get(alias); return pair == null ? null : new Certificate("X.509") {
            @Override public PublicKey getPublicKey() { return pair.getPublic(); } @Override public byte[] getEncoded() { return pair.getPublic().getEncoded(); } @Override public String toString() { return alias; }
            @Override public void verify(PublicKey key) {} @Override public void verify(PublicKey key, String provider) {} }; }
        /**
         * The chain always has exactly one element, the certificate for the alias.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return new Certificate[] {engineGetCertificate(alias)}; }
        @Override public boolean engineContainsAlias(String alias) { return pairs.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(pairs.keySet()); }
        @Override public void engineDeleteEntry(String alias) { pairs.remove(alias); }
        @Override public int engineSize() { return pairs.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return pairs.containsKey(alias); }
        /**
         * Only generated key entries exist here, so no entry is ever a certificate-only entry.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        /**
         * Entries come only from the generator; setting one by hand throws.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        /**
         * Storing and loading do nothing, so the contents live only in the static map for the life
         * of the JVM.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
