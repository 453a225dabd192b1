package ir.co.quaberex.dastine;

/** string resource ids used by the app's screens (aliases of R.string). */
public final class StringIds {
    public static final int Xiaomi_First_Permission_En = R.string.Xiaomi_First_Permission_En;
    public static final int Xiaomi_First_Permission_Fa = R.string.Xiaomi_First_Permission_Fa;
    public static final int Xiaomi_Second_Permission_En = R.string.Xiaomi_Second_Permission_En;
    public static final int Xiaomi_Second_Permission_Fa = R.string.Xiaomi_Second_Permission_Fa;
    public static final int duplicate_cert_error = R.string.duplicate_cert_error;
    public static final int Cert_Type_Nurse = R.string.Cert_Type_Nurse;
    public static final int CA_NAME = R.string.CA_NAME;
}
