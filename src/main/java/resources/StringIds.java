package resources;

import ir.co.quaberex.dastine.R;

/** Strings of the e-KYC start screen (aliases of R.string). */
public final class StringIds {
    public static final int tokenCantBeNull = R.string.tokenCantBeNull;
    public static final int errorInServerAddress = R.string.errorInServerAddress;
    public static final int error_in_recive_data = R.string.error_in_recive_data;
    public static final int networkError = R.string.networkError;
    public static final int toContinueNeedAccessGranted = R.string.toContinueNeedAccessGranted;
}
