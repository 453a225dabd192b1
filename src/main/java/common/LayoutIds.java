package common;

import ir.co.quaberex.dastine.R;

/** Layouts of the e-KYC screens (aliases of R.layout). */
public final class LayoutIds {
    public static final int activity_start_fa_ekyc = R.layout.activity_start_fa_ekyc;
    public static final int activity_start_en_ekyc = R.layout.activity_start_en_ekyc;
    public static final int activity_main_ekyc = R.layout.activity_main_ekyc;
    public static final int activity_live_ness_scan_meli_card = R.layout.activity_live_ness_scan_meli_card;
    public static final int activity_live_ness_sign = R.layout.activity_live_ness_sign;
    public static final int activity_live_ness_scan_image = R.layout.activity_live_ness_scan_image;
    public static final int activity_live_ness_ehraz = R.layout.activity_live_ness_ehraz;
    public static final int activity_speech_verify = R.layout.activity_speech_verify;
    public static final int activity_video_capture = R.layout.activity_video_capture;
}
