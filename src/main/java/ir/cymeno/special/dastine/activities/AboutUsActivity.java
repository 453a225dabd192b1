/*
 * Shows an about screen with a fixed version string and sends the back button to MKeyoneActivity
 * instead of the previous screen. onCreate sets the layout, registers a process-wide ViewPump font
 * interceptor, then fills in the version text.
 */
package ir.cymeno.special.dastine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.R;
import ir.co.quaberex.dastine.MKeyoneActivity;

import io.github.inflationx.viewpump.ViewPump;

public class AboutUsActivity extends AppCompatActivity{

    private TextView versionText;

    @Override
    public void onBackPressed()
    {
        // finish only marks this activity to close, so startActivity still runs afterwards; the
        // intent is built from the application context.
        Intent i = new Intent(getApplicationContext(), MKeyoneActivity.class);
        finish();
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        // ViewPump.init is global and runs after setContentView, so this layout is already
        // inflated when the interceptor is installed, and each onCreate installs it again.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig
                        .Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(R.attr.fontPath).build()))
                .build());

        versionText = findViewById(R.id.tv_version);

        // Fixed literal, not read from package info, so it has to be updated by hand.
        versionText.setText("3.14.10-**********-207");
    }
}
