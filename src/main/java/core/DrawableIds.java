package core;

import ir.co.quaberex.dastine.R;

/** Drawables of the e-KYC error dialogs (aliases of R.drawable). */
public final class DrawableIds {
    public static final int warning = R.drawable.warning;
}
