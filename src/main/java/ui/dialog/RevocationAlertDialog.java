/*
 * Builds a non-cancelable confirmation dialog whose continue button stays disabled and gray until
 * the user ticks a confirm checkbox. The checkbox listener keeps the button's enabled state and
 * background in step. Ticking turns the button red and clickable, and unticking reverts both.
 * Callers read the two buttons through the getters to attach actions.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import ir.co.quaberex.dastine.R;

import androidx.core.content.res.ResourcesCompat;

public class RevocationAlertDialog extends Dialog {
    CheckBox confirmCheckBox;
    TextView title,description;
    private final Button continueButton;
    private final  Button cancelButton;
    public RevocationAlertDialog(Context context, String title_text, String description_text, String confirm_text, String cancel_text, String continue_text) {
        super(context);
        setContentView(R.layout.dialog_revocation_alert);
        setCancelable(false);
        confirmCheckBox = findViewById(R.id.chkConfirm);
        confirmCheckBox.setText(confirm_text);
        title= findViewById(R.id.txt_title);
        title.setText(title_text);
        description= findViewById(R.id.txt_description);
        description.setText(description_text);
        cancelButton= findViewById(R.id.cancel_btn);
        cancelButton.setText(cancel_text);
        continueButton= findViewById(R.id.continoue_btn);
        // The button starts unclickable because the checkbox starts unticked, and the listener
        // below only reacts to changes.
        continueButton.setEnabled(false);
        continueButton.setText(continue_text);
        // This gray background matches the disabled start state, and the unchecked branch below
        // sets the same drawable again.
        continueButton.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.button_gray_green_ripple, null));
        // The listener captures context and continueButton, which is final, so the button can be
        // updated from inside the anonymous class.
        confirmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Reads the box directly, which equals isChecked. The background and enabled state are
                // always switched together so the look matches clickability.
                if (confirmCheckBox.isChecked()) {
                    // The red background marks continue as enabled only after confirmation.
                    continueButton.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.button_red_ripple, null));
                    continueButton.setEnabled(true);

                } else {
                    continueButton.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.button_gray_green_ripple, null));
                    continueButton.setEnabled(false);

                }

            }
        });
        // The dim is set after the views are wired, and only when a window exists.
        if (getWindow() != null)
            getWindow().setDimAmount(0.3f);

    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getContinueButton() {
        return continueButton;
    }
}
