// Stand-in for the camera recorder library (CameraRecorder-android, not on Maven Central), which the
// e-KYC screens use under two package names (camera.*, recorder.*; all now use camera.*): the lens.
package camera;

public enum CameraFacing {
    BACK(0),
    FRONT(1);

    private final int value;

    CameraFacing(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
