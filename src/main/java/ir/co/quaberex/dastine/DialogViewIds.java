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
    // group B
    public static final int drawerLayout = R.id.drawerLayout;
    public static final int navigationView = R.id.navigationView;
    public static final int ll_passSubMenu = R.id.ll_passSubMenu;
    public static final int btn_passmanagement = R.id.btn_passmanagement;
    public static final int btn_aboutuser = R.id.btn_aboutuser;
    public static final int btn_aboutus = R.id.btn_aboutus;
    public static final int btn_logout = R.id.btn_logout;
    public static final int btnchangepass = R.id.btnchangepass;
    public static final int btnunblockpin = R.id.btnunblockpin;
    public static final int btnchangemngmtpass = R.id.btnchangemngmtpass;
    public static final int btninitialize = R.id.btninitialize;
    public static final int drawer_activity_root = R.id.drawer_activity_root;
    public static final int lblVersion = R.id.lblVersion;
    public static final int btnQRConnection = R.id.btnQRConnection;
    public static final int btnComputerConnection = R.id.btnComputerConnection;
    public static final int btnCerts = R.id.btnCerts;
    public static final int btnSignQueue = R.id.btnSignQueue;
    public static final int btnPDFSign = R.id.btnPDFSign;
    public static final int btnSafte = R.id.btnSafte;
    public static final int btnIdin = R.id.btnIdin;
    public static final int btn_more = R.id.btn_more;
    public static final int action_settings = R.id.action_settings;
    public static final int recycleView = R.id.recycleView;
    public static final int certFab = R.id.certFab;
    public static final int btnActivation = R.id.btnActivation;
    public static final int btnRevoke = R.id.btnRevoke;
    public static final int drawer_layout = R.id.drawer_layout;
    public static final int ivPlayHint = R.id.ivPlayHint;
    public static final int et_pinToVerify = R.id.et_pinToVerify;
    public static final int icon = R.id.icon;
    public static final int tv_version = R.id.tv_version;
}
