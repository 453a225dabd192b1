package common;

import ir.co.quaberex.dastine.R;

/** Strings of the e-KYC screens (aliases of R.string). */
public final class StringIds {
    public static final int ok = R.string.ok;
    public static final int cancel = R.string.cancel;
    public static final int tokenCantBeNull = R.string.tokenCantBeNull;
    public static final int ErrorInGenerate2FactorAuthentication = R.string.ErrorInGenerate2FactorAuthentication;
    public static final int checkRoValidaty = R.string.checkRoValidaty;
    public static final int checkPoshtValidaty = R.string.checkPoshtValidaty;
    public static final int checkSignPhoto = R.string.checkSignPhoto;
    public static final int error_in_recive_data = R.string.error_in_recive_data;
    public static final int networkError = R.string.networkError;
    public static final int pleaseWait = R.string.pleaseWait;
    public static final int videoIsNotValid = R.string.videoIsNotValid;
}
