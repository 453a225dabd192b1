package vkeyone;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The mKeyOne soft token: a GIDS-like applet whose state is a file in the app's private storage.
 * Its key containers hold RSA key pairs and their certificates. The private keys are encrypted
 * under a random data key, which is stored twice: wrapped under a key derived from the user PIN
 * and under one derived from the admin key, each with its retry counter. Verifying a secret
 * unwraps the data key; that is the security status, held in memory for the process.
 * File 0xA010 lists the token's files as records: cardid, cardapps, cardcf, then one record
 * per certificate (name "kxcNN", then the zlib-compressed DER).
 */
public final class GidsApplet {
    static final short SW_OK = (short) 0x9000;
    static final short SW_SECURITY_STATUS = 0x6982;
    static final short SW_FILE_NOT_FOUND = 0x6A82;
    static final short SW_DATA_NOT_FOUND = 0x6A88;
    static final int CERTIFICATE_FILE = 0xA010;
    static final int PIN_TRIES = 5;
    static final int ADMIN_TRIES = 5;

    private static final String STORE = "vkeyone.token";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final String KDF = "PBKDF2WithHmacSHA256";
    private static final int KDF_ROUNDS = 10000;
    private static final int NAME_LENGTH = 9;
    private static final String PIN = "pin";
    private static final String ADMIN = "admin";

    private static GidsApplet instance;

    private final File file;
    private final Properties state = new Properties();
    private final SecureRandom random = new SecureRandom();
    /** the data key while the user PIN is verified */
    private byte[] userKey;
    /** the data key while the admin key is verified */
    private byte[] adminKey;

    private GidsApplet(File file) {
        this.file = file;
    }

    /** The applet over this install's token. */
    public static synchronized GidsApplet getInstance(Context context) throws NoSuchAlgorithmException, NoSuchPaddingException {
        File file = new File(context.getFilesDir(), STORE);
        if (instance == null || !instance.file.equals(file)) {
            // the token cannot work without its algorithms
            Cipher.getInstance(CIPHER);
            SecretKeyFactory.getInstance(KDF);
            instance = new GidsApplet(file);
        }
        return instance;
    }

    /** Selects the applet: loads the token's state. */
    public synchronized void open() throws IOException {
        state.clear();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                state.load(in);
            }
        }
    }

    public synchronized boolean isInitialized() {
        return "1".equals(state.getProperty("initialized"));
    }

    /** The records of a file; only 0xA010 exists, and it is empty until the token is initialized. */
    public synchronized Record[] readRecords(short fileId) throws CardException, IOException {
        if ((fileId & 0xFFFF) != CERTIFICATE_FILE) {
            throw new CardException(String.format("%04X: file %04X not found", SW_FILE_NOT_FOUND, fileId & 0xFFFF));
        }
        if (!isInitialized()) {
            return new Record[0];
        }
        List<Record> records = new ArrayList<>();
        records.add(record("cardid", CertUtils.hexToBytes(state.getProperty("cardid"))));
        records.add(record("cardapps", "mscp\0\0\0\0".getBytes(StandardCharsets.US_ASCII)));
        int changes = Integer.parseInt(state.getProperty("changes", "0"));
        records.add(record("cardcf", new byte[]{0, 0, (byte) (changes >> 8), (byte) changes, (byte) (changes >> 8), (byte) changes}));
        int n = 0;
        for (String id : containers()) {
            String certificate = state.getProperty("c." + id + ".crt");
            if (certificate != null) {
                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                try (OutputStream out = new DeflaterOutputStream(compressed)) {
                    out.write(CertUtils.hexToBytes(certificate));
                }
                records.add(record(String.format("kxc%02d", n++), compressed.toByteArray()));
            }
        }
        return records.toArray(new Record[0]);
    }

    /** The certificates of file 0xA010 in record order (records kxc00, kxc01, ...). */
    public List<X509Certificate> readCertificates() throws CardException, IOException, CertificateException {
        List<X509Certificate> certificates = new ArrayList<>();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (Record record : readRecords((short) CERTIFICATE_FILE)) {
            byte[] bytes = record.GetData();
            if (new String(bytes, 0, 3, StandardCharsets.US_ASCII).equals("kxc")) {
                byte[] der = CertUtils.copyOfRange(bytes, 9, bytes.length - 9);
                certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
            }
        }
        return certificates;
    }

    private static Record record(String name, byte[] content) {
        byte[] data = Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), NAME_LENGTH + content.length);
        System.arraycopy(content, 0, data, NAME_LENGTH, content.length);
        return new Record(data);
    }

    // ---- PIN and admin key

    /** Wipes the token and sets both secrets. */
    synchronized void initialize(String adminSecret, String pin) throws GeneralSecurityException, IOException {
        byte[] dataKey = randomBytes(32);
        state.clear();
        state.setProperty("cardid", CertUtils.bytesToHex(randomBytes(16)));
        wrap(PIN, pin, dataKey);
        wrap(ADMIN, adminSecret, dataKey);
        state.setProperty(PIN + ".tries", Integer.toString(PIN_TRIES));
        state.setProperty(ADMIN + ".tries", Integer.toString(ADMIN_TRIES));
        state.setProperty("initialized", "1");
        save();
        userKey = null;
        adminKey = null;
    }

    synchronized int verifyPin(String pin) throws TokenException, GeneralSecurityException, IOException {
        requireInitialized();
        if (tries(PIN) == 0) {
            return PinResult.E_PIN_BLOCKED.getCode();
        }
        userKey = unwrap(PIN, pin);
        return count(PIN, PIN_TRIES, userKey != null);
    }

    synchronized int changePin(String oldPin, String newPin) throws TokenException, GeneralSecurityException, IOException {
        int result = verifyPin(oldPin);
        if (result == PinResult.SUCCESSFUL.getCode()) {
            wrap(PIN, newPin, userKey);
            save();
        }
        return result;
    }

    synchronized int verifyAdminKey(String adminSecret) throws TokenException, GeneralSecurityException, IOException {
        requireInitialized();
        if (tries(ADMIN) == 0) {
            return PinResult.E_PIN_BLOCKED.getCode();
        }
        adminKey = unwrap(ADMIN, adminSecret);
        return count(ADMIN, ADMIN_TRIES, adminKey != null);
    }

    /** Sets a new user PIN and its full retry counter; the admin key must be verified. */
    synchronized void unblockPin(String newPin) throws TokenException, GeneralSecurityException, IOException {
        requireAdmin();
        wrap(PIN, newPin, adminKey);
        state.setProperty(PIN + ".tries", Integer.toString(PIN_TRIES));
        save();
    }

    /** The admin key must be verified. */
    synchronized void changeAdminKey(String newAdminSecret) throws TokenException, GeneralSecurityException, IOException {
        requireAdmin();
        wrap(ADMIN, newAdminSecret, adminKey);
        save();
    }

    /** Ends the user PIN's security status. */
    synchronized void resetUserPin() {
        userKey = null;
    }

    /** Ends the admin key's security status. */
    synchronized void resetAdminPin() {
        adminKey = null;
    }

    private int tries(String who) {
        return Integer.parseInt(state.getProperty(who + ".tries", "0"));
    }

    /** Counts a try: a right one refills the counter, a wrong one takes one off. */
    private int count(String who, int max, boolean right) throws IOException {
        int tries = right ? max : tries(who) - 1;
        state.setProperty(who + ".tries", Integer.toString(tries));
        save();
        if (right) {
            return PinResult.SUCCESSFUL.getCode();
        }
        return tries == 0 ? PinResult.E_PIN_BLOCKED.getCode() : PinResult.WRONG_PIN + tries;
    }

    private void requireInitialized() throws TokenException {
        if (!isInitialized()) {
            throw new TokenException("token is not initialized");
        }
    }

    private void requireAdmin() throws TokenException {
        requireInitialized();
        if (adminKey == null) {
            throw new TokenException(String.format("%04X: admin key not verified", SW_SECURITY_STATUS));
        }
    }

    private void wrap(String who, String secret, byte[] dataKey) throws GeneralSecurityException {
        byte[] salt = randomBytes(16);
        byte[] iv = randomBytes(12);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, derive(secret, salt), new GCMParameterSpec(128, iv));
        state.setProperty(who + ".salt", CertUtils.bytesToHex(salt));
        state.setProperty(who + ".iv", CertUtils.bytesToHex(iv));
        state.setProperty(who + ".key", CertUtils.bytesToHex(cipher.doFinal(dataKey)));
    }

    /** The data key, or null when the secret is wrong. */
    private byte[] unwrap(String who, String secret) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, derive(secret, CertUtils.hexToBytes(state.getProperty(who + ".salt"))),
                new GCMParameterSpec(128, CertUtils.hexToBytes(state.getProperty(who + ".iv"))));
        try {
            return cipher.doFinal(CertUtils.hexToBytes(state.getProperty(who + ".key")));
        } catch (AEADBadTagException wrongSecret) {
            return null;
        }
    }

    private static SecretKey derive(String secret, byte[] salt) throws GeneralSecurityException {
        byte[] key = SecretKeyFactory.getInstance(KDF)
                .generateSecret(new PBEKeySpec(secret.toCharArray(), salt, KDF_ROUNDS, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    // ---- key containers

    /** Makes an RSA key pair in a new container (user PIN verified); its id is the SHA-1 of the public key. */
    synchronized KeyPair generateKeyPair(int bits) throws TokenException, GeneralSecurityException, IOException {
        requireUser();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits, random);
        KeyPair pair = generator.generateKeyPair();
        String id = keyId(pair.getPublic());
        byte[] iv = randomBytes(12);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(userKey, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(id.getBytes(StandardCharsets.US_ASCII));
        byte[] sealed = cipher.doFinal(pair.getPrivate().getEncoded());
        List<String> ids = containers();
        ids.add(id);
        state.setProperty("containers", String.join(",", ids));
        state.setProperty("c." + id + ".pub", CertUtils.bytesToHex(pair.getPublic().getEncoded()));
        state.setProperty("c." + id + ".priv", CertUtils.bytesToHex(iv) + CertUtils.bytesToHex(sealed));
        save();
        return pair;
    }

    /** The public key of a container, or null. */
    synchronized PublicKey publicKey(String id) throws GeneralSecurityException {
        String encoded = state.getProperty("c." + id + ".pub");
        return encoded == null ? null
                : KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(CertUtils.hexToBytes(encoded)));
    }

    /** The container holding this public key, or null. */
    synchronized String findContainer(PublicKey key) {
        String encoded = CertUtils.bytesToHex(key.getEncoded());
        for (String id : containers()) {
            if (encoded.equals(state.getProperty("c." + id + ".pub"))) {
                return id;
            }
        }
        return null;
    }

    /** The private key of a container (user PIN verified). */
    synchronized PrivateKey privateKey(String id) throws TokenException, GeneralSecurityException {
        requireUser();
        byte[] stored = CertUtils.hexToBytes(state.getProperty("c." + id + ".priv"));
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(userKey, "AES"), new GCMParameterSpec(128, stored, 0, 12));
        cipher.updateAAD(id.getBytes(StandardCharsets.US_ASCII));
        byte[] pkcs8 = cipher.doFinal(stored, 12, stored.length - 12);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    synchronized void putCertificate(String id, byte[] der) throws IOException {
        state.setProperty("c." + id + ".crt", CertUtils.bytesToHex(der));
        save();
    }

    /** Removes a container, key and certificate (user PIN verified). */
    synchronized void deleteContainer(String id) throws TokenException, IOException {
        requireUser();
        List<String> ids = containers();
        ids.remove(id);
        state.setProperty("containers", String.join(",", ids));
        state.remove("c." + id + ".pub");
        state.remove("c." + id + ".priv");
        state.remove("c." + id + ".crt");
        save();
    }

    static String keyId(PublicKey key) throws NoSuchAlgorithmException {
        return CertUtils.bytesToHex(MessageDigest.getInstance("SHA-1").digest(key.getEncoded()));
    }

    private void requireUser() throws TokenException {
        requireInitialized();
        if (userKey == null) {
            throw new TokenException(String.format("%04X: PIN not verified", SW_SECURITY_STATUS));
        }
    }

    private List<String> containers() {
        String ids = state.getProperty("containers", "");
        return ids.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split(",")));
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    /** Writes the state through a temporary file, so a failed write leaves the old state. */
    private void save() throws IOException {
        state.setProperty("changes", Integer.toString(Integer.parseInt(state.getProperty("changes", "0")) + 1 & 0xFFFF));
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            state.store(out, null);
        }
        if (!temp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }
}
