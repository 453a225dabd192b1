/*
 * Builds a non-cancelable two-button success dialog from the same layout and view ids as
 * SuccessTwoButtonDialog. The constructor takes cancel text before OK text. Callers get each
 * button from its getter to attach listeners.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import ir.co.quaberex.dastine.R;

public class SuccessTwoButtonAltDialog extends Dialog {

    private final Button cancelButton;
    private final Button okButton;
    TextView title,description;

    public SuccessTwoButtonAltDialog(Context context, String title_text, String description_text, String cancel_text, String ok_text) {
        super(context);
        setContentView(R.layout.fragmeent_dialog_success_twobutton);
        // Back presses and outside taps are ignored, so one of the two buttons must dismiss it.
        setCancelable(false);
        title= findViewById(R.id.txt_title);
        title.setText(title_text);
        description= findViewById(R.id.txt_description);
        description.setText(description_text);
        cancelButton= findViewById(R.id.btn_cancel);
        cancelButton.setText(cancel_text);
        okButton= findViewById(R.id.btn_ok);
        okButton.setText(ok_text);
        if (getWindow() != null)
            getWindow().setDimAmount(0.3f);
    }

    /**
     * Returns the btn_cancel view, which is labeled with cancel_text; listeners are set by the
     * caller.
     */
    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getOkButton() {
        return okButton;
    }
}
