package resources;

import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/** Reads the fields of a JWT's payload (not its signature: the e-KYC server checks that). */
public final class TokenUtils {
    private TokenUtils() {
    }

    /** The payload's fields, or an empty map when the text is not a JWT with a JSON payload. */
    public static Map<String, Object> decodeTokenFields(String jwt) {
        try {
            String payload = jwt.split("\\.")[1];
            String json = new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8);
            Map<String, Object> fields = new Gson().fromJson(json, Map.class);
            return fields != null ? fields : Collections.<String, Object>emptyMap();
        } catch (RuntimeException e) {
            return Collections.emptyMap();
        }
    }
}
