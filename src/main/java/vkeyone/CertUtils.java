package vkeyone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/** Codecs and certificate helpers of the token and the screens. */
public final class CertUtils {
    /** the app's key pair in AndroidKeyStore (made at start-up) */
    private static final String APP_KEY_ALIAS = "RSA_MASTER";

    private CertUtils() {
    }

    // ---- Base64 (no line breaks unless said)

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    /** Base64 in lines of 76 characters, each line ended by "\n". */
    public static String hardBase64Encode(byte[] data) {
        String text = Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(data);
        return text.isEmpty() ? text : text + "\n";
    }

    // ---- hex, the storage codec

    public static String bytesToHex(byte[] data) {
        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data) {
            text.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        }
        return text.toString();
    }

    public static byte[] hexToBytes(String text) {
        if (text.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** Hex text of the bytes; null stays null. */
    public static String encodeBytes(byte[] data) {
        return data == null ? null : bytesToHex(data);
    }

    /** Reverses encodeBytes; null stays null. */
    public static byte[] decodeString(String text) {
        return text == null ? null : hexToBytes(text);
    }

    /**
     * Encrypts for storage on this device: AES-GCM under a fresh key that is wrapped with the app
     * key pair (RSA_MASTER); the result is hex of [wrapped key length (2)][wrapped key][iv][data].
     */
    public static String encodeBytesSecure(byte[] data) throws GeneralSecurityException, IOException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, getPublicKey());
        byte[] wrapped = rsa.doFinal(key.getEncoded());
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = aes.doFinal(data);
        ByteBuffer out = ByteBuffer.allocate(2 + wrapped.length + iv.length + sealed.length);
        out.putShort((short) wrapped.length).put(wrapped).put(iv).put(sealed);
        return bytesToHex(out.array());
    }

    /** Reverses encodeBytesSecure; null stays null. */
    public static byte[] decodeStringSecure(String text) throws GeneralSecurityException, IOException {
        if (text == null) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(hexToBytes(text));
        byte[] wrapped = new byte[in.getShort() & 0xFFFF];
        in.get(wrapped);
        byte[] iv = new byte[12];
        in.get(iv);
        byte[] sealed = new byte[in.remaining()];
        in.get(sealed);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, getPrivateKey());
        SecretKeySpec key = new SecretKeySpec(rsa.doFinal(wrapped), "AES");
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        return aes.doFinal(sealed);
    }

    // ---- the app key pair

    private static KeyStore.PrivateKeyEntry appKeyEntry() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(APP_KEY_ALIAS, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new InvalidKeyException("no " + APP_KEY_ALIAS + " key pair");
        }
        return (KeyStore.PrivateKeyEntry) entry;
    }

    /** Public key of the app key pair RSA_MASTER in AndroidKeyStore. */
    public static PublicKey getPublicKey() throws GeneralSecurityException, IOException {
        return appKeyEntry().getCertificate().getPublicKey();
    }

    /** Private key of the app key pair RSA_MASTER in AndroidKeyStore. */
    public static PrivateKey getPrivateKey() throws GeneralSecurityException, IOException {
        return appKeyEntry().getPrivateKey();
    }

    // ---- digests and signatures

    /** SHA-256 of count bytes of data from offset. */
    public static byte[] hash(byte[] data, int offset, int count) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(data, offset, count);
        return digest.digest();
    }

    /**
     * Checks a Base64 SHA1withRSA signature over the UTF-16LE bytes of data against the public key
     * of a Base64 DER certificate.
     */
    public static boolean verifySignature(String signature, String data, String certificate)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
        X509Certificate cert;
        try {
            cert = X509Certificate2.parse(decode(certificate));
        } catch (IllegalArgumentException e) {
            throw new CertificateException(e);
        }
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(data.getBytes(StandardCharsets.UTF_16LE));
        return verifier.verify(decode(signature));
    }

    // ---- names and serials for display

    private static String commonName(X500Principal principal) {
        RDN[] names = X500Name.getInstance(principal.getEncoded()).getRDNs(BCStyle.CN);
        return names.length > 0 ? IETFUtils.valueToString(names[0].getFirst().getValue()) : principal.getName();
    }

    /** The subject's CN (the whole DN when it has none). */
    public static String getSubjectName(X509Certificate certificate) {
        return commonName(certificate.getSubjectX500Principal());
    }

    /** The issuer's CN (the whole DN when it has none). */
    public static String getIssuerName(X509Certificate certificate) {
        return commonName(certificate.getIssuerX500Principal());
    }

    /**
     * Type label of the certificate: "DV" for a server (domain-validated) certificate, else a
     * signing certificate.
     */
    public static String isDVCertificate(X509Certificate certificate) {
        try {
            List<String> usages = certificate.getExtendedKeyUsage();
            if (usages != null && usages.contains("1.3.6.1.5.5.7.3.1")) {
                return "DV";
            }
        } catch (CertificateParsingException ignored) {
        }
        return "امضای دیجیتال";
    }

    /** Serial number as unsigned big-endian bytes. */
    public static byte[] serialToBytes(BigInteger serial) {
        byte[] bytes = serial.toByteArray();
        return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    /** Alias of a key container: its key id in hex. */
    public static String keyIdToAlias(byte[] keyId) {
        return bytesToHex(keyId);
    }

    // ---- token file data

    /** Hex file id, e.g. "A010" gives 0xA010. */
    public static int parseFileId(String fileId) {
        return Integer.parseInt(fileId, 16);
    }

    /**
     * Copies length bytes from offset. The token keeps certificates zlib-compressed (as GIDS
     * does): a range that starts with a zlib header is returned inflated.
     */
    public static byte[] copyOfRange(byte[] data, int offset, int length) {
        byte[] range = Arrays.copyOfRange(data, offset, offset + length);
        if (range.length < 2 || (range[0] & 0x0F) != 8 || ((range[0] & 0xFF) << 8 | (range[1] & 0xFF)) % 31 != 0) {
            return range;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(range);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("truncated zlib data");
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException(e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /** Unsigned big-endian 16-bit value at offset. */
    public static int readShort(byte[] data, short offset) {
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }
}
