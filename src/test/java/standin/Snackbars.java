package standin;

import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for material's snackbars: a phone starts each test as a new process with no
 * message showing, and the user has read a message before the next step. Robolectric keeps one
 * process, and material queues a snackbar asked for while another shows holding it only weakly, so
 * a collection before its turn drops it. {@link #clear} gives the process a new, empty queue; the
 * messages already shown stay on the screen.
 */
public final class Snackbars {
    private Snackbars() {
    }

    public static void clear() {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Snackbars.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }
}
