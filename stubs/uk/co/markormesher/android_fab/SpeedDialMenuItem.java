package uk.co.markormesher.android_fab;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

/** Stand-in for android-fab's (not served) speed-dial menu item: an icon and a label. */
public class SpeedDialMenuItem {
    private final Drawable icon;
    private final String label;

    public SpeedDialMenuItem(Context context, @DrawableRes int icon, String label) {
        this.icon = ContextCompat.getDrawable(context, icon);
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }
}
