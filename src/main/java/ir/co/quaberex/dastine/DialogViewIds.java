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
    public static final int iDinFab = R.id.iDinFab;
    public static final int idin_root = R.id.idin_root;
    public static final int imNfcStatus = R.id.imNfcStatus;
    public static final int lblVersion = R.id.lblVersion;
    public static final int nfcDescription = R.id.nfcDescription;
    public static final int nfcNotSupportedDescription = R.id.nfcNotSupportedDescription;
    public static final int recycleView = R.id.recycleView;
    public static final int issueCertPlaceholder = R.id.issueCertPlaceholder;
    public static final int lblCaName = R.id.lblCaName;
    public static final int lblProfileName = R.id.lblProfileName;
    public static final int lblFaFisrtName = R.id.lblFaFisrtName;
    public static final int lblFaLastName = R.id.lblFaLastName;
    public static final int lblEnFirstName = R.id.lblEnFirstName;
    public static final int lblNationalCode = R.id.lblNationalCode;
    public static final int lblCardSerialNumber = R.id.lblCardSerialNumber;
    public static final int lblJobTitle = R.id.lblJobTitle;
    public static final int lblDoctorId = R.id.lblDoctorId;
    public static final int lblTelNo = R.id.lblTelNo;
    public static final int btn_ConfirmPrevious = R.id.btn_ConfirmPrevious;
    public static final int btn_ConfirmNext = R.id.btn_ConfirmNext;
    public static final int ivPlayHint = R.id.ivPlayHint;
}
