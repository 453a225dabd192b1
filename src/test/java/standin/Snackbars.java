package standin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.R;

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

    /** The latest snackbar's text in the view tree ("" if none): an earlier one may still be on its way out. */
    public static String latest(View view) {
        String found = "";
        if (view.getId() == R.id.snackbar_text) found = ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String inner = latest(((ViewGroup) view).getChildAt(i));
                if (!inner.isEmpty()) found = inner;
            }
        }
        return found;
    }
}
