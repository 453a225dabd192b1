package core;

import ir.co.quaberex.dastine.R;

/** Layout of the e-KYC signature pad (aliases of R.layout). */
public final class LayoutIds {
    public static final int activity_live_ness_do_sign = R.layout.activity_live_ness_do_sign;
}
