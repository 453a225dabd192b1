package encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for devices below API 26, where android.util.Base64's URL_SAFE path is not used. Reads
 * the standard and the URL-safe alphabet, with or without padding and line breaks.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static byte[] decode(byte[] text) {
        String standard = new String(text, StandardCharsets.US_ASCII).replace('-', '+').replace('_', '/');
        return Base64.getMimeDecoder().decode(standard);
    }
}
