/*
 * Builds a base screen that shows a title, a message, an icon and two buttons, with the texts and
 * actions supplied by subclasses. onCreate inflates activity_general_message, turns both buttons
 * gray and loads the drawable named "logo". It then fills the texts from getDialogTitle,
 * getDialogMessage, getOkText and getCancelText and routes button taps to onOkAction and
 * onCancelAction. Because these getters run inside this onCreate, a subclass must be able to
 * answer them before any code after its own super.onCreate call runs.
 */
package ir.co.quaberex.dastine;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.io.IOException;

import io.github.inflationx.viewpump.ViewPump;


public abstract class GeneralMessageActivity extends Activity {
    TextView titleText, messageText;
    Button okButton, cancelButton;
    ImageView iconView;

    private void onCancelClick(View view) {
        onCancelAction();
    }

    /**
     * An IOException from onOkAction is printed and told to the user, and the screen stays open.
     */
    private void onOkClick(View view) {
        try {
            onOkAction();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "عملیات با خطا مواجه شد", Toast.LENGTH_SHORT).show();
        }
    }

    abstract void onOkAction() throws IOException;

    abstract void onCancelAction();

    abstract String getDialogTitle();

    abstract String getDialogMessage();

    abstract String getOkText();

    abstract String getCancelText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 31) {


            getWindow().setHideOverlayWindows(true);

        }

        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(
                                new CalligraphyInterceptor(
                                        new CalligraphyConfig.Builder()
                                                .setDefaultFontPath("fonts/desired_font.ttf")
                                                .setFontAttrId(R.attr.fontPath)
                                                .build()))
                        .build());


        setContentView(R.layout.activity_general_message);
        titleText = findViewById(R.id.tv_title);
        messageText = findViewById(R.id.tv_message);
        okButton = findViewById(R.id.btn_ok);
        cancelButton = findViewById(R.id.btn_cancel);
        okButton.setBackgroundColor(getColor(R.color.gray));
        cancelButton.setBackgroundColor(getColor(R.color.gray));

        iconView = findViewById(R.id.icon);
        // The icon is resolved by name at run time, and getIdentifier returns 0 if the package has
        // no drawable called logo.
        final int resourceId = getResources().getIdentifier("logo", "drawable",
                getPackageName());
        iconView.setImageResource(resourceId);


        titleText.setText(getDialogTitle());
        messageText.setText(getDialogMessage());
        okButton.setText(getOkText());
        cancelButton.setText(getCancelText());

        // Taps go through the private handlers, so only the OK path gets the IOException handling;
        // onCancelAction declares no checked exception.
        cancelButton.setOnClickListener(view -> onCancelClick(view));
        okButton.setOnClickListener(view -> onOkClick(view));
    }


}
