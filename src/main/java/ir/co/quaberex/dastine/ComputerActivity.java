package ir.co.quaberex.dastine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ir.co.quaberex.dastine.util.ViewUtils;

import ui.dialog.StatusBarUtils;

/**
 * Choice of the link to a computer: Wi-Fi (WifiActivity) or USB (UsbActivity). Each link screen
 * comes back here when it ends; back goes home to MKeyoneActivity.
 */
public class ComputerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_computer);
        StatusBarUtils.setLightStatusBar(this, true);
        findViewById(R.id.btnWifi).setOnClickListener(v -> open(v, WifiActivity.class));
        findViewById(R.id.btnUsb).setOnClickListener(v -> open(v, UsbActivity.class));
    }

    private void open(View v, Class<?> link) {
        ViewUtils.preventDoubleClick(v);
        startActivity(new Intent(getApplicationContext(), link));
        // the link screen starts a new ComputerActivity when it ends
        finish();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), MKeyoneActivity.class));
        finish();
    }
}
