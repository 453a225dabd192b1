package ir.co.quaberex.dastine;

/** id resource ids used by the app's screens (aliases of R.id). */
public final class DialogViewIds {
    public static final int btn_cancel = R.id.btn_cancel;
    public static final int btn_ok = R.id.btn_ok;
    public static final int cancel_btn = R.id.cancel_btn;
    public static final int chkConfirm = R.id.chkConfirm;
    public static final int continoue_btn = R.id.continoue_btn;
    public static final int txt_description = R.id.txt_description;
    public static final int txt_error_code = R.id.txt_error_code;
    public static final int txt_first_permission = R.id.txt_first_permission;
    public static final int txt_secondPermission = R.id.txt_secondPermission;
    public static final int txt_title = R.id.txt_title;
    public static final int activation_root = R.id.activation_root;
    public static final int txtmobileNo = R.id.txtmobileNo;
    public static final int txtNationalId = R.id.txtNationalId;
    public static final int lblVersion = R.id.lblVersion;
    public static final int ivPlayHint = R.id.ivPlayHint;
    public static final int sms_verify_root = R.id.sms_verify_root;
    public static final int txtConfirmationCode2 = R.id.txtConfirmationCode2;
    public static final int lblEnterCode = R.id.lblEnterCode;
    public static final int btn_resend = R.id.btn_resend;
}
