package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import ir.co.quaberex.dastine.DialogViewIds;
import ir.co.quaberex.dastine.LayoutIds;

/**
 * Not cancelable, so back and outside taps are ignored. The caller dismisses it through the ok
 * button.
 */
public class SuccessOneButtonDialog extends Dialog {
    private final Button okButton;
    TextView title, description;

    public SuccessOneButtonDialog(Context context, String title_text, String description_text, String ok_text) {
        super(context);
        setContentView(LayoutIds.fragmeent_dialog_success_onebutton);
        setCancelable(false);
        // Each id must be present in the layout, or setText throws on the null view.
        title = findViewById(DialogViewIds.txt_title);
        title.setText(title_text);
        description = findViewById(DialogViewIds.txt_description);
        description.setText(description_text);
        okButton = findViewById(DialogViewIds.btn_ok);
        okButton.setText(ok_text);
        if (getWindow() != null) {
            getWindow().setDimAmount(0.3f);
        }
    }

    public Button getOkButton() {
        return okButton;
    }
}
