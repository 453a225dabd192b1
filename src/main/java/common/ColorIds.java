package common;

import ir.co.quaberex.dastine.R;

/** Colors of the e-KYC screens (aliases of R.color). */
public final class ColorIds {
    public static final int alert_danger = R.color.alert_danger;
    public static final int ekyc_primary = R.color.ekyc_primary;
}
