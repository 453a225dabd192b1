/*
 * Records a short camera clip and turns one frame of it into the image this screen returns.
 * onResume calls startCamera, which puts a GLSurfaceView in wrap_view and builds a
 * CameraController for it. startCapturing records to vid.mp4 in the cache directory, and 800 ms
 * later stopCapturing tears the camera down. It then polls the file until a frame can be read,
 * shows that frame in the oval and calls okey. okey sends the frame back as SCAN_RESULT along with
 * the caller's extras. The facing comes from the "lenz" extra, and changecamera switches it.
 */
package net.obrevan.ekyc;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import camera.CameraController;
import camera.CameraPreviewBuilder;
import camera.CameraFacing;

import ir.co.quaberex.dastine.R;
import common.ImageEncoder;

public class LiveNessScanImageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        setContentView(R.layout.activity_live_ness_scan_image);
        // Defaults to BACK's value. The builder calls below map any value other than BACK's value
        // to the front camera.
        cameraFacing = getIntent().getIntExtra("lenz", CameraFacing.BACK.getValue());

        // The request only runs when the permission is missing. onResume still starts the camera
        // whether or not it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestAudioPermission();
        }
        captureControl = this.findViewById(R.id.captureControl);
        ovalView = this.findViewById(R.id.oval);
        wrapView = this.findViewById(R.id.wrap_view);
        okeyButton = this.findViewById(R.id.okey);
        videoView = this.findViewById(R.id.video_view);
        changeCameraButton = this.findViewById(R.id.changeCameraButton);
    }

    /**
     * onRequestPermissionsResult uses this code to recognise the answer to requestAudioPermission.
     */
    private final int permissionRequestCode = 123;

    private void requestAudioPermission() {
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as after a cancelled dialog, is ignored. A denial asks again while
        // the system still shows the dialog, that is until the user chose not to be asked again.
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    requestAudioPermission();
                }
            }
        }
    }

    CameraController videoRecorder;
    GLSurfaceView cameraView;
    int cameraFacing = CameraFacing.BACK.getValue();
    /**
     * startCamera sets this and stopCapturing clears it. startCapturing reads it to rebuild the
     * preview if a capture has already torn it down.
     */
    private boolean cameraStarted = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. startCamera releases the preview of an earlier resume and adds a
        // fresh GLSurfaceView to wrap_view.
        startCamera();
    }

    ImageView captureControl, changeCameraButton;
    ImageView ovalView;
    FrameLayout wrapView;
    Button okeyButton;
    VideoView videoView;

    public void startCamera() {
        // Releases the recorder and removes the view left by an earlier call, so repeated resumes
        // do not stack previews in wrap_view.
        if (videoRecorder != null) {
            videoRecorder.release();
            ((FrameLayout) this.findViewById(R.id.wrap_view)).removeView(cameraView);
        }
        cameraView = new GLSurfaceView(getApplicationContext());
        wrapView = this.findViewById(R.id.wrap_view);
        wrapView.addView(cameraView);
        // Preview and output are both 600x800 and mirrored. changecamera repeats these same
        // settings when it rebuilds the recorder.
        videoRecorder = new CameraPreviewBuilder(this, cameraView)
                .setFacing(cameraFacing == CameraFacing.BACK.getValue() ? CameraFacing.BACK : CameraFacing.FRONT)
                .setPreviewSize(600, 800)
                .setAutoFocus(true)
                .setMirror(true)
                .setOutputSize(600, 800)
                .build();
        cameraStarted = true;
    }

    /**
     * Steps run in order: stop recording, release, drop the recorder and its view, then read the
     * file. The outer catch swallows any exception. So a call after videoRecorder has been set to
     * null, as from cancel after a capture, ends at stopRecording and does nothing more.
     */
    public void stopCapturing() {
        try {
            videoRecorder.stopRecording();
            videoRecorder.release();
            videoRecorder = null;
            ((FrameLayout) this.findViewById(R.id.wrap_view)).removeView(cameraView);
            cameraView = null;
            wrapView.setVisibility(View.GONE);
            cameraStarted = false;
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            // A one-element array lets the anonymous timer change a flag that the enclosing method
            // declared.
            final boolean[] finished = {false};
            // Polls the recorded file until a frame can be taken from it
            new CountDownTimer(6000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // With 6000 ms at 500 ms steps there are about a dozen ticks. Once a frame is
                    // found, the later ticks do nothing.
                    if (!finished[0]) {
                        try {
                            // Throws while the file is missing or not yet readable. The empty
                            // catch below turns that into a retry on the next tick.
                            mediaMetadataRetriever.setDataSource(getCacheDir() + "/vid.mp4");
                            String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            long timeInMillisec = Long.parseLong(time);
                            // frame at a quarter of the duration, in microseconds
                            long timeInSample = 1000 * timeInMillisec / 4;
                            // For a reported duration of 800 ms, 1000 * 800 / 4 = 200000 µs, so
                            // the frame is taken 0.2 s into the clip.
                            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(
                                    timeInSample
                            );
                            if (bitmap != null) {
                                finished[0] = true;
                                capturedBitmap = bitmap;
                                ovalView.setImageBitmap(bitmap);
                                ovalView.setVisibility(View.VISIBLE);
                                changeCameraButton.setVisibility(View.GONE);
                                // Returns the frame right away, so the oval preview is shown only
                                // until the activity finishes.
                                okey(null);
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        // Runs only when the full 6 s have passed, even if a frame was found
                        // early.
                        mediaMetadataRetriever.release();
                    } catch (Exception e) {
                    }
                }
            }.start();
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Hides the tapped control. It rebuilds the camera when stopCapturing has already released it,
     * then records for a single 800 ms window.
     */
    public void startCapturing(View view) {
        view.setVisibility(View.GONE);
        if (!cameraStarted) {
            startCamera();
        }
        videoRecorder.startRecording(getCacheDir() + "/vid.mp4");
        // The interval equals the total time, so onTick does nothing and only onFinish matters.
        new CountDownTimer(800, 800) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                stopCapturing();
            }
        }.start();
    }

    public void cancel(View view) {
        // Goes through the same teardown and frame polling, but finish() runs at once.
        stopCapturing();
        finish();
    }

    /**
     * Releases the recorder, swaps the facing and rebuilds the preview and recorder. cameraStarted
     * is left as it was.
     */
    public void changecamera(View view) {
        if (videoRecorder != null) {
            videoRecorder.release();
        }
        ((FrameLayout) this.findViewById(R.id.wrap_view)).removeView(cameraView);

        cameraView = null;
        if (cameraFacing == CameraFacing.BACK.getValue()) {
            cameraFacing = CameraFacing.FRONT.getValue();
        } else {
            cameraFacing = CameraFacing.BACK.getValue();
        }
        cameraView = new GLSurfaceView(getApplicationContext());
        wrapView.addView(cameraView);
        videoRecorder = new CameraPreviewBuilder(this, cameraView)
                .setFacing(cameraFacing == CameraFacing.BACK.getValue() ? CameraFacing.BACK : CameraFacing.FRONT)
                .setPreviewSize(600, 800)
                .setAutoFocus(true)
                .setMirror(true)
                .setOutputSize(600, 800)
                .build();
    }

    Bitmap capturedBitmap;

    /**
     * The caller gets its own extras back, such as "from", plus SCAN_RESULT. Callers in this
     * document read SCAN_RESULT with getByteArrayExtra and BitmapFactory.decodeByteArray.
     */
    public void okey(View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtras(getIntent());
        returnIntent.putExtra("SCAN_RESULT", ImageEncoder.encode(capturedBitmap));
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
