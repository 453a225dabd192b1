package ir.co.quaberex.dastine;

import androidx.fragment.app.DialogFragment;

/** PassManagementActivity's choice that changes the token's management password, through ChangeManagementPassDialog. */
public class ChangeManagementPassActivity extends PassDialogActivity {

    @Override
    protected DialogFragment newDialog() {
        return ChangeManagementPassDialog.newInstance();
    }
}
