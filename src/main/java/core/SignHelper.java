package core;

import android.app.Activity;

/** Kept by the signature pad screen for the activity it serves. */
public class SignHelper {
    private final Activity activity;

    public SignHelper(Activity activity) {
        this.activity = activity;
    }
}
