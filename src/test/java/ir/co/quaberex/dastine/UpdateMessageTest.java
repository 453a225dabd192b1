/*
 * Checks the update prompts and one keyboard shortcut. UpdateMessageActivity and
 * UpdateMessageDialog must both open update.html, written by HtmlUtils.createUpdateHtml into the
 * files directory, through one FileProvider content URI with a read grant. freshInstall runs
 * before each test: it grants HIDE_OVERLAY_WINDOWS and empties FileProvider's cached roots. The
 * last test checks that Done on VerifyPinActivity's PIN field clicks its OK button.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.nio.file.Files;

import util.HtmlUtils;

@RunWith(RobolectricTestRunner.class)
public class UpdateMessageTest {
    /**
     * The content URI that FileProvider builds for update.html in the files directory. Both update
     * screens must produce exactly this string.
     */
    private static final String PAGE = "content://ir.co.quaberex.dastine.fileprovider/files/update.html";

    /**
     * Besides the action, data and HTML type, the intent must name a fixed package and carry
     * FLAG_GRANT_READ_URI_PERMISSION. Without that grant, the other app cannot read the content
     * URI.
     */
    private static void assertOpensUpdatePageInChrome(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.android.chrome", intent.getPackage());
        assertEquals(PAGE, intent.getDataString());
        assertEquals("text/html", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Before
    public void freshInstall() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        // each test is a new install with a new files dir; FileProvider keeps its roots per process
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it needs setAccessible and is read with a null
        // instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void updateScreen_okOpensTheUpdatePage_cancelCloses() throws Exception {
        UpdateMessageActivity a = Robolectric.buildActivity(UpdateMessageActivity.class,
                new Intent().putExtra("DOWNLOAD_URL", "https://update.vendor.example/app.apk")).setup().get();
        // The page is written after the activity has started. It only has to exist by the time OK
        // is tapped, and the file holds the markup byte for byte.
        HtmlUtils.createUpdateHtml("<h1>3.14.11</h1>", a);
        assertEquals("<h1>3.14.11</h1>", new String(Files.readAllBytes(new File(a.getFilesDir(), "update.html").toPath())));
        assertEquals(a.getString(R.string.update), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(a.getString(R.string.update_message), ((TextView) a.findViewById(R.id.tv_message)).getText().toString());
        Button cancel = a.findViewById(R.id.btn_cancel);
        assertEquals(a.getString(R.string.cancel), cancel.getText().toString());

        ((Button) a.findViewById(R.id.btn_ok)).performClick();
        // One tap on OK both starts the view intent and finishes the activity.
        assertOpensUpdatePageInChrome(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());

        // This activity gets no DOWNLOAD_URL extra. Cancel finishes it without starting any
        // activity.
        UpdateMessageActivity b = Robolectric.buildActivity(UpdateMessageActivity.class).setup().get();
        ((Button) b.findViewById(R.id.btn_cancel)).performClick();
        assertTrue(b.isFinishing());
        assertEquals(null, shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void updateDialog_cannotBeDismissed_buttonOpensThePage_backLeavesTheApp() {
        TestRetrofit host = Robolectric.buildActivity(TestRetrofit.class).setup().get();
        HtmlUtils.createUpdateHtml("<p>new</p>", host);
        UpdateMessageDialog dialog = UpdateMessageDialog.newInstance("3.14.11", "new");
        dialog.show(host.getSupportFragmentManager(), "UpdateMessageFragment");
        ShadowLooper.idleMainLooper();
        // A non-cancelable dialog is not closed by back or by a touch outside it. The back presses
        // below only act through the dialog's own key handling.
        assertFalse(dialog.isCancelable());

        Button ok = dialog.requireView().findViewById(R.id.this_btn_ok);
        ok.performClick();
        assertFalse("a second tap is ignored for a moment", ok.isEnabled());
        assertOpensUpdatePageInChrome(shadowOf(host).getNextStartedActivity());

        // ACTION_DOWN of back does nothing. Only ACTION_UP finishes the host, leaving the app
        // while the dialog stays up.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(host.isFinishing());
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(host.isFinishing());
    }

    @Test
    public void verifyPin_doneOnTheKeyboardPressesOk() {
        VerifyPinActivity a = Robolectric.buildActivity(VerifyPinActivity.class).setup().get();
        boolean[] pressed = new boolean[1];
        // The OK listener is replaced, so the test sees only whether the editor action clicks the
        // button, and the real PIN check never runs.
        a.findViewById(R.id.btn_ok).setOnClickListener(v -> pressed[0] = true);
        TextView pin = a.findViewById(R.id.et_pinToVerify);
        pin.setText("1234");
        // Simulates the Done key of the soft keyboard on the PIN field.
        pin.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue(pressed[0]);
    }
}
