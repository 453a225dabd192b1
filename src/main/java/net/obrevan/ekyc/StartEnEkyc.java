/*
 * On each resume, switches the app locale to en_US and starts firstStarterActivity with every
 * extra this screen received, then finishes.
 */
package net.obrevan.ekyc;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ir.co.quaberex.dastine.R;

public class StartEnEkyc extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_en_ekyc);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent mainIntent = new Intent(StartEnEkyc.this, firstStarterActivity.class);
        mainIntent.putExtras(getIntent());
        App.changeLocale(StartEnEkyc.this, "en_US");
        startActivity(mainIntent);
        // Finishing after the launch keeps this hand-off screen out of the back stack.
        finish();
    }
}
