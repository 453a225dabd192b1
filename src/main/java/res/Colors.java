package res;

import ir.co.quaberex.dastine.R;

/** color resource ids used by the app's screens (aliases of R.color). */
public final class Colors {
    public static final int gray = R.color.gray;
}
