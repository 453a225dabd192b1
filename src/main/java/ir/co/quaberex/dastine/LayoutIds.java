package ir.co.quaberex.dastine;

/** layout resource ids used by the app's screens (aliases of R.layout). */
public final class LayoutIds {
    public static final int dialog_revocation_alert = R.layout.dialog_revocation_alert;
    public static final int fragmeent_dialog_success_onebutton = R.layout.fragmeent_dialog_success_onebutton;
    public static final int fragmeent_dialog_success_twobutton = R.layout.fragmeent_dialog_success_twobutton;
    public static final int fragment_dialog_error = R.layout.fragment_dialog_error;
    public static final int fragment_dialog_error_code = R.layout.fragment_dialog_error_code;
    public static final int fragment_dialog_error_two_button = R.layout.fragment_dialog_error_two_button;
    public static final int fragment_dialog_success = R.layout.fragment_dialog_success;
    public static final int xiaomi_permission_alert = R.layout.xiaomi_permission_alert;
    public static final int activity_activation = R.layout.activity_activation;
}
