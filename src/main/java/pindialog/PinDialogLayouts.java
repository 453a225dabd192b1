package pindialog;

import ir.co.quaberex.dastine.R;

/** layout resource ids of the card PIN dialogs (aliases of R.layout). */
public final class PinDialogLayouts {
    public static final int dialog_change_pass = R.layout.dialog_change_pass;
    public static final int dialog_unblock_pin = R.layout.dialog_unblock_pin;
}
