package resources;

import ir.co.quaberex.dastine.R;

/** Layouts of the module's views (aliases of R.layout). */
public final class Layouts {
    public static final int cert_item = R.layout.cert_item;
}
