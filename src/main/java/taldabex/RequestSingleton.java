/*
 * Keeps one Volley RequestQueue per process and builds the TLS socket factory that pins server
 * keys. getInstance creates the instance once; its constructor stores the context and creates the
 * queue on CustomHurlStack. For each connection, that stack calls back into getInstance and
 * pinnedSSLSocketFactory. That method parses the embedded PEM keys and wraps two of them in a
 * trust manager that accepts a server only when its leaf certificate's public key equals one of
 * them. The context sits in a static field shared by all callers.
 */
package taldabex;

import android.content.Context;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RequestSingleton {
    private static final String TAG = RequestSingleton.class.getSimpleName();
    private static RequestSingleton instance;
    /**
     * Static and set only in the constructor, so it keeps the context from the first getInstance
     * call and later contexts are ignored.
     */
    private static Context ctx;
    private RequestQueue requestQueue;

    private RequestSingleton(Context context) {
        ctx = context;
        // ctx must be assigned before this call because getRequestQueue reads it.
        requestQueue = getRequestQueue();
    }

    /**
     * synchronized so two threads cannot both see null and build two queues; the context argument
     * only matters on the first call.
     */
    public static synchronized RequestSingleton
    getInstance(Context context) {
        if (instance == null) {
            instance = new RequestSingleton(context);
        }
        return instance;
    }


    /**
     * Delegates to key1's equals; key1 comes from the server certificate and key2 from an embedded
     * PEM.
     */
    private boolean isPinnedKey(final PublicKey key1, final PublicKey key2) {
        return key1.equals(key2);
    }

    private PublicKey publicKeyFromString(final String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Only the header and footer text is removed. The rest, newlines included, goes to
        // the Base64 decoder, whose bytes must form an X.509 key spec.
        final String publicKeyPEM = key.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
        final byte[] encoded = Base64.decode(publicKeyPEM.getBytes(), Base64.DEFAULT);
        final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
        // Only RSA keys are accepted; a key spec for another algorithm fails with
        // InvalidKeySpecException, which pinnedSSLSocketFactory turns into a RuntimeException.
        final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }



    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
    /**
     * The queue is created lazily with the application context, while CustomHurlStack still
     * receives ctx for its own getInstance calls.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ctx.getApplicationContext(), new CustomHurlStack(ctx));
        }
        return requestQueue;
    }



    /**
     * Nothing is cached: each call builds a new SSLContext and reparses all three keys, so this
     * work repeats for every connection CustomHurlStack opens.
     */
    public SSLSocketFactory pinnedSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {

        final SSLContext sslContext = SSLContext.getInstance("TLS");

        final PublicKey newPinnedPublicKey;
        final PublicKey newPinnedPublicKey2026;
        try {
            String formerKeyPem = "-----BEGIN PUBLIC KEY-----" + "\n" +
                    "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA3TsvlE64YLegppHzsLw2" + "\n" +
                    "tNTgwYZxJf/pyWHaLgxB7q9bRI1skXXyvczd08QioJMUvxUcDrW3ly3uymtrHjXM" + "\n" +
                    "QaonGwWUlKwRGHC5VmuEWa3WcSKmIc+46CRTD+8KJYmsvNN/426Rpjf5oNbs+7Tu" + "\n" +
                    "6Ul9oKufesPGA7eqMuyKCsOoPGBDTfc2hbojsymX9Hpf6FZ2jI5Ja1hTczhrkNrA" + "\n" +
                    "I5QjEMIlw/UniH75bqjF4oT++uXSUx9NIj0dgvTqtdtiE5X8Ql0tdrL88b3WiHQv" + "\n" +
                    "2eGCSIIcsduIIWQrZVYsFblNOIWXHgcQVyuqi09mtM0xWfUWSuoSVs1dAwMjdIps" + "\n" +
                    "r+FCmbYForDKaIepG0aeh5oZGmN698t5MC8P6WA8E8K/n+tiNMQPEplj0/I5ROVu" + "\n" +
                    "wgbw5+fFVARZ69AqTyy9FG4haMFAt9sNz0l3chYDK7HKQi2JF9R546HoRX3bs5yn" + "\n" +
                    "ZWx9MP1UC0YQB19a2OQwgqUI0TmARVrgYVKe4fawT4bqUTkl3/hsNOxW9JskxebY" + "\n" +
                    "HQqSr2OR8JzrE05ogtPox9JPc1oh93JxL2ya4DQvNwAETBaHh/NwubRGbrKxE82z" + "\n" +
                    "DV4RyfsLyuVDxnlVyu5BK//yNdlMnQpBRx86SZKJ2t8v6NCBXWDUGv6ORbvFEUSV" + "\n" +
                    "3qQJv996OhA3HptoHQe6/dcCAwEAAQ==" + "\n" +
                    "-----END PUBLIC KEY-----";
            String pinnedKeyPem = "-----BEGIN PUBLIC KEY-----\n" +
                    "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEApGJNQd55DhELV86MDg2f\n" +
                    "4Keb70uXERgUD8Qj6kejCWuZ3yhrZ7VvGlaxQ8D9U1i5xrzbqvRdh5DIbw1POoc0\n" +
                    "yYG0l56z7Oq78b5AqT7Vi3ML1Iv6oKCDgjNf3MUBnw2/gWwDpdG5IXvQ8B/3OIMk\n" +
                    "hOZx7BfK6NOxu3jVTEQx5NaeGHKFrEhLI93ok51i3ZF+6ce5mgo3FghCtp4VHERA\n" +
                    "h8+k27UsaGKHM/NCPiSI6E62VN8tCcUG3LbJA6KpXeO2U52F315H1Q5YTChPNey7\n" +
                    "lgI9uYBZDZGAJHS3RA+bhxgdJRsOLwx90fgKu5W21eZN8Do/Mwu4QSxj48Vz3mPt\n" +
                    "RRhgaHmXYktIBUADSeNzuWeiqDrSV0x4L65axUiKf1GM9OukHbdGCcOQQDYMtBXd\n" +
                    "/vv2CK4yhM3mK/D4DOPkbXTnsSH07XapPZvhHKky/wjmnfU39YPtERtrxkrhifQ4\n" +
                    "c48Wc+NolxYuDnlwBzpm7uhlTCFS9AoJWryRpdrdDbVc7R59WhF9YJy/iwJiWQGz\n" +
                    "PuhzVG5C5nP3hzAw8bDV8LZWLhHrRMMHk7SOVkmgnyShlit7i4UU5WETdS0DO5cT\n" +
                    "bIDCkIxbNjuBlO9DnWC9aBs7ynJatXpV5b8ztuHOXWhyvz0IDpZmz207IlIGnpLB\n" +
                    "3T4T+YGtiHz/PpeMKKrdRkUCAwEAAQ==\n" +
                    "-----END PUBLIC KEY-----\n";

            //2026
            String pinnedKey2026Pem = "-----BEGIN PUBLIC KEY-----\n" +
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtj4NClUnSrWAkbjVTmfX\n" +
                    "txMww+yuiFqNLFJH/R2Q83bwpMLps2X54zHiZjiIGvTFSbU10/co3PaO/f5XD8UC\n" +
                    "6VjPLbZw8kwgejYvJoMNQUda/lnq/mQCX6+chLG/eUs4DWrygpSoCaAn+2tgf/Ym\n" +
                    "kfIoeyk18KyMZvNdikzChJlx0HOseqrp9h99j/GjI9o3/AZcYtiIYEFAxN/Wt04y\n" +
                    "HJEju7gH8gUr2AsBcNKoXr/sIJgNX3e4g9Q5ZCFuc1Y6L7gsqdE8JGx3feeaI7Xj\n" +
                    "tI3zInEJUcaVIFmvJJD+0M7Lij9qIJZ2rODMix2HqjiSZ1v5ZqHEgPock/1BmwFz\n" +
                    "cwIDAQAB\n" +
                    "-----END PUBLIC KEY-----\n";

            // The first key is only parsed; a decoding failure still aborts
            publicKeyFromString(formerKeyPem);
            // A parse failure for any key is caught below and rethrown unchecked, so a factory is
            // never returned with a pinned key missing.
            newPinnedPublicKey = publicKeyFromString(pinnedKeyPem);
            newPinnedPublicKey2026 = publicKeyFromString(pinnedKey2026Pem);
        } catch (Exception e) {
            throw new RuntimeException("Failed to decode public key: " + e.getMessage(), e);
        }

        final TrustManagerFactory trustManagerFactory;
        trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // Passing a null KeyStore makes the factory use the platform's default trust store.
            trustManagerFactory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }

        // The first manager is assumed to be an X509TrustManager; it is used only to report
        // accepted issuers.
        final X509TrustManager origTrustmanager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        sslContext.init(
                null,
                new TrustManager[] {
                        new X509TrustManager() {

                            public X509Certificate[] getAcceptedIssuers() {
                                return origTrustmanager.getAcceptedIssuers();
                            }

                            public void checkClientTrusted(X509Certificate[] chain, String s)  {
                            }

                            // The trust decision looks only at chain[0], the server's own
                            // certificate. The connection proceeds when that certificate's public
                            // key equals either pinned key, and a null or empty chain is rejected.
                            // For example, a certificate carrying the key in pinnedKeyPem passes
                            // on the first comparison, so the second comparison is not evaluated.
                            public void checkServerTrusted(X509Certificate[] chain, String s)
                                    throws CertificateException {
                                final boolean isCorrectKey = chain != null && chain.length > 0
                                        && (isPinnedKey(chain[0].getPublicKey(), newPinnedPublicKey)
                                        || isPinnedKey(chain[0].getPublicKey(), newPinnedPublicKey2026));

                                if (!isCorrectKey) {
                                    throw new CertificateException("failed to verify SSL certificate");
                                } else {
                                    new StringBuilder().append("newPinnedPublicKey: ").append(isPinnedKey(chain[0].getPublicKey(), newPinnedPublicKey));
                                    new StringBuilder().append("newPinnedPublicKey2048: ").append(isPinnedKey(chain[0].getPublicKey(), newPinnedPublicKey2026));
                                    new StringBuilder().append("checkServerTrusted: ").append(isCorrectKey);
                                }
                            }
                        }
                },
                new SecureRandom());

        // Sockets from this factory apply the trust manager above during every handshake.
        return sslContext.getSocketFactory();
    }
}
