package resources;

import ir.co.quaberex.dastine.R;

/** View ids of the module's views (aliases of R.id). */
public final class ViewIds {
    public static final int tv_subject = R.id.tv_subject;
    public static final int tv_issuer = R.id.tv_issuer;
    public static final int tv_valid_date = R.id.tv_valid_date;
    public static final int root = R.id.root;
}
