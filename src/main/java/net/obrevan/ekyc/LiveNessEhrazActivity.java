/*
 * Takes a face image for a liveness check and posts it to the server as a base64 PNG inside JSON.
 * On models whose name contains "i9100/W" it uses the legacy Camera API on a TextureView, and the
 * capture button takes a still picture. On other models a CameraController draws a GL preview;
 * capture records a one-second clip to the cache file pic.mp4, and stopCamera pulls the middle
 * frame out of it. The server's reply code picks the next step: code 0 moves on to
 * VideoCaptureActivity or token verification, while codes 1 and 2, failures and exceptions show a
 * dialog and restart the GL preview through startCamera. capturedBitmap, cameraFacing and
 * progressDialog are shared between the capture paths, the upload callbacks and okey.
 */
package net.obrevan.ekyc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;

import net.obrevan.ekyc.ResponseUtils.ResultClass;

import camera.CameraController;
import camera.CameraPreviewBuilder;
import camera.CameraFacing;

import ir.co.quaberex.dastine.R;
import common.ImageEncoder;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Call;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class LiveNessEhrazActivity extends AppCompatActivity {
    /**
     * Holds the GL preview in video mode; initCameraPreview hides it, and startCamera makes it
     * visible again.
     */
    FrameLayout wrapView;
    public SharedPreferences prefs;
    GLSurfaceView glSurfaceView;
    CameraController cameraController;
    /**
     * Frame-polling timer made by stopCamera and cancelled by stopAndFinish; the one-second timer
     * in startCapturing is a separate local.
     */
    CountDownTimer countDownTimer;
    ImageView captureButton;
    ProgressDialog progressDialog;

    ImageView changeCameraButton;
    private Camera camera;
    private SurfaceTexture surfaceTexture;
    private TextureView textureView;
    /**
     * The last image passed to uploadImage, either the rotated still or the middle video frame;
     * okey encodes it into the result.
     */
    Bitmap capturedBitmap;
    private Camera.Parameters cameraParameters;

    /**
     * Legacy camera id last chosen by openCamera; getCameraOrientation reads it to choose the
     * rotation.
     */
    int cameraId;
    /**
     * Loaded in onCreate from the "trylimit" preference, defaulting to 5.
     */
    int tryLimit = 5;
    boolean captureEnabled = false;
    /**
     * Starts as front, can be replaced by the "lenz" intent extra, is flipped by changecamera and
     * is read by startCamera.
     */
    int cameraFacing = CameraFacing.FRONT.getValue();
    private final int requestCode = 123;
    private boolean cameraStarted = false;
    Intent intent = null;
    /**
     * Counts consecutive failed startCapturing calls; it is reset to 0 on success, and retries
     * stop once it reaches 10.
     */
    int startCapturingAttempts = 0;
    int changeCameraAttempts = 0;
    /**
     * State for toggleCameraId; starting at 0 means the first openCamera opens camera id 1.
     */
    int cameraToggle = 0;
    int startCameraAttempts = 0;


    /**
     * Does nothing when no legacy camera is open. The callback receives the JPEG bytes, decodes
     * and rotates them by getCameraOrientation, stores the result and uploads it. The finally
     * block releases the camera even when decoding throws, so later taps do nothing until the
     * camera is reopened.
     */
    private void capturePhoto() {
        if (camera != null) {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    try {
                        // Convert the captured image data to a Bitmap
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        Bitmap rotatedBitmap = rotateBitmap(bitmap, getCameraOrientation());
                        capturedBitmap = rotatedBitmap;
                        uploadImage(rotatedBitmap);

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        releaseCamera();
                    }
                }
            });
        }
    }


    /**
     * Cancels the polling timer first so a pending tick cannot upload after the activity is
     * finishing; any error from cancel is ignored.
     */
    private void stopAndFinish() {
        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        } catch (Exception e) {

        }
        finish();
    }

    /**
     * Legacy mode: the GL view is hidden and the buttons are wired to the still-picture path. The
     * camera is opened only when the TextureView reports its surface available, and it is released
     * when that surface is destroyed.
     */
    private void initCameraPreview() {
        wrapView = findViewById(R.id.wrap_view);
        wrapView.setVisibility(View.GONE);
        textureView = findViewById(R.id.wrap_view2);
        textureView.setVisibility(View.VISIBLE);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            capturePhoto();
            }
        });
        changeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeCameraForI9100(null);
            }
        });

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                surfaceTexture = surface;
                openCamera(surfaceTexture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Release resources when the surface is destroyed
                releaseCamera();
                // Returning true lets the TextureView release the SurfaceTexture itself once the
                // camera has let go of it.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    /**
     * Video mode: the TextureView is hidden, capture records a clip, and the switch button
     * rebuilds the GL controller with the other facing.
     */
    private void initVideoMode() {
        wrapView = findViewById(R.id.wrap_view);
        wrapView.setVisibility(View.VISIBLE);
        textureView = findViewById(R.id.wrap_view2);
        textureView.setVisibility(View.GONE);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCapturing(null);
            }
        });
        changeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changecamera(null);
            }
        });
    }

    /**
     * Each call toggles the id before opening, so successive calls alternate between ids 1 and 0.
     * The 640x480 picture size is set before the preview starts. Any exception is only printed; if
     * Camera.open itself fails, camera stays null and capturePhoto then does nothing.
     */
    private void openCamera(SurfaceTexture surfaceTexture) {
        try {
            cameraId = toggleCameraId(); // Choose the appropriate camera
            camera = Camera.open(cameraId);
            cameraParameters = camera.getParameters();
            // Set picture size
            cameraParameters.setPictureSize(640, 480);

            camera.setParameters(cameraParameters);
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();

            camera.setDisplayOrientation(getCameraOrientation());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void resetState() {
    }

    /**
     * Setting the field to null makes later calls harmless, since capturePhoto,
     * onSurfaceTextureDestroyed and changeCameraForI9100 can each reach here.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns a new bitmap; for example, a 640x480 picture rotated by 90 becomes 480x640, and the
     * final true asks for filtered sampling.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Builds the body {tokenValue, faceThreshold: -1, fileData: {name, fileName, content}}, where
     * content is the base64 image. Errors while filling the JSON are swallowed and the request is
     * still sent. The call is enqueued, so the result arrives later in one of the two callbacks
     * below.
     */
    private void uploadImage(Bitmap bitmap) {

        // Create the API service
        App.ApiService apiService = ((App.ApiService) App.getRetrofit().create(App.ApiService.class));

        // Prepare your JSON data
        JSONObject jsonObject = new JSONObject();
        try {

            // Create the "tokenValue" string
            jsonObject.put("tokenValue", EKYC_Application.token);

            // Create the inner "fileData" object
            JSONObject fileDataObject = new JSONObject();
            fileDataObject.put("name", "FileData");
            fileDataObject.put("fileName", "ProbImage.png");
            fileDataObject.put("content", ImageEncoder.encodeToBase64(bitmap));


            // Add the "fileData" object to the main JSON object
            jsonObject.put("faceThreshold", -1);
            jsonObject.put("fileData", fileDataObject);
        } catch (Exception e) {

        }
        // Convert JSON object to RequestBody
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());

        // Make API call
        Call call = apiService.sendProbImageByToken(EKYC_Application.baseUrl + "/api/Inquiry/SendProbImageByToken", "todobearerToken", requestBody);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call apiCall, Response response) {

                try {
                    // A missing body throws here, and the outer catch then shows the receive-error
                    // dialog and restarts the preview.
                    String stringResponse = ((ResponseBody) response.body()).string();
                    ResultClass responseObject = new Gson().fromJson(stringResponse, ResultClass.class);
                    // Code 0 means the image was accepted; codes 1 and 2 show the server's message
                    // and restart the preview; any other code leaves the screen as it is.
                    if (responseObject.getRespnseCode() == 0) {
                        try {
                            // With the "VideoPermission" extra set, every extra of the launching
                            // intent is forwarded to VideoCaptureActivity and this screen
                            // finishes; otherwise the token is verified through App.
                            if (intent.getBooleanExtra("VideoPermission", false)) {
                                Intent videoIntent = new Intent(LiveNessEhrazActivity.this, VideoCaptureActivity.class);
                                videoIntent.putExtras(getIntent());
                                stopAndFinish();
                                startActivity(videoIntent);
                            } else {
                                App.verifyToken(LiveNessEhrazActivity.this);
                            }
                        } catch (Exception e) {
                            // Reached when the success branch itself throws: the message of that
                            // exception is shown and the preview is restarted.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            App.showDialog(e.getMessage(), LiveNessEhrazActivity.this, false);
                            startCamera();
                        }


                    } else if (responseObject.getRespnseCode() == 1) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        App.showDialog(responseObject.getRespnseMessage(), LiveNessEhrazActivity.this, false);

                        startCamera();
                    } else if (responseObject.getRespnseCode() == 2) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        App.showDialog(responseObject.getRespnseMessage(), LiveNessEhrazActivity.this, false);
                        startCamera();
                    }


                } catch (Exception e) {


                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                    String text = "ehraz/sendToServer/" + "call.toString = " + apiCall.toString() + "\n\n";
                    text = text + "Throwable = " + e.getMessage() + "\n\n";
                    text = text + "Throwable.getStackTrace = " + e.getStackTrace().toString() + "\n\n";
                    text = text + "Throwable.getLocalizedMessage = " + e.getLocalizedMessage() + "\n\n";
                    App.showDialogById(R.string.error_in_recive_data, LiveNessEhrazActivity.this, false);
                    startCamera();

                }

            }

            @Override
            public void onFailure(Call apiCall, Throwable throwable) {
                // Transport failure with no response: the wait dialog is closed, a network error
                // is shown and the preview is restarted for another try.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                String text = "ehraz/sendToServer//" + "call.toString = " + apiCall.toString() + "\n\n";
                text = text + "Throwable = " + throwable.getMessage() + "\n\n";
                text = text + "Throwable.getStackTrace = " + throwable.getStackTrace().toString() + "\n\n";
                text = text + "Throwable.getLocalizedMessage = " + throwable.getLocalizedMessage() + "\n\n";
                App.showDialogById(R.string.networkError, LiveNessEhrazActivity.this, false);
                startCamera();
            }
        });

    }

    // Alternates between camera ids 1 and 0 on each call
    private int toggleCameraId() {
        if (cameraToggle == 0) {
            cameraToggle = 1;
        } else {
            cameraToggle = 0;
        }

        return cameraToggle;
    }


    /**
     * Only model names containing "i9100", including the "i9100/W" models, depend on the id: 0
     * gives 90 and any other id gives 270. Every other model gives 90. The value is used for both
     * the legacy preview orientation and the rotation of the captured still.
     */
    public int getCameraOrientation() {

        if (Build.MODEL.contains("i9100")) {
            if (cameraId == 0)
                return 90;
            else
                return 270;

        } else
            return 90;
    }

    /**
     * Each call creates a new GLSurfaceView and adds it to wrap_view. The controller records at
     * 720x1280, mirrored and flipped, and is drawn at half scale. The counter rises on every call
     * and is reset only on success, so consecutive failures stop after 10 calls in total.
     */
    public void startCamera() {
        startCameraAttempts++;
        try {
            changeCameraButton.setVisibility(View.VISIBLE);
            glSurfaceView = new GLSurfaceView(getApplicationContext());
            wrapView = findViewById(R.id.wrap_view);
            wrapView.setVisibility(View.VISIBLE);
            wrapView.addView(glSurfaceView);
            cameraController = new CameraPreviewBuilder(this, glSurfaceView).setFacing(cameraFacing == CameraFacing.BACK.getValue() ? CameraFacing.BACK : CameraFacing.FRONT).setCameraSize(720, 1280).setMirrored(true).setFlipped(true).setVideoSize(720, 1280).build();
            cameraController.setScale(0.5f);
            cameraStarted = true;
            startCameraAttempts = 0;
        } catch (Exception e) {
            e.printStackTrace();
            String text = "exception in startCamera: " + e.getMessage();
            // Retry a limited number of times
            if (startCameraAttempts < 10)
                startCamera();

        }
    }


    /**
     * Stops recording, tears down the controller and its view, then polls the recorded file. The
     * file may not be readable at once, so a timer retries once per second for up to 12 seconds.
     */
    public void stopCamera() {

        try {
            cameraController.stopRecording();
            cameraController.release();
            cameraController = null;
            ((FrameLayout) findViewById(R.id.wrap_view)).removeView(glSurfaceView);
            glSurfaceView = null;
            wrapView.setVisibility(View.GONE);
            cameraStarted = false;
            final Bitmap[] frame = new Bitmap[1];
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            final boolean[] found = {false};
            // Poll the recorded video until a middle frame can be extracted
            countDownTimer = new CountDownTimer(12000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (!found[0]) {
                        try {
                            mediaMetadataRetriever.setDataSource(getCacheDir() + "/pic.mp4");
                            long duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            // Duration is in milliseconds and getFrameAtTime takes microseconds;
                            // for a 1000 ms clip this requests the frame at 500000 µs, the
                            // midpoint.
                            frame[0] = mediaMetadataRetriever.getFrameAtTime(duration * 1000 / 2);

                            if (frame[0] != null) {
                                found[0] = true;
                                capturedBitmap = frame[0];
                                mediaMetadataRetriever.release();
                                if (progressDialog != null && progressDialog.isShowing() && !found[0]) {
                                    progressDialog.dismiss();
                                }

                                // The frame is uploaded once, and cancelling the timer stops
                                // further ticks and onFinish.
                                uploadImage(frame[0]);
                                countDownTimer.cancel();

                            }
                        } catch (Exception e) {

                        }
                    }

                }

                @Override
                public void onFinish() {
                    try {
                        mediaMetadataRetriever.release();
                    } catch (Exception e) {
                    }
                    // No frame was found within 12 seconds: the wait dialog is closed and the
                    // preview is restarted for another capture.
                    if (progressDialog != null && progressDialog.isShowing() && !found[0]) {
                        progressDialog.dismiss();
                        startCamera();
                    }

                }
            }.start();

        } catch (Exception e) {
            // An exception during teardown, for example when cameraController is null, restarts
            // the preview only if the wait dialog is still showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                startCamera();

            }
            String text = "stop/" + "Throwable = " + e.getMessage() + "\n\n";
            text = text + "Throwable.getStackTrace = " + e.getStackTrace().toString() + "\n\n";
            text = text + "Throwable.getLocalizedMessage = " + e.getLocalizedMessage() + "\n\n";
        }
    }


    /**
     * Stops the camera, which still starts frame polling, and asks App to abort the current token.
     */
    public void cancel(View view) {
        stopCamera();
        App.abortToken(EKYC_Application.token, this);
    }

    public void changeCameraForI9100(View view) {
        // openCamera toggles the camera id, so this reopens the other camera on the same
        // SurfaceTexture. A camera already released after a capture is not released again.
        releaseCamera();
        openCamera(surfaceTexture);
    }


    /**
     * Flips cameraFacing and rebuilds the controller with the same sizes and mirroring as
     * startCamera but without setScale. Failures call this method again, up to 10 consecutive
     * attempts in total, and each retry flips the facing again.
     */
    public void changecamera(View view) {
        changeCameraAttempts++;

        try {
            // Releases the old camera and clears its preview view before adding a new one, so
            // only one GLSurfaceView is ever in wrapView.
            if (cameraController != null) {
                cameraController.release();
            }
            wrapView.removeAllViews();
            glSurfaceView = null;
            if (cameraFacing == CameraFacing.BACK.getValue())
                cameraFacing = CameraFacing.FRONT.getValue();
            else
                cameraFacing = CameraFacing.BACK.getValue();

            glSurfaceView = new GLSurfaceView(getApplicationContext());
            wrapView.addView(glSurfaceView);
            cameraController = new CameraPreviewBuilder(this, glSurfaceView).setFacing(cameraFacing == CameraFacing.BACK.getValue() ? CameraFacing.BACK : CameraFacing.FRONT).setCameraSize(720, 1280).setMirrored(true).setFlipped(true).setVideoSize(720, 1280).build();
            changeCameraAttempts = 0;

        } catch (Exception e) {
            if (changeCameraAttempts < 10)
                changecamera(null);
        }

    }

    /**
     * Returns RESULT_OK with all extras of the launching intent plus "SCAN_RESULT", which holds
     * capturedBitmap encoded by ImageEncoder.
     */
    public void okey(View view) {
        // Return the captured image to the caller
        Intent data = new Intent();
        data.putExtras(getIntent());
        data.putExtra("SCAN_RESULT", ImageEncoder.encode(capturedBitmap));
        setResult(RESULT_OK, data);
        stopAndFinish();
    }

    /**
     * Goes full screen and hides the action bar. It reads the initial facing from "lenz" and the
     * retry limit from preferences, then chooses the capture mode by model name. Both buttons must
     * be looked up before either init method, since those methods attach listeners to them.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
        setContentView(R.layout.activity_live_ness_ehraz);
        progressDialog = new ProgressDialog(this);
        intent = this.getIntent();
        cameraFacing = intent.getIntExtra("lenz", cameraFacing);
        prefs = getSharedPreferences("shared", MODE_PRIVATE);
        tryLimit = prefs.getInt("trylimit", 5);
        changeCameraButton = findViewById(R.id.change_camera);
        captureButton = findViewById(R.id.capture);
        // "i9100/W" models use the legacy Camera API with a TextureView preview
        if (Build.MODEL.contains("i9100/W")) {
            initCameraPreview();
        } else {
            initVideoMode();
        }
    }


    @Override
    protected void onPause() {
        // Releases the camera and removes the GL view, so that startCamera in onResume opens it
        // again with a fresh view instead of stacking a second one.
        if (cameraController != null) {
            cameraController.release();
        }
        cameraController = null;
        ((FrameLayout) findViewById(R.id.wrap_view)).removeView(glSurfaceView);
        glSurfaceView = null;
        super.onPause();

    }

    @Override
    protected void onResume() {
        // resetState has an empty body, so the only real work here is startCamera building a fresh
        // GL preview, which matches the teardown in onPause.
        resetState();
        startCamera();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Clearing the field keeps the upload callbacks and the timers from touching a closed
        // dialog, since each of them checks for null first.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }


    /**
     * Shows a non-cancelable wait dialog and makes sure the GL camera is running. It then records
     * to cache pic.mp4, the same path stopCamera reads back. A one-second timer ends the clip by
     * calling stopCamera. Failures retry up to 10 consecutive attempts, and each retry shows a new
     * dialog.
     */
    public void startCapturing(View view) {
        startCapturingAttempts++;
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
            if (!cameraStarted) {
                startCamera();
            }
            cameraController.startRecording(getCacheDir() + "/pic.mp4");
            // Stop recording after one second
            CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    stopCamera();
                }
            };
            countDownTimer.start();
            startCapturingAttempts = 0;
        } catch (Exception e) {
            e.printStackTrace();
            String text = "exception in startCapturing: " + e.getMessage();
            // Retry a limited number of times
            if (startCapturingAttempts < 10)
                startCapturing(null);
        }
    }

}
