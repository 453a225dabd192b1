package core;

import ir.co.quaberex.dastine.R;

/** View ids of the e-KYC signature pad (aliases of R.id). */
public final class IdRes {
    public static final int frameForFragment = R.id.frameForFragment;
}
