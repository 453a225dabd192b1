package ir.co.quaberex.dastinelib;

import android.content.Context;

/**
 * The app's helper for the national ID card; it works with the application context.
 */
public class Crypto {
    private final Context context;

    public Crypto(Context context) {
        this.context = context;
    }
}
