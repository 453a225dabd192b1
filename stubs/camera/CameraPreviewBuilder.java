// Stand-in for the camera recorder library (CameraRecorder-android, not on Maven Central): the
// builder of a CameraController, with the setters the e-KYC screens call (both of their spellings).
package camera;

import android.app.Activity;
import android.opengl.GLSurfaceView;

public class CameraPreviewBuilder {
    private final Activity activity;
    private final GLSurfaceView view;
    private CameraFacing facing = CameraFacing.BACK;
    private int width = 720;
    private int height = 1280;
    private boolean mirror;
    private boolean flip;
    private boolean recordAudio;
    private boolean autoFocus;

    /**
     * The activity and view are kept but never used: this stub draws no preview into the view,
     * which the library renders the camera into.
     */
    public CameraPreviewBuilder(Activity activity, GLSurfaceView view) {
        this.activity = activity;
        this.view = view;
    }

    public CameraPreviewBuilder setFacing(CameraFacing facing) {
        this.facing = facing;
        return this;
    }

    public CameraPreviewBuilder facing(CameraFacing facing) {
        return setFacing(facing);
    }

    /** Size of the camera's preview; the recorded frames are scaled to the video size. */
    public CameraPreviewBuilder setPreviewSize(int width, int height) {
        // Both sizes are ignored here.
        return this;
    }

    public CameraPreviewBuilder setCameraSize(int width, int height) {
        return setPreviewSize(width, height);
    }

    public CameraPreviewBuilder setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public CameraPreviewBuilder setOutputSize(int width, int height) {
        return setVideoSize(width, height);
    }

    public CameraPreviewBuilder setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        return this;
    }

    public CameraPreviewBuilder setMirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CameraPreviewBuilder setMirrored(boolean mirror) {
        return setMirror(mirror);
    }

    public CameraPreviewBuilder setFlipped(boolean flip) {
        this.flip = flip;
        return this;
    }

    public CameraPreviewBuilder setRecordAudio(boolean recordAudio) {
        this.recordAudio = recordAudio;
        return this;
    }

    public CameraController build() {
        return new CameraController(facing, width, height, mirror, flip);
    }
}
