package ir.co.quaberex.dastine;

import androidx.fragment.app.DialogFragment;

/** PassManagementActivity's choice that changes the token password, through ChangePassDialog. */
public class ChangePassActivity extends PassDialogActivity {

    @Override
    protected DialogFragment newDialog() {
        return ChangePassDialog.newInstance();
    }
}
