package resources;

import ir.co.quaberex.dastine.R;

public final class Drawables {
    public static final int ic_notif = R.drawable.ic_notif;
}
