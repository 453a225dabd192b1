/*
 * Activity that only inflates the activity_test_retrofit layout and has no behaviour of its own.
 */
package ir.co.quaberex.dastine;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class TestRetrofit extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_test_retrofit);
    }
}
