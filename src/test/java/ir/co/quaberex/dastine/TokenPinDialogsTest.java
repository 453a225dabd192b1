/*
 * Drives the change-PIN, unblock-PIN and change-admin-key dialogs on a TestRetrofit host. setUp
 * initialises a TokenManager with admin key "admin-key-1" and PIN "1234". submit shows a dialog,
 * fills its current, new and confirm fields, and taps OK. Each test then checks whether the dialog
 * closed and what the token now accepts, by calling verifyPin or unblockPin on the test's own
 * TokenManager. These checks only pass if the dialogs act on the same token state as that
 * instance. The wrong-try results seen here are 90 + 4 after one wrong try and 90 + 3 after two.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import ir.co.quaberex.dastine.util.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;

import standin.AndroidKeyStoreProvider;
import vkeyone.CertUtils;
import vkeyone.PinResult;
import vkeyone.TokenManager;

/** The drawer's token dialogs (change PIN, unblock PIN, change admin key). */
@RunWith(RobolectricTestRunner.class)
public class TokenPinDialogsTest {
    private TestRetrofit host;
    private TokenManager token;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(TestRetrofit.class).setup().get();
        token = new TokenManager(host);
        token.initialize("admin-key-1", "1234");
    }

    /** Shows the dialog, types the three fields and taps OK. */
    private DialogFragment submit(DialogFragment dialog, String current, String newSecret, String confirm) {
        // executePendingTransactions makes the show take effect now, so requireView finds the
        // dialog's view.
        dialog.show(host.getSupportFragmentManager(), "");
        host.getSupportFragmentManager().executePendingTransactions();
        return fill(dialog, current, newSecret, confirm);
    }

    /** Types the three fields of a shown dialog and taps OK. */
    static DialogFragment fill(DialogFragment dialog, String current, String newSecret, String confirm) {
        ((EditText) dialog.requireView().findViewById(R.id.et_oldpin)).setText(current);
        ((EditText) dialog.requireView().findViewById(R.id.et_newpin)).setText(newSecret);
        ((EditText) dialog.requireView().findViewById(R.id.et_confirmpin)).setText(confirm);
        dialog.requireView().findViewById(R.id.btn_ok).performClick();
        // Idling lets work posted by the OK handler, such as dismissal, finish before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void changePass_setsTheNewUserPin_persianDigitsCount() throws Exception {
        // The current and confirm fields get Persian digits, and the new field gets ASCII ones.
        // The new PIN is then checked as ASCII "5678", so the dialog must read both forms as the
        // same digits. A dismissed dialog shows as getDialog() returning null.
        DialogFragment dialog = submit(ChangePassDialog.newInstance(), "۱۲۳۴", "5678", "۵۶۷۸");
        assertNull(dialog.getDialog());
        // "1234" is now wrong, and this first wrong try returns 90 + 4.
        assertEquals(90 + 4, token.verifyPin("1234"));
        assertEquals(PinResult.SUCCESSFUL.getCode(), token.verifyPin("5678"));
    }

    @Test
    public void unblockPin_withTheAdminKeyUnblocksAndSetsTheNewPin() throws Exception {
        while (token.verifyPin("0000") != PinResult.E_PIN_BLOCKED.getCode()) ;
        // A wrong admin key leaves the dialog open and the PIN still blocked.
        DialogFragment wrongKey = submit(UnblockPinDialog.newInstance(), "admin-key-9", "4321", "4321");
        assertTrue(wrongKey.getDialog().isShowing());
        assertEquals(PinResult.E_PIN_BLOCKED.getCode(), token.verifyPin("1234"));
        // Calling directly with the same wrong key returns 90 + 3, the value a second wrong try
        // gives. So the dialog's attempt was counted.
        assertEquals(90 + 3, token.unblockPin("admin-key-9", "4321"));
        // After two wrong admin keys, the right one still unblocks the token and sets "4321".
        submit(UnblockPinDialog.newInstance(), "admin-key-1", "4321", "4321");
        assertEquals(PinResult.SUCCESSFUL.getCode(), token.verifyPin("4321"));
    }

    @Test
    public void changeManagementPass_setsTheNewAdminKey() throws Exception {
        submit(ChangeManagementPassDialog.newInstance(), "admin-key-1", "admin-key-2", "admin-key-2");
        // Only the new admin key is used here. Its success proves the change took, and "1111" is
        // simply the new PIN it sets.
        assertEquals(PinResult.SUCCESSFUL.getCode(), token.unblockPin("admin-key-2", "1111"));
    }

    @Test
    public void rejectedInput_keepsTheDialogAndThePin() throws Exception {
        // Three kinds of rejection follow: a confirmation that differs, a three-digit new PIN, and
        // a wrong current PIN. Only the last reaches the token.
        DialogFragment mismatch = submit(ChangePassDialog.newInstance(), "1234", "5678", "5679");
        assertTrue(mismatch.getDialog().isShowing());
        DialogFragment tooShort = submit(ChangePassDialog.newInstance(), "1234", "567", "567");
        assertTrue(tooShort.getDialog().isShowing());
        DialogFragment wrongPin = submit(ChangePassDialog.newInstance(), "9999", "5678", "5678");
        assertTrue(wrongPin.getDialog().isShowing());
        // one try was spent by the wrong PIN
        assertEquals(90 + 3, token.verifyPin("0000"));
        // Two wrong tries in, "1234" still succeeds. So none of the rejected dialogs changed the
        // PIN, and the token is not blocked.
        assertEquals(PinResult.SUCCESSFUL.getCode(), token.verifyPin("1234"));
    }
}
