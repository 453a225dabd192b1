package pindialog;

import ir.co.quaberex.dastine.R;

/** id resource ids of the card PIN dialogs (aliases of R.id). */
public final class PinDialogIds {
    public static final int btn_cancel = R.id.btn_cancel;
    public static final int btn_ok = R.id.btn_ok;
    public static final int et_confirmpin = R.id.et_confirmpin;
    public static final int et_newpin = R.id.et_newpin;
    public static final int et_oldpin = R.id.et_oldpin;
    public static final int et_puk = R.id.et_puk;
}
