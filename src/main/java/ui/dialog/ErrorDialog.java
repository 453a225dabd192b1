/*
 * Builds a non-cancelable error dialog with a title, a description and one button, all with
 * caller-supplied text. Callers get the button to wire the action.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import ir.co.quaberex.dastine.R;

public class ErrorDialog extends Dialog {
    TextView title,description;
    private final  Button continueButton;
    public ErrorDialog(Context context, String title_text, String description_text, String button_text) {
        super(context);
        setContentView(R.layout.fragment_dialog_error);
        // Back presses and outside taps are ignored, so only code attached to the continue button
        // can close it.
        setCancelable(false);
        title= findViewById(R.id.txt_title);
        title.setText(title_text);
        description= findViewById(R.id.txt_description);
        description.setText(description_text);
        continueButton= findViewById(R.id.continoue_btn);
        continueButton.setText(button_text);
        // The window may be null, hence the check; 0.3 dims the screen behind lightly.
        if (getWindow() != null)
            getWindow().setDimAmount(0.3f);
    }

    public Button getContinueButton() {
        return continueButton;
    }
}
