package res;

import ir.co.quaberex.dastine.R;

/** id resource ids used by the app's screens (aliases of R.id). */
public final class ViewIds {
    public static final int btn_cancel = R.id.btn_cancel;
    public static final int btn_ok = R.id.btn_ok;
    public static final int icon = R.id.icon;
    public static final int tv_message = R.id.tv_message;
    public static final int tv_title = R.id.tv_title;
}
