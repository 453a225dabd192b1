/*
 * Records a short video of the user reading a text sent by the server, plays the video back and
 * uploads it as base64 inside a JSON body. onCreate and onResume build the camera preview. Tapping
 * the capture control while its tag is "start" fetches the text, runs a three-second countdown and
 * then records for up to ten seconds into vid.mp4 in the cache directory. stopRecording runs when
 * the take times out, on a second tap, on cancel and on onPause; it releases the recorder and, one
 * second later, plays the file and shows the confirm button, whose handler okey uploads the file
 * with the token and the text. The static isStarted flag, kept by onStart and onStop, decides
 * whether recording may begin and whether the wait dialog is shown.
 */
package net.obrevan.ekyc;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.obrevan.ekyc.ResponseUtils.ResultClass;

import camera.CameraController;
import camera.CameraPreviewBuilder;
import camera.CameraFacing;

import common.ImageEncoder;
import ir.co.quaberex.dastine.R;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Call;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class VideoCaptureActivity extends AppCompatActivity {
  /**
   * Holds the int value of a CameraFacing; changecamera flips it, and startPreview and
   * changecamera turn it back into an enum when they build a recorder.
   */
  int cameraFacing;
  FrameLayout wrapView;
  GLSurfaceView glSurfaceView;
  /**
   * Becomes null after stopRecording, and cap rebuilds the preview when it finds it null.
   */
  CameraController recorder;
  private final int permission_request = 123;

  CountDownTimer countdownTimer;
  CountDownTimer recordTimer;
  TextView counterText;
  TextView sayText;
  TextView timerText;
  ImageView recordingIcon;
  ImageView captureControl;
  ImageView ovalView;
  VideoView videoView;
  MediaController mediaController;
  SharedPreferences preferences;
  Button okeyButton;
  ProgressDialog progressDialog;
  /**
   * Sent as randomText by okey, so an upload made before any successful fetch sends this
   * placeholder.
   */
  String randomText = "...";
  /**
   * Static, so every instance of this activity shares it; it is true only between onStart and
   * onStop.
   */
  static boolean isStarted = false;
  boolean videoReady = false;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
      actionBar.hide();
    setContentView(R.layout.activity_video_capture);
    cameraFacing = CameraFacing.FRONT.getValue();
    // The recorder is built with audio recording on, so the microphone permission is requested
    // here; onCreate does not wait for the answer before building the preview.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requestAudioPermission();
    }

    progressDialog = new ProgressDialog(this);
    counterText = (TextView) findViewById(R.id.counter);
    recordingIcon = (ImageView) findViewById(R.id.recording);
    sayText = (TextView) findViewById(R.id.forSay);
    timerText = (TextView) findViewById(R.id.timer);
    captureControl = (ImageView) findViewById(R.id.captureControl);
    ovalView = (ImageView) findViewById(R.id.oval);
    okeyButton = (Button) findViewById(R.id.okey);
    wrapView = findViewById(R.id.wrap_view);
    videoView = (VideoView) findViewById(R.id.video_view);
    preferences = getSharedPreferences("shared",0);
    mediaController = new MediaController(this);
    // resetUi touches every view found above, so it must run after all the findViewById calls.
    resetUi();
    startPreview();
  }

  private void requestAudioPermission() {
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, permission_request);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case permission_request: {
        // The permission is asked for again while it is denied and the system still shows the
        // dialog (not after "don't ask again"). An empty result array asks nothing.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
          requestAudioPermission();
        }
        break;
      }
    }
  }

  /**
   * This restores the idle state: the start icon, tag "start", the preview visible and playback
   * and the upload button hidden.
   */
  private void resetUi() {
    counterText.setText("");
    recordingIcon.setVisibility(View.INVISIBLE);
    sayText.setText("...");
    timerText.setText("00:00/00:10");
    captureControl.setImageResource(R.drawable.record);
    captureControl.setTag("start");
    wrapView.setVisibility(View.VISIBLE);
    ovalView.setVisibility(View.VISIBLE);
    videoView.setVisibility(View.GONE);
    okeyButton.setVisibility(View.GONE);
  }
  @Override
  protected void onResume() {
    super.onResume();
    // On first launch this is a second build after onCreate's; startPreview releases the earlier
    // recorder before making a new one.
    startPreview();
    resetUi();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // onPause comes before onStop, so isStarted is still true and the wait dialog shows; onStop
    // then cancels the playback timer and the dialog, and onResume later restores the preview.
    stopRecording();
  }

  @Override
  protected void onStart() {
    super.onStart();
    isStarted = true;
  }

  @Override
  protected void onStop() {
    isStarted = false;
    if(recordTimer!=null)
      recordTimer.cancel();
    if(countdownTimer!=null)
      countdownTimer.cancel();
    // The field is nulled here, which is why okey creates a dialog when it finds none.
    if(progressDialog!=null) {
      progressDialog.cancel();
      progressDialog.dismiss();
      progressDialog = null;
    }
    super.onStop();
  }

  private ArrayList randomTexts;
  private void requestRandomText(String authorization){
    // The current time in milliseconds is appended as id, so each request URL differs from the
    // last.
    String baseUrl = EKYC_Application.baseUrl + "/api/media/GetRandomText?type=1&count=1&id=" + (new Date()).getTime();
    App.ApiService apiService = App.getRetrofit().create(App.ApiService.class);
    apiService.getAuthorized(baseUrl, authorization).enqueue(new Callback() {
      @Override
      public void onResponse(Call call, Response response) {
        try {
          // Retrofit gives a null body for a non-success response; the exception this raises
          // reaches the outer catch, which routes to onFailure.
          ResponseBody responseBodyJson = (ResponseBody) response.body();
          String responseString = null;
          responseString = responseBodyJson.string();
          Gson gson = new Gson();
          ResultClass result = (ResultClass)gson.fromJson(responseString, ResultClass.class);
          randomTexts = (ArrayList) result.getResult();
          counterText.setText("");
          recordingIcon.setVisibility(View.VISIBLE);
          // An empty list or a non-string entry is only logged: randomText keeps its earlier value
          // and the countdown still runs.
          try {
            randomText = ((String) randomTexts.get(0)).toString();
            sayText.setText(randomText);
          } catch (Exception e) {
            e.printStackTrace();
          }
          counterText.setVisibility(View.VISIBLE);
          // onTick fires at the start and then about every 990 ms, so the text reads " 3 ", " 2 ",
          // then the fixed label in place of " 1 "; the check also covers " 0 " in case one more
          // tick lands before onFinish.
          countdownTimer = new CountDownTimer(3000, 990) {
            int s = 3;
            @Override
            public void onTick(long millisUntilFinished) {
              String c = " "+String.valueOf(s--)+" ";
              counterText.setText(c);
              if(c.equals(" 1 ")||c.equals(" 0 "))  //now last second
                counterText.setText(" شروع ");
            }

            @Override
            public void onFinish() {
              counterText.setVisibility(View.INVISIBLE);
              captureControl.setImageResource(R.drawable.stop);
              captureControl.setVisibility(View.VISIBLE);
              startRecording();
            }
          }.start();
        } catch (Exception e) {
          e.printStackTrace();
          // Any failure while reading the response goes through onFailure, so the UI is reset and
          // an error dialog is shown.
          onFailure(call, e);
        }
      }
      @Override
      public void onFailure(Call call, Throwable t) {
        // No text to say: the take can be started again.
        resetUi();
        // resetUi leaves the visibility alone, and cap hid the control, so it has to be shown
        // again here.
        captureControl.setVisibility(View.VISIBLE);
        App.showDialogById(R.string.error_in_recive_data, VideoCaptureActivity.this, false);
      }
    });
  }

  public void startPreview() {
    wrapView.setVisibility(View.VISIBLE);
    videoView.setVisibility(View.GONE);
    ovalView.setVisibility(View.VISIBLE);
    glSurfaceView = null;
    glSurfaceView = new GLSurfaceView(getApplicationContext());
    // Removing every child keeps exactly one surface in the wrapper, however many times this runs.
    wrapView.removeAllViews();
    ((FrameLayout) findViewById(R.id.wrap_view)).addView(glSurfaceView);
    try {
      // On the first call recorder is null and the exception is swallowed; otherwise the old
      // recorder is released before a new one is bound to the new surface.
      recorder.release();
      recorder = null;
    } catch (Exception e) {
    }
    // Any value other than BACK's maps to FRONT; the preview size and the video size are both 600
    // by 800.
    recorder = new CameraPreviewBuilder(this, glSurfaceView)
            .facing(cameraFacing == CameraFacing.BACK.getValue() ? CameraFacing.BACK : CameraFacing.FRONT)
            .setPreviewSize(600, 800)
            .setRecordAudio(true)
            .setVideoSize(600, 800)
            .build();
  }

  public void startRecording() {
    // Blocks a countdown that finishes after onStop from opening the camera.
    if(!isStarted)
      return;
    // A fixed path, so each take overwrites the last; playback in stopRecording and the upload in
    // okey read this same file.
    recorder.startRecording(getCacheDir()+"/vid.mp4");
    recordTimer = new CountDownTimer(10000,1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        // Integer division gives whole seconds: with 6400 ms left, 10 - 6 = 4 and the text is
        // "00:4/00:10", without zero padding.
        timerText.setText("00:"+String.valueOf((10 - millisUntilFinished / 1000))+"/00:10");
      }
      @Override
      public void onFinish() {
        // After ten seconds the take ends on its own, without a second tap.
        try {
          resetUi();
          stopRecording();
        }
        catch (Exception ex){
        }
      }
    }.start();
  }

  public void stopRecording() {
    try {
      resetUi();
      // A new dialog is made on each call and replaces the reference held in the field.
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
      progressDialog.setCancelable(false);
      if(isStarted)
        progressDialog.show();
      // When recorder is null the exception skips every later step, including the playback timer.
      recorder.stopRecording();
      recorder.release();
      recorder = null;
      ((FrameLayout) findViewById(R.id.wrap_view)).removeView(glSurfaceView);
      glSurfaceView = null;
      ovalView.setVisibility(View.GONE);
      wrapView.setVisibility(View.GONE);
      // Stops the ten-second timer so a take ended by a tap is not stopped a second time when the
      // timer runs out.
      if(recordTimer != null)
        recordTimer.cancel();
      // Playback starts after a one-second delay; keeping the timer in countdownTimer lets onStop
      // cancel it.
      countdownTimer = new CountDownTimer(1000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }
        @Override
        public void onFinish() {
          try {
            videoView = (VideoView) findViewById(R.id.video_view);
            videoView.setVisibility(View.VISIBLE);
            mediaController.setAnchorView(videoView);
            videoView.setVideoPath(getCacheDir()+"/vid.mp4");
            videoView.setMediaController(mediaController);
            videoView.bringToFront();
            videoView.start();
            videoReady = true;
            okeyButton.setVisibility(View.VISIBLE);
            // The tag was already put back to "start" by resetUi, so with the icon changed back
            // the next tap starts a new take.
            captureControl.setImageResource(R.drawable.record);
            if(progressDialog!=null && progressDialog.isShowing())
              progressDialog.dismiss();
          } catch (Exception e) {
            e.getMessage();
            if(progressDialog!=null && progressDialog.isShowing())
              progressDialog.dismiss();
          }
        }
      }.start();
    }
    catch (Exception ex){
    }
  }

  public void cancel(View view){
    stopRecording();
    // The recording is stopped before the token is aborted for this activity.
    App.abortToken(EKYC_Application.token, this);
  }

  public void cap(View v) {
    // Only "start" begins a take; any other tag, such as "stop" set below, ends it.
    if (v.getTag().equals("start")) {
      resetUi();
      // stopRecording leaves recorder null, so a take that follows an earlier one needs a new
      // preview.
      if (recorder == null)
        startPreview();
      // Stays hidden until the countdown ends or the text request fails.
      captureControl.setVisibility(View.INVISIBLE);
      okeyButton.setVisibility(View.GONE);
      v.setTag("stop");
      // The token is handed to ImageEncoder before the text is requested.
      ImageEncoder.setToken(EKYC_Application.token);
      try {
        requestRandomText(EKYC_Application.authorization);
      } catch (Exception ex){
      }
    } else
      stopRecording();
  }

  /**
   * This releases the recorder, switches between BACK and FRONT and builds a new surface and
   * recorder.
   */
  public void changecamera(View view) {
    if (recorder != null)
      recorder.release();
    ((FrameLayout) findViewById(R.id.wrap_view)).removeView(glSurfaceView);
    glSurfaceView = null;
    // BACK becomes FRONT and any other value becomes BACK.
    if (cameraFacing == CameraFacing.BACK.getValue()) {
      cameraFacing = CameraFacing.FRONT.getValue();
    } else {
      cameraFacing = CameraFacing.BACK.getValue();
    }

    glSurfaceView = new GLSurfaceView(getApplicationContext());
    // No removeAllViews here; only the old surface was removed above.
    wrapView.addView(glSurfaceView);
    recorder = new CameraPreviewBuilder(this, glSurfaceView)
            .facing(cameraFacing == CameraFacing.BACK.getValue() ? CameraFacing.BACK : CameraFacing.FRONT)
            .setPreviewSize(600, 800)
            .setRecordAudio(true)
            .setVideoSize(600, 800)
            .build();
  }

  public void okey(View v){
    // onStop nulls the dialog, so it is recreated when needed.
    if(progressDialog==null)
      progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
    progressDialog.setCancelable(false);
    progressDialog.show();
    // Reads the file written by startRecording in the cache directory.
    File file = new File(getCacheDir(), "vid.mp4");
    final String baseUrl = EKYC_Application.baseUrl + "/api/Inquiry/SendProbVideoByToken";
    App.ApiService apiService = App.getRetrofit().create(App.ApiService.class);
    JSONObject object = new JSONObject();
    try {
      JSONObject fileData = new JSONObject();
      fileData.put("name", "FileData").put("fileName", "ProbVideo.webm");
      // Both branches use the NO_WRAP flag, so the base64 content holds no line breaks.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        fileData.put("content", Base64.encodeToString(ImageEncoder.readBytes(file), Base64.NO_WRAP));
      } else
        // older platforms encode through the app's own codec
        fileData.put("content",new String(Base64.encode(ImageEncoder.readBytes(file), Base64.NO_WRAP)));
      object.put("tokenValue", EKYC_Application.token);
      object.put("randomText", randomText);
      object.put("faceThreshold", -1);
      object.put("voiceThreshold", -1);
      object.put("fileData", fileData);
    } catch (Exception e) {
    }
    okhttp3.RequestBody body = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), object.toString());
    apiService.sendProbVideoByToken(baseUrl, "todobearerToken", body).enqueue(new Callback() {
      @Override
      public void onResponse(Call call, Response response) {
        try {
          ResponseBody responseBody;
          responseBody = (ResponseBody) response.body();
          String responseString = null;
          responseString = responseBody.string();
          Gson gson = new Gson();
          ResultClass result = gson.fromJson(responseString, ResultClass.class);
          // A response code of 0 hands over to verifyToken with the wait dialog still showing; any
          // other code closes it and shows the server's message.
          if(result.getRespnseCode() == 0) {
            try {
                App.verifyToken(VideoCaptureActivity.this);
            } catch (Exception e) {
              if(progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss();
              App.showDialog(e.getMessage(), VideoCaptureActivity.this, false);
            }
          }else {
            if(progressDialog!=null && progressDialog.isShowing())
              progressDialog.dismiss();
            App.showDialog(result.getRespnseMessage(), VideoCaptureActivity.this, false);
          }
        }catch (Exception ex){
          ex.printStackTrace();
          if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.dismiss();
          String message = "";
          message += "video/okey/call.toString = " + call.toString() + "\n\n";
          message += "Throwable = " + ex.getMessage() + "\n\n";
          message += "Throwable.getStackTrace = " + ex.getStackTrace().toString() + "\n\n";
          message += "Throwable.getLocalizedMessage = " + ex.getLocalizedMessage() + "\n\n";
          App.showDialogById(R.string.error_in_recive_data, VideoCaptureActivity.this, false);
        }
      }
      @Override
      public void onFailure(Call call, Throwable t) {
        if(progressDialog!=null && progressDialog.isShowing())
          progressDialog.dismiss();
        String message = "";
        message += "video/okey//call.toString = " + call.toString() + "\n\n";
        message += "Throwable = " + t.getMessage() + "\n\n";
        message += "Throwable.getStackTrace = " + t.getStackTrace().toString() + "\n\n";
        message += "Throwable.getLocalizedMessage = " + t.getLocalizedMessage() + "\n\n";
        // A transport failure shows the video-not-valid message rather than the receive error used
        // above.
        App.showDialogById(R.string.videoIsNotValid, VideoCaptureActivity.this, false);
      }
    });
  }
}
