/*
 * Registers an in-memory provider named AndroidKeyStore whose KeyStore and RSA KeyPairGenerator
 * share one static alias map. Generating a pair stores it under the spec's alias, where the store
 * then finds it. install and uninstall both empty that map.
 */
package standin;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

/**
 * Stand-in for the device's "AndroidKeyStore" (a host part Robolectric lacks): keys live in memory
 * for the life of the process; RSA key pairs are made in software with a self-signed certificate
 * from the KeyGenParameterSpec. The start command and the tests install it, as the device would
 * have it.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory AndroidKeyStore stand-in");
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
        // Only RSA key pairs can be generated here, while the device provider also makes EC pairs
        // and AES and HMAC keys.
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /** Puts a fresh, empty store first in the provider list (any earlier one is removed). */
    public static void install() {
        uninstall();
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
    }

    public static void uninstall() {
        Security.removeProvider(NAME);
        ENTRIES.clear();
    }

    public static final class Spi extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry e = ENTRIES.get(alias);
            if (e instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) e).getPrivateKey();
            if (e instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) e).getSecretKey();
            return null;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry e = ENTRIES.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificateChain() : null;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }
        /**
         * Gives the time of the call, not the time the key was made, which the device store keeps.
         */
        @Override public Date engineGetCreationDate(String alias) { return ENTRIES.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, key instanceof PrivateKey ? new KeyStore.PrivateKeyEntry((PrivateKey) key, chain)
                    : new KeyStore.SecretKeyEntry((SecretKey) key));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        /**
         * Trusted certificate entries are refused here, though the device store accepts them. So
         * no alias is ever a certificate entry, and getCertificateAlias always gives null instead
         * of looking the certificate up.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(ENTRIES.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) { }
        @Override public void engineLoad(InputStream in, char[] password) { }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) { return ENTRIES.get(alias); }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override public void initialize(int keySize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyPairGeneratorSpec) {
                // the older spec, which devices still accept (MainActivity's RSA_MASTER)
                KeyPairGeneratorSpec old = (KeyPairGeneratorSpec) params;
                params = new KeyGenParameterSpec.Builder(old.getKeystoreAlias(), KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
                        | KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(old.getKeySize())
                        .setCertificateSubject(old.getSubjectDN()).setCertificateSerialNumber(old.getSerialNumber())
                        .setCertificateNotBefore(old.getStartDate()).setCertificateNotAfter(old.getEndDate()).build();
            }
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("not a KeyGenParameterSpec: " + params);
            // Only the alias, size, subject, serial and validity are read from the spec. Purposes,
            // digests, paddings and authentication rules go unenforced, which the device store
            // would enforce.
            spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
                generator.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), random != null ? random : new SecureRandom());
                KeyPair pair = generator.generateKeyPair();
                X500Name subject = new X500Name(spec.getCertificateSubject().getName());
                Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                        subject, spec.getCertificateSerialNumber(), spec.getCertificateNotBefore(), spec.getCertificateNotAfter(), subject, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{cert}));
                return pair;
            } catch (Exception e) {
                throw new ProviderException(e);
            }
        }
    }
}
