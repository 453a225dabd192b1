package ir.co.quaberex.dastine;

/** string resource ids used by the app's screens (aliases of R.string). */
public final class StringIds {
    public static final int Xiaomi_First_Permission_En = R.string.Xiaomi_First_Permission_En;
    public static final int Xiaomi_First_Permission_Fa = R.string.Xiaomi_First_Permission_Fa;
    public static final int Xiaomi_Second_Permission_En = R.string.Xiaomi_Second_Permission_En;
    public static final int Xiaomi_Second_Permission_Fa = R.string.Xiaomi_Second_Permission_Fa;
    public static final int connection_error = R.string.connection_error;
    public static final int execution_error = R.string.execution_error;
    public static final int google_token_error = R.string.google_token_error;
}
