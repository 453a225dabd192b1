/*
 * Static helpers that keep app state in private SharedPreferences, mostly one preference file per
 * kind of value. Certificate profiles, user data and CSRs are Java-serialized and encoded with
 * CertUtils.encodeBytes into strings, and the readers reverse both steps. Revoked and inactive
 * certificate lists use the encodeBytesSecure and decodeStringSecure pair instead. The license
 * body is stored as JSON encrypted in RSA blocks by encryptRsa and read back through decryptRsa.
 * Every write uses commit, so it reaches disk before returning.
 */
package ir.co.quaberex.dastine.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import ir.co.quaberex.dastine.MyApp;
import ir.co.quaberex.dastine.model.RevokedCerts;
import ir.co.quaberex.dastine.model.webservice.Body;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import vkeyone.CertUtils;
import vkeyone.CertificateProfile;
import vkeyone.CsrContainer;
import vkeyone.InactiveCertificates;
import vkeyone.UserData;
import vkeyone.X509Certificate2;

public abstract class AppStorage {

    /**
     * Gson maps the JSON onto Body and returns null for null or empty input. Malformed JSON
     * throws, which is logged and turned into null, so callers only need a null check.
     */
    public static Body parseLicenseJson(String jsonVal) {
        Body license;
        try {
            Gson gson = new Gson();
            license = gson.fromJson(jsonVal, Body.class);
        } catch (Exception ex) {
            license = null;
            ex.printStackTrace();
        }
        return license;
    }

    /**
     * Reads the LICENSE key of the APP_LICENSE file, decodes it with CertUtils.decodeString and
     * parses the bytes as JSON without decryption. Any exception, or a parse that yields null,
     * ends in null.
     */
    public static Body restoreLicense(Context context) {
        Body license = null;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
            String tag = "LICENSE";
            String input_enc = sharedPreferences.getString(tag, null);
            byte[] data = CertUtils.decodeString(input_enc);
            if (data != null) {
                // Uses the platform default charset, while restoreSecureLicense names UTF-8
                // explicitly.
                String jsonString = new String(data);
                license = parseLicenseJson(jsonString);
                if (license != null) {
                    return license;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Turns the body into JSON, then UTF-8 bytes, RSA-encrypts them with CertUtils.getPublicKey
     * and stores the encoded ciphertext under secure_cache. Each step is null-checked and
     * exceptions are only logged. If any step fails, the previously stored value stays and the
     * caller cannot tell that nothing was written.
     */
    public static void saveLicense(Body licenseInfo, Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
            String tag = "secure_cache";
            Gson gson = new Gson();
            String licenseInfoJson = gson.toJson(licenseInfo);
            if (licenseInfoJson != null) {
                byte[] licenseInfoBytes = licenseInfoJson.getBytes(StandardCharsets.UTF_8);
                if (licenseInfoBytes != null) {
                    // the license JSON is stored RSA-encrypted
                    byte[] licenseInfoBytesEncrypted = encryptRsa(CertUtils.getPublicKey(), licenseInfoBytes);
                    if (licenseInfoBytesEncrypted != null) {
                        String enc_hex = CertUtils.encodeBytes(licenseInfoBytesEncrypted);
                        if (enc_hex != null) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(tag, enc_hex);
                            // commit writes synchronously; its boolean result is not checked.
                            editor.commit();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reverse of saveLicense: decode the secure_cache string, decrypt it with
     * CertUtils.getPrivateKey, read the bytes as UTF-8 and parse the JSON. The private key must
     * pair with the public key used when saving, or doFinal throws and null is returned.
     */
    public static Body restoreSecureLicense(Context context) {
        Body licenseInfo = null;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
            String tag = "secure_cache";
            String licenseInfo_enc_hex = sharedPreferences.getString(tag, null);
            byte[] licenseInfo_bytes_enc = CertUtils.decodeString(licenseInfo_enc_hex);
            if (licenseInfo_bytes_enc != null) {
                byte[] licenseInfoBytes = decryptRsa(CertUtils.getPrivateKey(), licenseInfo_bytes_enc);
                if (licenseInfoBytes != null) {
                    String jsonString = new String(licenseInfoBytes, StandardCharsets.UTF_8);
                    licenseInfo = parseLicenseJson(jsonString);
                    if (licenseInfo != null) {
                        return licenseInfo;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Stores an empty string under the key instead of removing it.
     */
    public static void clearCertificateProfile(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CERTIFICATE_PROFILE_TAG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("CERTIFICATE_PROFILE_TAG", "");
        editor.commit();
    }


    /**
     * Java-serializes the profile and stores it encoded by CertUtils.encodeBytes. The stored form
     * only reads back while CertificateProfile stays serialization-compatible with the version
     * that wrote it.
     */
    public static void saveCertificateProfile(CertificateProfile data, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CERTIFICATE_PROFILE_TAG", Context.MODE_PRIVATE);
        String tag = "CERTIFICATE_PROFILE_TAG";
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(tag, CertUtils.encodeBytes(serializeProfile(data)));
        editor.commit();
    }

    /**
     * Any exception while decoding or deserializing is swallowed without logging and null is
     * returned. This includes the NullPointerException ByteArrayInputStream throws for a null
     * array.
     */
    public static CertificateProfile getCertificateProfile(Context context) {

        CertificateProfile data = null;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("CERTIFICATE_PROFILE_TAG", Context.MODE_PRIVATE);
            String tag = "CERTIFICATE_PROFILE_TAG";
            String input_enc = sharedPreferences.getString(tag, null);
            byte[] bytes = CertUtils.decodeString(input_enc);
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bis);
            data = (CertificateProfile) ois.readObject();
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Writes the object through an ObjectOutputStream into memory and returns the bytes. flush
     * must come before toByteArray because ObjectOutputStream buffers block data. An IOException,
     * such as NotSerializableException for a non-serializable field, is logged and gives null.
     */
    private static byte[] serializeProfile(CertificateProfile obj) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] objByte = new byte[0];
        ObjectOutputStream o = null;
        try {
            o = new ObjectOutputStream(b);
            o.writeObject(obj);
            o.flush();
            objByte = b.toByteArray();
            return objByte;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                b.close();
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * Same scheme as saveCertificateProfile, stored in the USER_DATA file.
     */
    public static void saveUserData(UserData data, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        String tag = "USER_DATA";
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(tag, CertUtils.encodeBytes(serializeUserData(data)));
        editor.commit();
    }

    /**
     * Returns null when the entry is absent or cannot be decoded or deserialized; exceptions are
     * swallowed silently.
     */
    public static UserData getUserData(Context context) {
        UserData data = null;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String tag = "USER_DATA";
            String input_enc = sharedPreferences.getString(tag, null);
            byte[] bytes = CertUtils.decodeString(input_enc);
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bis);
            data = (UserData) ois.readObject();
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Same in-memory serialization as serializeProfile, giving null on IOException.
     */
    private static byte[] serializeUserData(UserData obj) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] objByte = new byte[0];
        ObjectOutputStream o = null;
        try {
            o = new ObjectOutputStream(b);
            o.writeObject(obj);
            o.flush();
            objByte = b.toByteArray();
            return objByte;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                b.close();
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * Stored as plain text; a null argument removes the entry, because SharedPreferences treats a
     * null string as removal.
     */
    public static void saveLastPairCode(String pairCode, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Last_PAIR_CODE", Context.MODE_PRIVATE);
        String tag = "Last_PAIR_CODE";
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(tag, pairCode);
        editor.commit();
    }

    /**
     * Returns null when no pair code has been saved.
     */
    public static String getLastPairCode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Last_PAIR_CODE", Context.MODE_PRIVATE);
        String tag = "Last_PAIR_CODE";
        return sharedPreferences.getString(tag, null);
    }

    /**
     * Putting null removes the entry, so getCsr then reads the null default.
     */
    public static void clearCsr(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CSR_TAG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("CSR_TAG", null);
        editor.commit();
    }

    /**
     * Same as clearCsr for the separate CSR_2048_TAG file, which holds a second CSR apart from the
     * first.
     */
    public static void clearCsr2048(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CSR_2048_TAG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("CSR_2048_TAG", null);
        editor.commit();
    }

    /**
     * Serializes the container with serializeCsr and stores it encoded; saveCsr2048 writes the
     * same format to its own file.
     */
    public static void saveCsr(CsrContainer data, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CSR_TAG", Context.MODE_PRIVATE);
        String tag = "CSR_TAG";
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(tag, CertUtils.encodeBytes(serializeCsr(data)));
        editor.commit();
    }

    public static void saveCsr2048(CsrContainer data, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CSR_2048_TAG", Context.MODE_PRIVATE);
        String tag = "CSR_2048_TAG";
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(tag, CertUtils.encodeBytes(serializeCsr(data)));
        editor.commit();
    }

    /**
     * Exceptions from decoding or deserializing are swallowed and give null.
     */
    public static CsrContainer getCsr(Context context) {

        CsrContainer data = null;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("CSR_TAG", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String tag = "CSR_TAG";
            String input_enc = sharedPreferences.getString(tag, null);
            byte[] bytes = CertUtils.decodeString(input_enc);
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bis);
            data = (CsrContainer) ois.readObject();
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Same as getCsr but reads the CSR_2048_TAG file.
     */
    public static CsrContainer getCsr2048(Context context) {
        CsrContainer data = null;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("CSR_2048_TAG", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String tag = "CSR_2048_TAG";
            String input_enc = sharedPreferences.getString(tag, null);
            byte[] bytes = CertUtils.decodeString(input_enc);
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bis);
            data = (CsrContainer) ois.readObject();
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Same as serializeProfile for CsrContainer; shared by saveCsr and saveCsr2048.
     */
    private static byte[] serializeCsr(CsrContainer obj) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] objByte = new byte[0];
        ObjectOutputStream o = null;
        try {
            o = new ObjectOutputStream(b);
            o.writeObject(obj);
            o.flush();
            objByte = b.toByteArray();
            return objByte;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                b.close();
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * Never returns null. A missing or unreadable entry, or a stored null, yields a freshly
     * constructed RevokedCerts, which callers can change and pass to saveRevokedCerts. Decoding
     * uses decodeStringSecure, the counterpart of the encoder in saveRevokedCerts.
     */
    public static RevokedCerts getRevokedCerts(Context context) {
        RevokedCerts data = null;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("revoked_certs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String tag = "revoked_certs";
            String input_enc = sharedPreferences.getString(tag, null);
            byte[] bytes = CertUtils.decodeStringSecure(input_enc);
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bis);
            data = (RevokedCerts) ois.readObject();
            if (data != null) {
                return data;
            } else {
                data = new RevokedCerts();
                return data;
            }
        } catch (Exception e) {
            data = new RevokedCerts();

        }
        return data;
    }

    /**
     * Serializes, encodes with encodeBytesSecure and commits. Any exception, including one from
     * the encoder, is logged and the previously stored value stays.
     */
    public static void saveRevokedCerts(RevokedCerts data, Context context) {
        try {
            byte[] serialized = serializeRevokedCerts(data);
            String serialized_enc = CertUtils.encodeBytesSecure(serialized);
            SharedPreferences sharedPreferences = context.getSharedPreferences("revoked_certs", Context.MODE_PRIVATE);
            String tag = "revoked_certs";
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(tag, serialized_enc);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same in-memory serialization as serializeProfile, giving null on IOException.
     */
    private static byte[] serializeRevokedCerts(RevokedCerts obj) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] objByte = new byte[0];
        ObjectOutputStream o = null;
        try {
            o = new ObjectOutputStream(b);
            o.writeObject(obj);
            o.flush();
            objByte = b.toByteArray();
            return objByte;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                b.close();
            } catch (Exception ignore) {
            }
        }
        return null;
    }


    /**
     * Same recovery rule as getRevokedCerts: failures and a stored null yield a freshly
     * constructed InactiveCertificates, never null.
     */
    public static InactiveCertificates getInactiveCertificates(Context context) {
        InactiveCertificates data = null;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("inactive_certs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String tag = "inactive_certs";
            String input_enc = sharedPreferences.getString(tag, null);
            byte[] bytes = CertUtils.decodeStringSecure(input_enc);
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bis);
            data = (InactiveCertificates) ois.readObject();
            if (data != null) {
                return data;
            } else {
                data = new InactiveCertificates();
                return data;
            }
        } catch (Exception e) {
            data = new InactiveCertificates();

        }
        return data;
    }

    /**
     * Mirror of saveRevokedCerts for the inactive_certs file; failures are logged and leave the
     * stored value unchanged.
     */
    public static void saveInactiveCertificates(InactiveCertificates data, Context context) {
        try {
            byte[] serialized = serializeInactiveCertificates(data);
            String serialized_enc = CertUtils.encodeBytesSecure(serialized);
            SharedPreferences sharedPreferences = context.getSharedPreferences("inactive_certs", Context.MODE_PRIVATE);
            String tag = "inactive_certs";
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(tag, serialized_enc);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same in-memory serialization as serializeProfile, giving null on IOException.
     */
    private static byte[] serializeInactiveCertificates(InactiveCertificates obj) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] objByte = new byte[0];
        ObjectOutputStream o = null;
        try {
            o = new ObjectOutputStream(b);
            o.writeObject(obj);
            o.flush();
            objByte = b.toByteArray();
            return objByte;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                b.close();
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * Stores the string as given under the APP_LICENSE key. This sits in the same APP_LICENSE file
     * that holds the LICENSE and secure_cache keys, without overlapping them.
     */
    public static void saveRawLicense(String license, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String tag = "APP_LICENSE";
        editor.putString(tag, license);
        editor.commit();
    }

    /**
     * Returns null if no raw license has been saved.
     */
    public static String getRawLicense(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
        String tag = "APP_LICENSE";
        return sharedPreferences.getString(tag, null);
    }

    /**
     * Reads from the body MyApp holds in memory, not from storage, and returns null when MyApp has
     * no body.
     */
    public static String getLicense2(Context context) {
        String license = null;
        if (MyApp.getBody() != null) {
            license = MyApp.getBody().getLicense();
        }
        return license;
    }

    /**
     * Same pattern as getLicense2, returning the body's e-mail.
     */
    public static String getUserEmail(Context context) {
        String email = null;
        if (MyApp.getBody() != null) {
            email = MyApp.getBody().getEmail();
        }
        return email;
    }

    /**
     * Same pattern as getLicense2, returning the body's phone from getTel.
     */
    public static String getUserPhone(Context context) {
        String phone = null;
        if (MyApp.getBody() != null) {
            phone = MyApp.getBody().getTel();
        }
        return phone;
    }

    /**
     * Same pattern as getLicense2, returning the body's customer code.
     */
    public static String getCustomerCode(Context context) {
        String customerCode = null;
        if (MyApp.getBody() != null) {
            customerCode = MyApp.getBody().getCustomercode();
        }
        return customerCode;
    }

    /**
     * Stores the update flag string in its own NEED_UPDATE file; null removes it.
     */
    public static void saveNeedUpdate(String val, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("NEED_UPDATE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String tag = "NEED_UPDATE";
        editor.putString(tag, val);
        editor.commit();
    }

    /**
     * Reads NFC_STATUS from CONFIG_DATA, defaulting to false when it was never stored.
     */
    public static boolean isNfcEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CONFIG_DATA", Context.MODE_PRIVATE);
        String NFC_STATUS = "NFC_STATUS";
        return sharedPreferences.getBoolean(NFC_STATUS, false);
    }

    /**
     * Stored as plain text; null removes the entry.
     */
    public static void savePaymentCode(String payCode, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PAYMENT_CODE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String tag = "PAYMENT_CODE";
        editor.putString(tag, payCode);
        editor.commit();
    }

    /**
     * Returns null when no payment code has been saved.
     */
    public static String getPaymentCode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PAYMENT_CODE", Context.MODE_PRIVATE);
        String tag = "PAYMENT_CODE";
        return sharedPreferences.getString(tag, null);
    }

    /**
     * Stored as plain text; null removes the entry.
     */
    public static void saveTrackingCode(String trackingCode, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("TRACKING_CODE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String tag = "TRACKING_CODE";
        editor.putString(tag, trackingCode);
        editor.commit();
    }

    /**
     * Returns null when no tracking code has been saved.
     */
    public static String getTrackingCode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("TRACKING_CODE", Context.MODE_PRIVATE);
        String tag = "TRACKING_CODE";
        return sharedPreferences.getString(tag, null);
    }

    /**
     * Public form of the serialization helper for X509Certificate2. It returns the raw bytes
     * without encoding or storing them, and null on IOException.
     */
    public static byte[] serializeCertificate(X509Certificate2 obj) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] objByte = new byte[0];
        ObjectOutputStream o = null;
        try {
            o = new ObjectOutputStream(b);
            o.writeObject(obj);
            o.flush();
            objByte = b.toByteArray();
            return objByte;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                b.close();
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    // RSA with PKCS#1 padding can take at most 117 bytes per block for a 1024-bit key
    private static byte[] encryptRsa(PublicKey pubKey, byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Each 117-byte piece of plaintext is encrypted by its own doFinal call, which also resets
        // the cipher for the next piece, and the blocks are appended in order. With a 2048-bit
        // key, a 300-byte JSON splits into 117 + 117 + 66 bytes and becomes three 256-byte blocks,
        // 768 bytes in all.
        String transformationVal = "RSA/ECB/PKCS1Padding";
        int chunkSize = 117;
        Cipher cipher = Cipher.getInstance(transformationVal);
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        final List<byte[]> chunks = splitChunks(data, chunkSize);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            byte[] encryptedChunk = cipher.doFinal(chunk);
            output.write(encryptedChunk, 0, encryptedChunk.length);
        }
        return output.toByteArray();
    }

    /**
     * Undoes encryptRsa block by block. For the 768-byte example, chunkSize is (2048 + 7) / 8 =
     * 256, giving three blocks that decrypt to 117, 117 and 66 bytes. These join back into the
     * original 300. The key must implement RSAKey or the cast throws.
     */
    private static byte[] decryptRsa(PrivateKey privKey, byte[] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String transformationVal = "RSA/ECB/PKCS1Padding";
        // Each ciphertext block is as long as the key's modulus (128 bytes for 1024 bits, 256 for
        // the 2048-bit key ActivationActivity makes), so the input splits back exactly along
        // encryptRsa's block boundaries.
        int chunkSize = (((java.security.interfaces.RSAKey) privKey).getModulus().bitLength() + 7) / 8;
        Cipher cipher = Cipher.getInstance(transformationVal);
        cipher.init(Cipher.DECRYPT_MODE, privKey);
        final List<byte[]> chunks = splitChunks(data, chunkSize);
        final List<byte[]> decrypted = new ArrayList<>();
        for (byte[] chunk : chunks)
            decrypted.add(cipher.doFinal(chunk));

        return joinChunks(decrypted);
    }

    /**
     * Cuts the input into consecutive pieces of the given size, the last one shorter when the
     * length is not a multiple. For example, 250 bytes at size 117 give ranges 0-117, 117-234 and
     * 234-250. Empty input gives an empty list, and the size must be positive or start never
     * advances.
     */
    private static List<byte[]> splitChunks(byte[] input, int multiplesOfBytes) {
        final List<byte[]> chunks = new ArrayList<>();
        int start = 0;
        while (start < input.length) {
            chunks.add(Arrays.copyOfRange(input, start, Math.min(input.length, start + multiplesOfBytes)));
            start += multiplesOfBytes;
        }
        return chunks;
    }

    /**
     * Concatenates the pieces in list order.
     */
    private static byte[] joinChunks(List<byte[]> parts) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] buffer : parts)
            output.write(buffer);

        return output.toByteArray();
    }

}
