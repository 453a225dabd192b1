package ir.co.quaberex.dastine;

/**
 * Where the wizard keeps the chosen certificate profile: the preferences file (and key) that
 * AppStorage.saveCertificateProfile writes.
 */
public final class CertificateSettings {
    public static final String CERT_PROFILE_PREFS = "CERTIFICATE_PROFILE_TAG";

    private CertificateSettings() {
    }
}
