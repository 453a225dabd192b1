package listeners;

import vkeyone.X509Certificate2;

/** Receives the certificate of a tapped certificate row. */
public interface OnCertificateClickListener {
    void onCertificateClicked(X509Certificate2 certificate);
}
