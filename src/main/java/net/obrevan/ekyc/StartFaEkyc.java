/*
 * On each resume, switches the app locale to "fa" and forwards every received extra, such as
 * MainActivity's tokenValue and serverAddress, to firstStarterActivity, then finishes.
 */
package net.obrevan.ekyc;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ir.co.quaberex.dastine.R;

public class StartFaEkyc extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_fa_ekyc);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent mainIntent = new Intent(StartFaEkyc.this, firstStarterActivity.class);
        mainIntent.putExtras(getIntent());
        App.changeLocale(StartFaEkyc.this, "fa");
        startActivity(mainIntent);
        // Finishing after the launch keeps this hand-off screen out of the back stack.
        finish();
    }
}
