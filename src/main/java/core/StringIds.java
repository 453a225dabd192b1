package core;

import ir.co.quaberex.dastine.R;

/** Strings of the e-KYC error dialogs (aliases of R.string). */
public final class StringIds {
    public static final int error_in_recive_data = R.string.error_in_recive_data;
    public static final int networkError = R.string.networkError;
    public static final int error = R.string.error;
    public static final int undrestand = R.string.undrestand;
    public static final int retry = R.string.retry;
}
