package ir.co.quaberex.dastine.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

/** Certificates known to be revoked, each as CertificateSerializer.serialize gives it. */
public class RevokedCerts implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LinkedHashSet<String> certs = new LinkedHashSet<>();

    public Collection<String> getCerts() {
        return certs;
    }

    public void add(String cert) {
        certs.add(cert);
    }
}
