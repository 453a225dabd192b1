package resources;

import ir.co.quaberex.dastine.R;

/** View ids of the e-KYC start screen (aliases of R.id). */
public final class IdRes {
    public static final int listSteps = R.id.listSteps;
    public static final int firstButton = R.id.firstButton;
    public static final int progressBar = R.id.progressBar;
    public static final int loading = R.id.loading;
    public static final int afterLoading = R.id.afterLoading;
    public static final int titleText = R.id.titleText;
}
