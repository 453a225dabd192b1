package ir.co.quaberex.dastine;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A password or PIN task opened from PassManagementActivity: it shows the task's dialog (the one
 * the drawer shows) and goes back to MKeyoneActivity when the dialog closes or on back.
 */
abstract class PassDialogActivity extends AppCompatActivity {

    protected abstract DialogFragment newDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                // a dismissed dialog, not one torn down with this screen
                if (!isFinishing() && !isChangingConfigurations()) {
                    onBackPressed();
                }
            }
        }, false);
        if (savedInstanceState == null) {
            newDialog().show(getSupportFragmentManager(), "");
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), MKeyoneActivity.class);
        finish();
        startActivity(intent);
    }
}
