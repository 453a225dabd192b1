/*
 * Builds a non-cancelable success dialog with a title, a description and one continue button, all
 * labeled from the constructor. Callers get the button to attach its action.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import ir.co.quaberex.dastine.R;

public class SuccessDialog extends Dialog {
    TextView title,description;

    private final Button continueButton;

    public SuccessDialog(Context context, String title_text, String description_text, String continoue_text) {
        super(context);
        setContentView(R.layout.fragment_dialog_success);
        // Back presses and outside taps do nothing, so the continue button's listener is the only
        // way out.
        setCancelable(false);
        title= findViewById(R.id.txt_title);
        title.setText(title_text);
        description= findViewById(R.id.txt_description);
        description.setText(description_text);
        continueButton= findViewById(R.id.continoue_btn);
        continueButton.setText(continoue_text);
        // The window is null-checked before applying a light 0.3 dim.
        if (getWindow() != null)
            getWindow().setDimAmount(0.3f);
    }

    public Button getContinueButton() {
        return continueButton;
    }
}
