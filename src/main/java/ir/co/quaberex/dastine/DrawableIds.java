package ir.co.quaberex.dastine;

/** drawable resource ids used by the app's screens (aliases of R.drawable). */
public final class DrawableIds {
    public static final int button_gray_green_ripple = R.drawable.button_gray_green_ripple;
    public static final int button_red_ripple = R.drawable.button_red_ripple;
    public static final int swipe_delete_bin_on = R.drawable.swipe_delete_bin_on;
    public static final int swipe_delete_close_off = R.drawable.swipe_delete_close_off;
    public static final int swipe_delete_close_on = R.drawable.swipe_delete_close_on;
    public static final int lock_reset = R.drawable.lock_reset;
    public static final int nfc_nosupport = R.drawable.nfc_nosupport;
    public static final int nfc_off = R.drawable.nfc_off;
    public static final int nfc_on = R.drawable.nfc_on;
    public static final int snackbar_green_bg = R.drawable.snackbar_green_bg;
    public static final int snackbar_red_bg = R.drawable.snackbar_red_bg;
    public static final int unlock = R.drawable.unlock;
    public static final int volume_off = R.drawable.volume_off;
    public static final int volume_high = R.drawable.volume_high;
}
