package ir.co.quaberex.dastine;

import androidx.fragment.app.DialogFragment;

/** PassManagementActivity's choice that unblocks the token PIN, through UnblockPinDialog. */
public class UnblockPinActivity extends PassDialogActivity {

    @Override
    protected DialogFragment newDialog() {
        return UnblockPinDialog.newInstance();
    }
}
