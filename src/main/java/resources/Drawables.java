package resources;

import ir.co.quaberex.dastine.R;

/** Drawables of the module's views (aliases of R.drawable). */
public final class Drawables {
    public static final int border_cluster = R.drawable.border_cluster;
    public static final int border_cluster_warning = R.drawable.border_cluster_warning;
    public static final int ic_notif = R.drawable.ic_notif;
}
