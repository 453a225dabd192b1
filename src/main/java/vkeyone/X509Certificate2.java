package vkeyone;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * A certificate with its place on a token: the token type, the alias of its key container
 * (empty when read from the token), and whether it is active on the token and revoked.
 * Serializable: it travels in Bundles and is stored with Java serialization (kept as DER).
 */
public class X509Certificate2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TokenType tokenType;
    private final String alias;
    private final byte[] encoded;
    private final boolean active;
    private boolean revoked;
    private transient X509Certificate certificate;

    public X509Certificate2(TokenType tokenType, String alias, X509Certificate certificate, boolean active, boolean revoked) {
        this.tokenType = tokenType;
        this.alias = alias;
        this.encoded = encode(certificate);
        this.certificate = certificate;
        this.active = active;
        this.revoked = revoked;
    }

    public X509Certificate2(TokenType tokenType, String alias, X509Certificate certificate, boolean active) {
        this(tokenType, alias, certificate, active, false);
    }

    /** From the DER bytes of the certificate. */
    public X509Certificate2(TokenType tokenType, String alias, byte[] der, boolean active) {
        this(tokenType, alias, parse(der), active, false);
    }

    public X509Certificate getCertificate() {
        if (certificate == null) {
            certificate = parse(encoded);
        }
        return certificate;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isRevoked() {
        return revoked;
    }

    public void setRevoked(boolean revoked) {
        this.revoked = revoked;
    }

    private static byte[] encode(X509Certificate certificate) {
        try {
            return certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static X509Certificate parse(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
