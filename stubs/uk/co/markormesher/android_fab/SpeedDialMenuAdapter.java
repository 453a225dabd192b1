package uk.co.markormesher.android_fab;

import android.content.Context;

/**
 * Stand-in for android-fab's (uk.co.markormesher:android-fab, not served) speed-dial menu
 * adapter: the items of the menu that the FloatingActionButton opens.
 */
public abstract class SpeedDialMenuAdapter {

    public abstract int getCount();

    public abstract SpeedDialMenuItem getMenuItem(Context context, int position);

    /** Called when the item is tapped; true closes the menu. */
    public boolean onMenuItemClick(int position) {
        return true;
    }
}
