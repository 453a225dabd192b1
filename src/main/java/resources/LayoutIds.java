package resources;

import ir.co.quaberex.dastine.R;

/** Layout of the e-KYC start screen (aliases of R.layout). */
public final class LayoutIds {
    public static final int activity_first_starter = R.layout.activity_first_starter;
}
