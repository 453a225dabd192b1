/*
 * Builds a non-cancelable error dialog that shows a title, an error code, a description and one
 * button, all with caller-supplied text. Callers get the button to attach its behavior.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import ir.co.quaberex.dastine.R;

public class ErrorCodeDialog extends Dialog {
    TextView title,description,errorCode;
    private final  Button continueButton;
    public ErrorCodeDialog(Context context, String title_text, String error_code_text, String description_text, String button_text) {
        super(context);
        // The layout must be set before any findViewById below, or the lookups return null and the
        // setText calls throw.
        setContentView(R.layout.fragment_dialog_error_code);
        setCancelable(false);
        title= findViewById(R.id.txt_title);
        title.setText(title_text);
        description= findViewById(R.id.txt_description);
        errorCode= findViewById(R.id.txt_error_code);
        description.setText(description_text);
        errorCode.setText(error_code_text);
        continueButton= findViewById(R.id.continoue_btn);
        continueButton.setText(button_text);
        if (getWindow() != null)
            getWindow().setDimAmount(0.3f);
    }

    /**
     * Callers attach the click listener here; nothing in this class dismisses the dialog.
     */
    public Button getContinueButton() {
        return continueButton;
    }
}
