package ir.co.quaberex.dastinelib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import vkeyone.PinResult;
import vkeyone.TokenType;
import vkeyone.X509Certificate2;

/**
 * The app's helper for the national ID card; it works with the application context.
 * The card is reached over NFC (IsoDep) with ISO 7816-4 APDUs to its PKCS#15 application: the
 * user PIN (reference 0x81) is changed with CHANGE REFERENCE DATA and unblocked with the PUK by
 * RESET RETRY COUNTER; the certificates are read from the EFs C001 onwards. PIN results are
 * strings of the PinResult scale: "0" done, "9x" wrong with x tries left, "83" blocked.
 */
public class Crypto {
    private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x63, 'P', 'K', 'C', 'S', '-', '1', '5'};
    private static final int PIN_REFERENCE = 0x81;
    private static final int FIRST_CERT_FILE = 0xC001;
    private static final int LAST_CERT_FILE = 0xC00F;
    private static final int CHUNK = 0xE0;
    private static final int SW_OK = 0x9000;

    private final Context context;
    public final PinManager pinManager = new PinManager();
    private final NfcReader nfcReader = new NfcReader();
    private IsoDep card;

    public Crypto(Context context) {
        this.context = context;
    }

    /** Decodes one base64url segment of a JWT (no padding) to its UTF-8 text. */
    public static String decodeSegment(String segment) {
        return new String(Base64.decode(segment, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /** The app's identity on this device: made once, then kept in the app's preferences. */
    public static synchronized String getClientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dastinelib", Context.MODE_PRIVATE);
        String id = prefs.getString("client_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("client_id", id).apply();
        }
        return id;
    }

    public NfcReader getNfcReader() {
        return nfcReader;
    }

    /** Sets a new PIN with the PUK; this also unblocks a blocked PIN. The result counts PUK tries. */
    public String unblockPin(String puk, String newPin) throws IOException {
        byte[] data = concat(pinBlock(puk), pinBlock(newPin));
        return pinResult(transmit(apdu(0x2C, 0x00, PIN_REFERENCE, data, -1)));
    }

    /**
     * The certificates on the card. A non-empty pin is verified first; a non-empty subject keeps
     * only the certificates whose subject DN contains it.
     */
    public List<X509Certificate2> listCertificates(String pin, String subject) throws IOException {
        if (!pin.isEmpty()) {
            String result = pinResult(transmit(apdu(0x20, 0x00, PIN_REFERENCE, pinBlock(pin), -1)));
            if (!result.equals(String.valueOf(PinResult.SUCCESSFUL.getValue()))) {
                throw new IOException("PIN not verified: " + result);
            }
        }
        List<X509Certificate2> certificates = new ArrayList<>();
        for (int fid = FIRST_CERT_FILE; fid <= LAST_CERT_FILE; fid++) {
            byte[] fcp = transmit(apdu(0xA4, 0x02, 0x04, new byte[]{(byte) (fid >> 8), (byte) fid}, 0));
            if (sw(fcp) == 0x6A82) {
                break;
            }
            check(fcp);
            byte[] der = readFile(fileSize(fcp));
            X509Certificate2 certificate = new X509Certificate2(TokenType.ID_CARD, String.format("%04X", fid), der, true);
            if (certificate.getCertificate().getSubjectX500Principal().getName().contains(subject)) {
                certificates.add(certificate);
            }
        }
        return certificates;
    }

    /** The card's PIN commands. */
    public class PinManager {
        public String changePin(String oldPin, String newPin) throws IOException {
            byte[] data = concat(pinBlock(oldPin), pinBlock(newPin));
            return pinResult(transmit(apdu(0x24, 0x00, PIN_REFERENCE, data, -1)));
        }
    }

    /** Takes the card from an NFC intent of the host and keeps it for the commands above. */
    public class NfcReader {
        /** True when the intent carries an IsoDep tag that answers as the ID card. */
        public boolean handleTagIntent(Intent intent) {
            Tag tag = intent == null ? null : intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            IsoDep isoDep = tag == null ? null : IsoDep.get(tag);
            if (isoDep == null) {
                return false;
            }
            try {
                isoDep.connect();
                if (sw(isoDep.transceive(apdu(0xA4, 0x04, 0x0C, AID, -1))) != SW_OK) {
                    isoDep.close();
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
            synchronized (Crypto.this) {
                if (card != null && card != isoDep) {
                    closeQuietly(card);
                }
                card = isoDep;
            }
            return true;
        }
    }

    /** Sends one command to the card, selecting its application first on a new connection. */
    private synchronized byte[] transmit(byte[] command) throws IOException {
        if (card == null) {
            throw new IOException("no ID card: hold the card to the phone");
        }
        if (!card.isConnected()) {
            card.connect();
            check(card.transceive(apdu(0xA4, 0x04, 0x0C, AID, -1)));
        }
        byte[] response = card.transceive(command);
        if (sw(response) < 0) {
            throw new IOException("no status word from the card");
        }
        return response;
    }

    private byte[] readFile(int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        while (out.size() < size) {
            int offset = out.size();
            byte[] response = check(transmit(apdu(0xB0, offset >> 8, offset & 0xFF, null, Math.min(CHUNK, size - offset))));
            if (response.length == 2) {
                throw new IOException("file ends at " + offset + " of " + size);
            }
            out.write(response, 0, response.length - 2);
        }
        return out.toByteArray();
    }

    /** The size (tag 80) in an FCP template (tag 62). */
    private static int fileSize(byte[] fcp) throws IOException {
        if (fcp.length > 4 && fcp[0] == 0x62) {
            for (int i = 2; i + 1 < fcp.length - 2; i += 2 + (fcp[i + 1] & 0xFF)) {
                if (fcp[i] == (byte) 0x80 && fcp[i + 1] == 2) {
                    return ((fcp[i + 2] & 0xFF) << 8) | (fcp[i + 3] & 0xFF);
                }
            }
        }
        throw new IOException("no file size in the FCP");
    }

    /** 9000 gives "0", 63Cx "9x" (x tries left), 63C0 and 6983 "83"; any other answer throws. */
    private static String pinResult(byte[] response) throws IOException {
        int sw = sw(response);
        if (sw == SW_OK) {
            return String.valueOf(PinResult.SUCCESSFUL.getValue());
        }
        if (sw == 0x6983 || sw == 0x63C0) {
            return String.valueOf(PinResult.E_PIN_BLOCKED.getValue());
        }
        if ((sw & 0xFFF0) == 0x63C0) {
            return String.valueOf(90 + (sw & 0x0F));
        }
        throw new IOException(String.format("card answered %04X", sw));
    }

    /** ASCII digits padded with 0xFF to 8 bytes. */
    private static byte[] pinBlock(String pin) {
        if (pin.length() > 8) {
            throw new IllegalArgumentException("a PIN has at most 8 digits");
        }
        byte[] block = new byte[8];
        Arrays.fill(block, (byte) 0xFF);
        byte[] ascii = pin.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, block, 0, ascii.length);
        return block;
    }

    /** A short APDU; le -1 for none, 0 for 256. */
    private static byte[] apdu(int ins, int p1, int p2, byte[] data, int le) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (data != null) {
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (le >= 0) {
            out.write(le);
        }
        return out.toByteArray();
    }

    private static byte[] check(byte[] response) throws IOException {
        if (sw(response) != SW_OK) {
            throw new IOException(String.format("card answered %04X", sw(response)));
        }
        return response;
    }

    private static int sw(byte[] response) {
        if (response == null || response.length < 2) {
            return -1;
        }
        return ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static void closeQuietly(IsoDep isoDep) {
        try {
            isoDep.close();
        } catch (IOException ignored) {
            // the tag has left the field
        }
    }
}
