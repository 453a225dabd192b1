/*
 * Hosts a signature-drawing view that fills the layout's frame and returns the result to the
 * calling activity. next echoes the incoming extras, adds the drawn bitmap encoded as SCAN_RESULT
 * and finishes with RESULT_OK. cancel echoes the same extras with RESULT_CANCELED.
 */
package net.obrevan.ekyc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import common.ImageEncoder;
import ir.co.quaberex.dastine.R;
import core.SignHelper;

public class LiveNessDoSignActivity extends AppCompatActivity {
  LinearLayout frameLayout;
  CaptureSignatureView signatureView;
  SignHelper signHelper;

  /**
   * The incoming extras are copied back, so the caller gets its own values in either outcome.
   */
  public void cancel(View view) {
    Intent intent = new Intent();
    intent.putExtras(getIntent());
    setResult(RESULT_CANCELED, intent);
    finish();
  }

  public void next(View view) {

    Intent intent = new Intent();
    intent.putExtras(getIntent());
    intent.putExtra("SCAN_RESULT", ImageEncoder.encode(signatureView.getBitmap()));
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_live_ness_do_sign);
    frameLayout = findViewById(R.id.frameForFragment);
    // The view is built in code with no attribute set and stretched to fill the frame in both
    // directions.
    signatureView = new CaptureSignatureView(this, null);
    frameLayout.addView(signatureView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    signHelper = new SignHelper(this);

  }


}
