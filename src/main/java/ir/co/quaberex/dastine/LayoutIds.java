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
    public static final int activity_idin = R.layout.activity_idin;
    public static final int activity_idin_certificates = R.layout.activity_idin_certificates;
    public static final int fragment_behdasht_confirmation = R.layout.fragment_behdasht_confirmation;
    public static final int layout_side_menu = R.layout.layout_side_menu;
    public static final int activity_mkeyone = R.layout.activity_mkeyone;
    public static final int activity_certificate = R.layout.activity_certificate;
    public static final int activity_verify_pin = R.layout.activity_verify_pin;
    public static final int activity_aboutus = R.layout.activity_aboutus;
    public static final int activity_activation = R.layout.activity_activation;
}
