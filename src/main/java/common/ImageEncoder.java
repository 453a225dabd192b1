package common;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Images to PNG bytes and Base64, file bytes, and the JWT times of the e-KYC screens. */
public final class ImageEncoder {
    /** Longest side of an image put into a token. */
    private static final int MAX_SIDE = 640;
    /** Lifetime of a token built by the demo screen, in seconds. */
    private static final long TOKEN_LIFETIME = 600;
    private static String token;

    private ImageEncoder() {
    }

    public static byte[] encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static String encodeToBase64(Bitmap bitmap) {
        return Base64.encodeToString(encode(bitmap), Base64.NO_WRAP);
    }

    /** Scales the image down so that its longest side is at most MAX_SIDE. */
    public static Bitmap prepareBitmap(Bitmap bitmap) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= MAX_SIDE) {
            return bitmap;
        }
        float scale = (float) MAX_SIDE / side;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /** Seconds since the epoch (JWT "iat"). */
    public static long getCurrentTime() {
        return System.currentTimeMillis() / 1000;
    }

    /** Seconds since the epoch when a token made now expires (JWT "exp"). */
    public static long getExpirationTime() {
        return getCurrentTime() + TOKEN_LIFETIME;
    }

    /** The session token the upload that follows belongs to. */
    public static void setToken(String value) {
        token = value;
    }

    public static byte[] readBytes(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
