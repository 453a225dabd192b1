/*
 * Builds a non-cancelable success dialog with a title, a description and cancel and OK buttons.
 * Constructor argument order is title, description, cancel, OK. Callers obtain both buttons
 * through the getters and wire them.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import ir.co.quaberex.dastine.R;

public class SuccessTwoButtonDialog extends Dialog {

    private final Button cancelButton;
    private final Button okButton;
    TextView title, description;

    public SuccessTwoButtonDialog(Context context, String title_text, String description_text, String cancel_text, String ok_text) {
        super(context);
        setContentView(R.layout.fragmeent_dialog_success_twobutton);
        // Without cancel, the dialog stays open until code on one button dismisses it.
        setCancelable(false);
        title = findViewById(R.id.txt_title);
        title.setText(title_text);
        description = findViewById(R.id.txt_description);
        description.setText(description_text);
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setText(cancel_text);
        okButton = findViewById(R.id.btn_ok);
        okButton.setText(ok_text);
        if (getWindow() != null)
            getWindow().setDimAmount(0.3f);
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    /**
     * Returns the btn_ok view, labeled from ok_text.
     */
    public Button getOkButton() {
        return okButton;
    }
}
