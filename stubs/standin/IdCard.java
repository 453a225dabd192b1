/*
 * Keeps the card's command handling in memory. Each transmit call is one APDU exchange, and the
 * selected flag, the current file and the PIN and PUK try counters carry over between calls. The
 * application must therefore be selected before any file, read or PIN command. Only five
 * instructions are answered; any other gives 6D00. The certificates are generated anew for every
 * instance, and none of their private keys is kept, so this card cannot sign anything.
 */
package standin;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Stands in for the national ID card, a device the phone reaches over NFC (ISO 14443-4, IsoDep).
 * It answers ISO 7816-4 APDUs as the card's PKCS#15 application does: SELECT of the application
 * and of its files (FCP with the file size), READ BINARY, VERIFY, CHANGE REFERENCE DATA and RESET
 * RETRY COUNTER for the PIN (reference 0x81, 3 tries) with the PUK (5 tries). PINs travel as ASCII
 * digits padded with 0xFF to 8 bytes. The holder's certificates, made for the card when it is
 * made, are in the EFs C001 (authentication), C002 (signature) and C003 (the issuing CA).
 */
public final class IdCard {
    public static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x63, 'P', 'K', 'C', 'S', '-', '1', '5'};
    static final int PIN_TRIES = 3;
    static final int PUK_TRIES = 5;
    private static final int FIRST_CERT_FILE = 0xC001;

    private final List<byte[]> files = new ArrayList<>();
    private byte[] pin;
    private final byte[] puk;
    private int pinTries = PIN_TRIES;
    private int pukTries = PUK_TRIES;
    private boolean selected;
    private byte[] currentFile;

    /** A card of the holder (its certificates' CN) with this PIN and PUK. */
    public IdCard(String holder, String pin, String puk) {
        this.pin = block(pin);
        this.puk = block(puk);
        try {
            KeyPair ca = newKeyPair();
            X500Name caName = new X500Name("CN=Stand-in ID Card CA,O=Stand-in");
            byte[] caCert = certificate(caName, caName, ca.getPublic(), ca, true);
            files.add(certificate(caName, new X500Name("CN=" + holder + ",OU=Authentication,O=Stand-in"), newKeyPair().getPublic(), ca, false));
            files.add(certificate(caName, new X500Name("CN=" + holder + ",OU=Signature,O=Stand-in"), newKeyPair().getPublic(), ca, false));
            files.add(caCert);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One command APDU in, the response APDU (data and status word) out. */
    public synchronized byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        if (apdu[0] != 0x00) {
            return sw(0x6E00);
        }
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        // Only short APDUs are handled: Lc is a single byte, and the extended lengths of ISO
        // 7816-4 are not parsed. An Lc larger than the bytes actually sent is not rejected,
        // because copyOfRange pads the missing bytes with zeros.
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if (ins == 0xA4 && p1 == 0x04) {
            selected = Arrays.equals(data, AID);
            currentFile = null;
            return sw(selected ? 0x9000 : 0x6A82);
        }
        if (!selected) {
            return ins == 0xA4 || ins == 0xB0 || ins == 0x20 || ins == 0x24 || ins == 0x2C ? sw(0x6985) : sw(0x6D00);
        }
        switch (ins) {
            case 0xA4:
                return selectFile(p1, p2, data);
            case 0xB0:
                // Le is read only from a bare 5-byte command. Any longer READ BINARY is treated as
                // Le 0, which readBinary turns into 256 bytes.
                return readBinary((p1 << 8) | p2, apdu.length == 5 ? apdu[4] & 0xFF : 0);
            case 0x20:
                return verify(p2, data);
            case 0x24:
                return changePin(p2, data);
            case 0x2C:
                return resetRetryCounter(p1, p2, data);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] selectFile(int p1, int p2, byte[] data) {
        if (p1 != 0x02 || data.length != 2) {
            return sw(0x6A86);
        }
        int fid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        int index = fid - FIRST_CERT_FILE;
        if (index < 0 || index >= files.size()) {
            return sw(0x6A82);
        }
        currentFile = files.get(index);
        if (p2 == 0x0C) {
            return sw(0x9000);
        }
        // FCP: 80 file size, 82 transparent EF, 83 file id
        int size = currentFile.length;
        return append(new byte[]{0x62, 0x0B, (byte) 0x80, 0x02, (byte) (size >> 8), (byte) size,
                (byte) 0x82, 0x01, 0x01, (byte) 0x83, 0x02, data[0], data[1]}, 0x9000);
    }

    private byte[] readBinary(int offset, int le) {
        if (currentFile == null) {
            return sw(0x6986);
        }
        if (offset > currentFile.length) {
            return sw(0x6B00);
        }
        int wanted = le == 0 ? 256 : le;
        int n = Math.min(wanted, currentFile.length - offset);
        return append(Arrays.copyOfRange(currentFile, offset, offset + n), n < wanted ? 0x6282 : 0x9000);
    }

    private byte[] verify(int ref, byte[] data) {
        if (ref != 0x81) {
            return sw(0x6A88);
        }
        if (pinTries == 0) {
            return sw(0x6983);
        }
        if (data.length == 0) {
            return sw(0x63C0 | pinTries);
        }
        return checkPin(data);
    }

    private byte[] changePin(int ref, byte[] data) {
        if (ref != 0x81) {
            return sw(0x6A88);
        }
        if (data.length != 16) {
            return sw(0x6700);
        }
        if (pinTries == 0) {
            return sw(0x6983);
        }
        if (!validPin(data, 8)) {
            return sw(0x6A80);
        }
        byte[] result = checkPin(Arrays.copyOf(data, 8));
        if (result[0] == (byte) 0x90) {
            pin = Arrays.copyOfRange(data, 8, 16);
        }
        return result;
    }

    private byte[] resetRetryCounter(int p1, int ref, byte[] data) {
        if (p1 != 0x00 || ref != 0x81) {
            return sw(0x6A86);
        }
        if (data.length != 16) {
            return sw(0x6700);
        }
        if (pukTries == 0) {
            return sw(0x6983);
        }
        if (!validPin(data, 8)) {
            return sw(0x6A80);
        }
        if (!Arrays.equals(Arrays.copyOf(data, 8), puk)) {
            pukTries--;
            return sw(pukTries == 0 ? 0x6983 : 0x63C0 | pukTries);
        }
        pukTries = PUK_TRIES;
        pin = Arrays.copyOfRange(data, 8, 16);
        pinTries = PIN_TRIES;
        return sw(0x9000);
    }

    private byte[] checkPin(byte[] given) {
        if (Arrays.equals(given, pin)) {
            pinTries = PIN_TRIES;
            return sw(0x9000);
        }
        pinTries--;
        return sw(pinTries == 0 ? 0x6983 : 0x63C0 | pinTries);
    }

    /** A new PIN is 4 to 8 digits, padded with 0xFF. */
    private static boolean validPin(byte[] data, int from) {
        int length = 0;
        while (length < 8 && data[from + length] != (byte) 0xFF) {
            if (data[from + length] < '0' || data[from + length] > '9') {
                return false;
            }
            length++;
        }
        for (int i = length; i < 8; i++) {
            if (data[from + i] != (byte) 0xFF) {
                return false;
            }
        }
        return length >= 4;
    }

    private static byte[] block(String digits) {
        byte[] block = new byte[8];
        Arrays.fill(block, (byte) 0xFF);
        byte[] ascii = digits.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, block, 0, Math.min(ascii.length, 8));
        return block;
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] append(byte[] data, int sw) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) (sw >> 8);
        response[data.length + 1] = (byte) sw;
        return response;
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static byte[] certificate(X500Name issuer, X500Name subject, PublicKey key, KeyPair issuerKeys, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now).add(BigInteger.valueOf(subject.hashCode() & 0xFFFF)),
                new Date(now - 86_400_000L), new Date(now + 5 * 365 * 86_400_000L), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                : subject.toString().contains("Signature") ? KeyUsage.nonRepudiation : KeyUsage.digitalSignature));
        return new JcaX509CertificateConverter().getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate()))).getEncoded();
    }
}
