/*
 * Sets up a PIN entry screen: it inflates the layout, installs the Calligraphy font interceptor,
 * makes the keyboard's Done action press the OK button and loads the logo image by resource name.
 */
package ir.co.quaberex.dastine;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import io.github.inflationx.viewpump.ViewPump;

public class VerifyPinActivity extends AppCompatActivity {

    EditText pinInput;
    Button okButton;
    ImageView logoImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_pin);

        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build())).build());

        pinInput = findViewById(R.id.et_pinToVerify);

        // The listener reads okButton only when Done is pressed, after onCreate has returned, so
        // assigning okButton further down is in time. Returning true marks the action as handled.
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    okButton.performClick();
                    return true;
                }
                return false;
            }
        });

        okButton = findViewById(R.id.btn_ok);
        logoImage = findViewById(R.id.icon);

        String mDrawableName = "logo";
        // getIdentifier looks the drawable up by name at run time and returns 0 when no drawable
        // called "logo" exists.
        int resID = this.getResources().getIdentifier(mDrawableName, "drawable", this.getPackageName());
        logoImage.setImageResource(resID);
    }
}
