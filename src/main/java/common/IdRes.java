package common;

import ir.co.quaberex.dastine.R;

/** View ids of the e-KYC screens (aliases of R.id). */
public final class IdRes {
    public static final int ro = R.id.ro;
    public static final int posht = R.id.posht;
    public static final int sign = R.id.sign;
    public static final int process = R.id.process;
    public static final int captureControl = R.id.captureControl;
    public static final int oval = R.id.oval;
    public static final int wrap_view = R.id.wrap_view;
    public static final int wrap_view2 = R.id.wrap_view2;
    public static final int okey = R.id.okey;
    public static final int video_view = R.id.video_view;
    public static final int changeCameraButton = R.id.changeCameraButton;
    public static final int change_camera = R.id.change_camera;
    public static final int capture = R.id.capture;
    public static final int counter = R.id.counter;
    public static final int recording = R.id.recording;
    public static final int forSay = R.id.forSay;
    public static final int timer = R.id.timer;
}
