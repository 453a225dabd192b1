package vkeyone;

import android.content.Context;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * The app's view of the mKeyOne soft token of this install (see GidsApplet). PIN results are
 * PinResult codes, or 90 + the tries left after a wrong secret.
 */
public class TokenManager {
    private final GidsApplet applet;

    public TokenManager(Context context) throws NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        applet = GidsApplet.getInstance(context);
        applet.open();
    }

    public boolean isInitialized() {
        return applet.isInitialized();
    }

    /** The token is set up on this install. */
    public boolean isRegistered() {
        return applet.isInitialized();
    }

    /** Wipes every key and certificate and sets the admin key and the user PIN. */
    public void initialize(String adminKey, String userPin) throws GeneralSecurityException, IOException {
        applet.initialize(adminKey, userPin);
    }

    public int verifyPin(String pin) throws TokenException, GeneralSecurityException, IOException {
        return applet.verifyPin(pin);
    }

    public int changePin(String oldPin, String newPin) throws TokenException, GeneralSecurityException, IOException {
        return applet.changePin(oldPin, newPin);
    }

    /** Unblocks the user PIN with the admin key, setting a new PIN. */
    public int unblockPin(String adminKey, String newPin) throws TokenException, GeneralSecurityException, IOException {
        int result = applet.verifyAdminKey(adminKey);
        if (result == PinResult.SUCCESSFUL.getCode()) {
            applet.unblockPin(newPin);
        }
        return result;
    }

    public int changeAdminKey(String oldAdminKey, String newAdminKey) throws TokenException, GeneralSecurityException, IOException {
        int result = applet.verifyAdminKey(oldAdminKey);
        if (result == PinResult.SUCCESSFUL.getCode()) {
            applet.changeAdminKey(newAdminKey);
        }
        return result;
    }

    /** Ends the user PIN's security status (the PIN stays). */
    public void resetUserPin() {
        applet.resetUserPin();
    }

    /** Ends the admin key's security status (the key stays). */
    public void resetAdminPin() {
        applet.resetAdminPin();
    }

    /**
     * Makes an RSA key pair of keyLength (1024 or 2048) in a new key container and a PKCS#10
     * request (SHA256withRSA) for subject, e.g. "CN=0012345678". The user PIN must be verified.
     */
    public CsrContainer generateCsr(String subject, int keyLength) throws TokenException, GeneralSecurityException, IOException {
        if (keyLength != 1024 && keyLength != 2048) {
            throw new TokenException("key length " + keyLength + " not supported");
        }
        KeyPair pair = applet.generateKeyPair(keyLength);
        try {
            byte[] request = new JcaPKCS10CertificationRequestBuilder(new X500Principal(subject), pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
            return new CsrContainer(CertUtils.encode(request), CertUtils.hexToBytes(GidsApplet.keyId(pair.getPublic())));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** The public key of the key container keyId, or null when there is none. */
    public PublicKey getPublicKey(byte[] keyId) throws GeneralSecurityException {
        return applet.publicKey(CertUtils.bytesToHex(keyId));
    }

    /**
     * Puts an issued certificate into the key container that holds its public key. Returns the
     * status word: 0x9000, or 0x6A88 when the token has no such key.
     */
    public short activateCertificate(X509Certificate2 certificate) throws TokenException, IOException, CertificateEncodingException {
        if (!applet.isInitialized()) {
            throw new TokenException("token is not initialized");
        }
        String id = container(certificate);
        if (id == null) {
            return GidsApplet.SW_DATA_NOT_FOUND;
        }
        applet.putCertificate(id, certificate.getCertificate().getEncoded());
        return GidsApplet.SW_OK;
    }

    /** As activateCertificate; a status other than 0x9000 is thrown. */
    public void storeCertificate(X509Certificate2 certificate) throws TokenException, IOException, CertificateEncodingException {
        short status = activateCertificate(certificate);
        if (status != GidsApplet.SW_OK) {
            throw new TokenException(String.format("%04X: no key for this certificate", status));
        }
    }

    /** Removes the certificate's key container, key included (user PIN verified). */
    public void deleteCertificate(X509Certificate2 certificate) throws CardException {
        String id = container(certificate);
        if (id == null) {
            return;
        }
        try {
            applet.deleteContainer(id);
        } catch (TokenException | IOException e) {
            throw new CardException(e.getMessage(), e);
        }
    }

    /** The private key behind a certificate of the token; the user PIN must be verified. */
    public PrivateKey getPrivateKey(X509Certificate certificate) throws InvalidKeyException, NoSuchAlgorithmException {
        String id = applet.findContainer(certificate.getPublicKey());
        if (id == null) {
            throw new InvalidKeyException("no key for this certificate on the token");
        }
        try {
            return applet.privateKey(id);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (TokenException | GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    private String container(X509Certificate2 certificate) {
        return applet.findContainer(certificate.getCertificate().getPublicKey());
    }
}
