package vkeyone;

import java.io.Serializable;

/**
 * A PKCS#10 request made by the token (Base64 DER) and the id of the key container that holds
 * its key pair.
 */
public class CsrContainer implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String csr;
    private final byte[] keyId;

    public CsrContainer(String csr, byte[] keyId) {
        this.csr = csr;
        this.keyId = keyId.clone();
    }

    public String getCsr() {
        return csr;
    }

    /** SHA-1 of the public key (SubjectPublicKeyInfo DER). */
    public byte[] getKeyId() {
        return keyId.clone();
    }
}
