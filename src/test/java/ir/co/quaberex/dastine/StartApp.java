/*
 * Starts the app the way a launcher tap would, then dumps what it shows. It builds MainActivity
 * through setup(), idles the main looper, and prints every visible non-empty text depth-first. A
 * showing dialog gets its own dump, and the screen's decor view is drawn into a PNG. The system
 * property and the keystore provider are set before the activity is built. Both are undone in the
 * finally block, whatever happens in between.
 */
package ir.co.quaberex.dastine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.co.quaberex.dastine.util.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.AndroidKeyStoreProvider;
import standin.StandInServer;

/**
 * The start command (start.sh), not a test: the host's part of starting the app. It runs the
 * stand-in server, points ServerConfig at it, installs the AndroidKeyStore stand-in, then starts
 * MyApp and the launcher MainActivity from the launcher intent, prints the text on the screen and
 * writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port. Its url() feeds ServerConfig, so the property
        // must be set before any activity reads it.
        StandInServer server = StandInServer.start(0);
        System.setProperty(ServerConfig.PROPERTY, server.url());
        AndroidKeyStoreProvider.install();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("ir.co.quaberex.dastine", MainActivity.class.getName());
            // setup() runs create, start, resume and visible, so the view tree exists when it is
            // read.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
            // Idling runs work posted during start, such as showing a dialog, before anything is
            // printed.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = controller.get().getWindow().getDecorView();
            System.out.println("== " + controller.get().getApplication().getClass().getName() + " / " + MainActivity.class.getName());
            print(screen);
            // A dialog has its own window, outside the activity's decor view, so its text would be
            // missing from the first dump.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
            }
            // An unlaid-out window has zero width, and createBitmap throws on a zero size. Such a
            // window is measured and laid out at exactly 320 × 470 px first.
            if (screen.getWidth() == 0) {
                screen.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
                screen.layout(0, 0, 320, 470);
            }
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // The path is relative to the working directory. The target directory must already
            // exist, or FileOutputStream throws FileNotFoundException.
            File png = new File("target", "start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + png.getAbsolutePath());
        } finally {
            // Cleanup runs in reverse order of setup, so later code in the same JVM sees neither
            // the provider nor the property.
            AndroidKeyStoreProvider.uninstall();
            System.clearProperty(ServerConfig.PROPERTY);
            server.stop();
        }
    }

    /**
     * The method returns before recursing, so an invisible or gone view hides its whole subtree.
     * Buttons and EditTexts are TextViews, so their text is printed too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
