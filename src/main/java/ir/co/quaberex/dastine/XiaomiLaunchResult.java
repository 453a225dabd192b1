package ir.co.quaberex.dastine;

/** Whether MIUI's permission editor can be opened from this app (ActivationActivity). */
public enum XiaomiLaunchResult {
    OK,
    DISABLED,
    NOT_EXPORTED,
    MISSING_PERMISSION,
    NOT_Found
}
