/*
 * Builds a non-cancelable error dialog with a title, a description and two buttons. ok_text labels
 * the continue button and cancel_text labels the cancel button. Callers get each button through
 * its getter and set their listeners there.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import ir.co.quaberex.dastine.R;

public class ErrorTwoButtonDialog extends Dialog {
    TextView title,description;
    private final Button continueButton;
    private final Button cancelButton;

    public ErrorTwoButtonDialog(Context context, String title_text, String description_text, String ok_text, String cancel_text) {
        super(context);
        setContentView(R.layout.fragment_dialog_error_two_button);
        // Neither back nor an outside tap closes it, so each button's listener must decide whether
        // to dismiss.
        setCancelable(false);
        title= findViewById(R.id.txt_title);
        title.setText(title_text);
        description= findViewById(R.id.txt_description);
        description.setText(description_text);
        continueButton= findViewById(R.id.continoue_btn);
        continueButton.setText(ok_text);
        cancelButton= findViewById(R.id.cancel_btn);
        // The dim is applied only when a window exists; the condition shares this line with the
        // cancel label.
        cancelButton.setText(cancel_text);        if (getWindow() != null)
            getWindow().setDimAmount(0.3f);
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getContinueButton() {
        return continueButton;
    }
}
