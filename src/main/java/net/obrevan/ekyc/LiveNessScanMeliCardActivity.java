/*
 * Collects the "ro" and "posht" images of a card. Each is taken by starting
 * LiveNessScanImageActivity for a result, with request code 501 or 502. onActivityResult decodes
 * the returned SCAN_RESULT bytes into the matching ImageView and sets that side's loaded flag.
 * next checks those flags and shows a snackbar for the first side still missing.
 */
package net.obrevan.ekyc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import ir.co.quaberex.dastine.R;
import common.ImageLoader;

public class LiveNessScanMeliCardActivity extends AppCompatActivity {
    /**
     * Set only in onActivityResult after a RESULT_OK. They are never reset, so a side stays loaded
     * even if it is scanned again and cancelled.
     */
    boolean roLoaded = false;
    boolean poshtLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        setContentView(R.layout.activity_live_ness_scan_meli_card);
        roView = this.findViewById(R.id.ro);
        poshtView = this.findViewById(R.id.posht);
        imageLoader = new ImageLoader(this);
    }

    ImageView roView, poshtView;
    ImageLoader imageLoader;

    public void cancel(View view) {
        finish();
    }

    /**
     * Checks ro before posht and returns after the first snackbar. With neither side loaded, only
     * the ro message appears.
     */
    public void next(View view) {
        if (!roLoaded) {
            Snackbar.make(LiveNessScanMeliCardActivity.this, view, getResources().getString(R.string.checkRoValidaty), Snackbar.LENGTH_LONG)
                    .setBackgroundTint(Color.DKGRAY)
                    .setTextColor(getResources().getColor(R.color.alert_danger))
                    .show();
            return;
        }
        if (!poshtLoaded) {
            Snackbar.make(LiveNessScanMeliCardActivity.this, view, getResources().getString(R.string.checkPoshtValidaty), Snackbar.LENGTH_LONG)
                    .setBackgroundTint(Color.DKGRAY)
                    .setTextColor(getResources().getColor(R.color.alert_danger))
                    .show();
        }
    }

    public void ro(View view) {
        Intent intent = new Intent(this, LiveNessScanImageActivity.class);
        // Passes this screen's extras on, so the capture screen gets "lenz" if present. "from"
        // tells it which side is being taken.
        intent.putExtras(getIntent());
        intent.putExtra("from", "ro");
        // 501 tells onActivityResult to put the result in roView. posht uses 502.
        startActivityForResult(intent, 501);
    }

    public void posht(View view) {
        Intent intent = new Intent(this, LiveNessScanImageActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("from", "posht");
        startActivityForResult(intent, 502);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The image is taken from the result's SCAN_RESULT. A side counts as loaded only after a RESULT_OK.
        if (resultCode == RESULT_OK) {
            if (requestCode == 501) {
                // A RESULT_OK from LiveNessScanImageActivity always carries SCAN_RESULT, since
                // okey is the only place that sets that result.
                byte[] bytes = data.getByteArrayExtra("SCAN_RESULT");
                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                roView.setImageBitmap(bm);
                roLoaded = true;
            } else if (requestCode == 502) {
                byte[] bytes = data.getByteArrayExtra("SCAN_RESULT");
                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                poshtView.setImageBitmap(bm);
                poshtLoaded = true;
            }
        }
    }
}
