package vkeyone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Certificates that were issued to the token's keys but are not activated on it yet. */
public class InactiveCertificates implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<X509Certificate2> certs = new ArrayList<>();

    /** The list itself; changes to it are changes to this object. */
    public List<X509Certificate2> getCerts() {
        return certs;
    }

    /**
     * Adds a copy made through serialization, the form the list is stored in, so later changes to
     * the caller's object do not reach the list.
     */
    public void add(X509Certificate2 cert) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(cert);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            certs.add((X509Certificate2) in.readObject());
        }
    }
}
