/*
 * Installs the pinned TLS socket factory from RequestSingleton.pinnedSSLSocketFactory on every
 * connection this Volley stack opens; RequestSingleton.getRequestQueue builds its queue on this
 * stack.
 */
package taldabex;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class CustomHurlStack extends HurlStack {

    Context ctx;

    CustomHurlStack(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // The cast requires an HTTPS URL; a plain HTTP URL fails here with ClassCastException
        // before any pinning is set up.
        HttpsURLConnection connection = (HttpsURLConnection) super.createConnection(url);

        try {
            final SSLSocketFactory sslSocketFactory = RequestSingleton.getInstance(ctx).pinnedSSLSocketFactory();
            connection.setSSLSocketFactory(sslSocketFactory);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including the unchecked exception for an unparsable key, becomes an
            // IOException, so Volley treats the request as failed.
            throw new IOException("Failed to set up pinned SSL socket factory", e);
        }
        return connection;
    }

}
