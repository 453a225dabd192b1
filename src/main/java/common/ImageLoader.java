package common;

import android.content.Context;

/** Kept by the national-card screen for the context it serves. */
public class ImageLoader {
    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }
}
