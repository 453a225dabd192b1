package ir.co.quaberex.dastine;

/** string resource ids used by the app's screens (aliases of R.string). */
public final class StringIds {
    public static final int Xiaomi_First_Permission_En = R.string.Xiaomi_First_Permission_En;
    public static final int Xiaomi_First_Permission_Fa = R.string.Xiaomi_First_Permission_Fa;
    public static final int Xiaomi_Second_Permission_En = R.string.Xiaomi_Second_Permission_En;
    public static final int Xiaomi_Second_Permission_Fa = R.string.Xiaomi_Second_Permission_Fa;
    public static final int duplicate_cert_error = R.string.duplicate_cert_error;
    public static final int Cert_Type_Nurse = R.string.Cert_Type_Nurse;
    public static final int CA_NAME = R.string.CA_NAME;
    public static final int battery_optimization_message = R.string.battery_optimization_message;
    public static final int revocation_assertion = R.string.revocation_assertion;
    public static final int loading_message = R.string.loading_message;
    public static final int dialog_title_auth = R.string.dialog_title_auth;
    public static final int dialog_revoke_auth = R.string.dialog_revoke_auth;
    public static final int dialog_activation_auth = R.string.dialog_activation_auth;
    public static final int dialog_msg_auth = R.string.dialog_msg_auth;
    public static final int ActivationMechanismMessage = R.string.ActivationMechanismMessage;
    public static final int connection_error = R.string.connection_error;
    public static final int execution_error = R.string.execution_error;
    public static final int google_token_error = R.string.google_token_error;
}
