package ir.co.quaberex.dastine;

/** attr resource ids used by the app's screens (aliases of R.attr). */
public final class AttrIds {
    public static final int fontPath = R.attr.fontPath;
}
