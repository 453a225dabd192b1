package common;

import ir.co.quaberex.dastine.R;

/** Drawables of the e-KYC screens (aliases of R.drawable). */
public final class DrawableIds {
    public static final int n4of10 = R.drawable.n4of10;
    public static final int record = R.drawable.record;
    public static final int stop = R.drawable.stop;
}
