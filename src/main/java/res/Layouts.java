package res;

import ir.co.quaberex.dastine.R;

/** layout resource ids used by the app's screens (aliases of R.layout). */
public final class Layouts {
    public static final int activity_general_message = R.layout.activity_general_message;
}
