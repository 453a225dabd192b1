package common;

import ir.co.quaberex.dastine.R;

/** View ids of the e-KYC demo and speech screens (aliases of R.id). */
public final class ViewIds {
    public static final int serverAddress = R.id.serverAddress;
    public static final int callerCode = R.id.callerCode;
    public static final int nationalId = R.id.nationalId;
    public static final int serial = R.id.serial;
    public static final int birthDay = R.id.birthDay;
    public static final int phone = R.id.phone;
    public static final int appLogo = R.id.appLogo;
    public static final int powered_by = R.id.powered_by;
    public static final int parent = R.id.parent;
    public static final int words = R.id.words;
    public static final int silence = R.id.silence;
    public static final int okey = R.id.okey;
    public static final int err = R.id.err;
}
