package ir.co.quaberex.dastine.util;

import android.content.Context;
import android.net.Uri;

/**
 * Where the app's servers are. Unset, every URL is the one the code names. The system property
 * {@value #PROPERTY} (for example "http://127.0.0.1:18080") moves the scheme and host of each URL
 * to that server, for a run or a test against a server on this machine.
 */
public final class ServerConfig {
    public static final String PROPERTY = "dastine.server";

    /** Base URL of the file server that holds the spoken hints; ends in "/". */
    public static String getBaseUrl(Context context) {
        return url(KtPrefs.INSTANCE.getAudioPlayerLink());
    }

    /** The URL itself, or with the set server's scheme and authority in place of its own. */
    public static String url(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        Uri target = Uri.parse(server);
        return Uri.parse(url).buildUpon().scheme(target.getScheme()).encodedAuthority(target.getEncodedAuthority()).build().toString();
    }
}
