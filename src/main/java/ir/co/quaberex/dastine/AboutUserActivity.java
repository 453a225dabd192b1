package ir.co.quaberex.dastine;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ir.co.quaberex.dastine.util.AppStorage;

/** The activated user's details from the licence: mobile number, e-mail and licence number. */
public class AboutUserActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // The drawer screen finished when it opened this one, so Back starts the home screen.
        Intent i = new Intent(getApplicationContext(), MKeyoneActivity.class);
        finish();
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_user);
        ((TextView) findViewById(R.id.tv_user_phone)).setText(orDash(AppStorage.getUserPhone(this)));
        ((TextView) findViewById(R.id.tv_user_email)).setText(orDash(AppStorage.getUserEmail(this)));
        ((TextView) findViewById(R.id.tv_user_license)).setText(orDash(AppStorage.getLicense2(this)));
    }

    private static String orDash(String value) {
        return value == null || value.isEmpty() ? "-" : value;
    }
}
