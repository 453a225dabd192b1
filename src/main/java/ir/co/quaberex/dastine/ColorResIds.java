package ir.co.quaberex.dastine;

/** color resource ids used by the app's screens (aliases of R.color). */
public final class ColorResIds {
    public static final int black = R.color.black;
}
