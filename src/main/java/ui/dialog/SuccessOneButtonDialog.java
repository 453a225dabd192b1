/*
 * Builds a non-cancelable success dialog with a title, a description and a single OK button.
 * Callers retrieve the button to attach the action.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import ir.co.quaberex.dastine.R;

public class SuccessOneButtonDialog extends Dialog {
    private final Button okButton;
    TextView title, description;

    public SuccessOneButtonDialog(Context context, String title_text, String description_text, String ok_text) {
        super(context);
        // The layout is inflated first because the view lookups below depend on it.
        setContentView(R.layout.fragmeent_dialog_success_onebutton);
        setCancelable(false);
        title = findViewById(R.id.txt_title);
        title.setText(title_text);
        description = findViewById(R.id.txt_description);
        description.setText(description_text);
        okButton = findViewById(R.id.btn_ok);
        okButton.setText(ok_text);
        // This is the only dialog here that braces its null-window check; the behavior matches the
        // others.
        if (getWindow() != null) {
            getWindow().setDimAmount(0.3f);
        }
    }

    public Button getOkButton() {
        return okButton;
    }
}
