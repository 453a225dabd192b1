/*
 * Exercises the national ID card screens against NfcCardReader taps of an IdCard whose PIN is 1234
 * and PUK 87654321. It covers the NFC status icon in IdinActivity, PIN change and unblock through
 * its speed-dial dialogs, and the certificate list. setUp builds one tapped intent and sets the
 * NFC_STATUS preference. Tests that use the card first pass that intent to App.crypto's NFC reader
 * and then drive the screen. submit opens a dialog, fills it, lets the main looper run, and
 * returns the latest snackbar text through Snackbars.latest.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.Manifest;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.co.quaberex.dastinemodule.App;
import ir.co.quaberex.dastinemodule.service.DastineServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

import standin.AndroidKeyStoreProvider;
import standin.IdCard;
import standin.NfcCardReader;
import standin.Snackbars;

/** The national ID card over NFC: card status, PIN change and unblock, its certificates. */
@RunWith(RobolectricTestRunner.class)
public class NationalIdCardTest {
    /**
     * Success text the snackbar shows once a PIN change or an unblock goes through.
     */
    private static final String DONE = "عملیات با موفقیت انجام شد";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt in setUp from a new IdCard, so each test starts with a card that has all its PIN and
     * PUK tries left.
     */
    private Intent tapped;

    @Before
    public void setUp() {
        // Drops snackbar text recorded by an earlier test, so this test's reads see only its own
        // messages.
        Snackbars.clear();
        // what the device's settings leave for IdinActivity (nothing in the app writes it)
        ctx.getSharedPreferences("CONFIG_DATA", Context.MODE_PRIVATE).edit().putBoolean("NFC_STATUS", true).commit();
        tapped = NfcCardReader.techDiscovered(NfcCardReader.tap(new IdCard("Sara Ahmadi", "1234", "87654321")));
        AndroidKeyStoreProvider.install();
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void cardStatus_nfcOnShowsTheOnIcon_aTapOpensTheNfcSettings() {
        // The on state needs three settings in place before the activity is built: the NFC
        // feature, NFC hardware, and an enabled default adapter. The icon is read right after
        // setup.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(true);
        IdinActivity screen = Robolectric.buildActivity(IdinActivity.class).setup().get();
        assertEquals(R.drawable.nfc_on, icon(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.nfcDescription).getVisibility());
        // Tapping the status icon must open the system NFC settings.
        screen.findViewById(R.id.imNfcStatus).performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void cardStatus_noNfc() {
        // None of the NFC settings are made here, so the screen must show the no-support icon and
        // its explanation.
        IdinActivity screen = Robolectric.buildActivity(IdinActivity.class).setup().get();
        assertEquals(R.drawable.nfc_nosupport, icon(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nfcNotSupportedDescription).getVisibility());
    }

    @Test
    public void cardStatus_nfcOff() {
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Hardware is present but the adapter is disabled. The screen shows the off icon and
        // nfcDescription, and the no-support text stays hidden.
        shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(false);
        IdinActivity screen = Robolectric.buildActivity(IdinActivity.class).setup().get();
        assertEquals(R.drawable.nfc_off, icon(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nfcDescription).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.nfcNotSupportedDescription).getVisibility());
    }

    @Test
    public void changePin_throughTheMenuDialog() throws Exception {
        // The card is connected through the reader before IdinActivity is built, and
        // handleTagIntent must accept the tapped intent.
        assertTrue(App.crypto.getNfcReader().handleTagIntent(tapped));
        IdinActivity screen = Robolectric.buildActivity(IdinActivity.class).setup().get();
        // New PIN 5678 against confirmation 5679 gives the mismatch message. The matching pair
        // that follows succeeds with the same current PIN 1234.
        assertEquals("عدم تطابق رمزهای کاربری", submit(screen, "تغییر رمز", "1234", "5678", "5679"));
        assertEquals(DONE, submit(screen, "تغییر رمز", "1234", "5678", "5678"));
        // After a success the latest dialog is closed. This differs from a failed attempt in the
        // next test, where it stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Changing back from 5678 to 1234 directly through pinManager returns "0", which shows the
        // card now holds 5678.
        assertEquals("0", App.crypto.pinManager.changePin("5678", "1234"));
    }

    @Test
    public void wrongPinsBlockIt_thePukUnblocksIt() throws Exception {
        assertTrue(App.crypto.getNfcReader().handleTagIntent(tapped));
        IdinActivity screen = Robolectric.buildActivity(IdinActivity.class).setup().get();
        // Prefix of the tries-left message, with the count appended after it. Three wrong PINs
        // read 2, then 1, then the blocked message.
        String left = "خطا در عملیات، تعداد دفعات مجاز برای وارد کردن رمز کاربری: ";
        assertEquals(left + 2, submit(screen, "تغییر رمز", "0000", "5678", "5678"));
        // After a wrong PIN the dialog stays open for another try. submit cancels it before
        // opening the next one.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(left + 1, submit(screen, "تغییر رمز", "0000", "5678", "5678"));
        assertEquals("عملیات با خطا مواجه شد: رمز کاربری مسدود شده است", submit(screen, "تغییر رمز", "0000", "5678", "5678"));
        // Once the PIN is blocked, even the right PIN 1234 gets the blocked message.
        assertEquals("عملیات با خطا مواجه شد: رمز کاربری مسدود شده است", submit(screen, "تغییر رمز", "1234", "5678", "5678"));

        // A wrong PUK reports 4 tries left on the admin code, which is counted apart from the user
        // PIN tries above.
        assertEquals("خطا در عملیات، تعداد دفعات مجاز برای وارد کردن رمز مدیریتی: 4",
                submit(screen, "رفع انسداد رمز", "11111111", "5678", "5678"));
        // The right PUK 87654321 unblocks the card and sets 5678, which the final change then uses
        // as the current PIN.
        assertEquals(DONE, submit(screen, "رفع انسداد رمز", "87654321", "5678", "5678"));
        assertEquals(DONE, submit(screen, "تغییر رمز", "5678", "1357", "1357"));
    }

    @Test
    public void idinCertificates_listsTheTappedCardsCertificates() {
        // The tapped intent is this screen's own launch intent. The list must hold three entries,
        // and opening it also starts DastineServerService.
        IdinCertificates screen = Robolectric.buildActivity(IdinCertificates.class, tapped).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycleView);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(DastineServerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mainActivityAndTheWizardTakeTheCardsIntent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onNewIntent hands the tap to MainActivity. Three certificates listed by App.crypto
        // afterwards show the card was read through that path.
        main.onNewIntent(tapped);
        assertEquals(3, App.crypto.listCertificates("", "").size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        // A wizard launched by a second card's tap forwards to IdinCertificates and finishes. The
        // first listed certificate then names that card's holder, so the newer tap replaced the
        // earlier card.
        IssueCertificateWizardActivity wizard = Robolectric.buildActivity(IssueCertificateWizardActivity.class,
                NfcCardReader.techDiscovered(NfcCardReader.tap(new IdCard("Reza Karimi", "1234", "87654321")))).setup().get();
        assertEquals(IdinCertificates.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        assertTrue(App.crypto.listCertificates("", "").get(0).getCertificate().getSubjectX500Principal().getName().contains("Reza Karimi"));

        // the open wizard (singleTask) gets the tag through onNewIntent
        IssueCertificateWizardActivity open = Robolectric.buildActivity(IssueCertificateWizardActivity.class).setup().get();
        open.onNewIntent(tapped);
        // Lets queued main-thread work run. The fragment and the certificate list are only checked
        // after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(open.getSupportFragmentManager().findFragmentById(R.id.issueCertPlaceholder) instanceof NfcFragment);
        assertTrue(App.crypto.listCertificates("", "").get(0).getCertificate().getSubjectX500Principal().getName().contains("Sara Ahmadi"));
    }

    /**
     * Returns the resource id the status image's drawable was created from, so callers compare it
     * directly with R.drawable ids.
     */
    private static int icon(IdinActivity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.imNfcStatus)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the speed-dial item, fills the dialog's three fields, taps OK; the snackbar's text. */
    private static String submit(IdinActivity screen, String item, String current, String newPin, String confirm) {
        Snackbars.clear();
        Dialog open = ShadowDialog.getLatestDialog();
        // A dialog left open by a failed attempt is cancelled first. That way the speed-dial opens
        // a fresh dialog, and getLatestDialog returns the new one.
        if (open != null && open.isShowing()) {
            open.findViewById(R.id.btn_cancel).performClick();
        }
        View fab = screen.findViewById(R.id.iDinFab);
        // The speed-dial is found by its visible text. "+" expands it, then the item's label is
        // located and the click goes to the label's parent view.
        find(fab, "+").performClick();
        ((View) find(fab, item).getParent()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Whichever of et_puk or et_oldpin this dialog has takes the current code: the PUK for
        // unblocking, the old PIN for a change.
        EditText first = dialog.findViewById(R.id.et_puk) != null ? dialog.findViewById(R.id.et_puk) : dialog.findViewById(R.id.et_oldpin);
        first.setText(current);
        ((EditText) dialog.findViewById(R.id.et_newpin)).setText(newPin);
        ((EditText) dialog.findViewById(R.id.et_confirmpin)).setText(confirm);
        dialog.findViewById(R.id.btn_ok).performClick();
        // Moves the main looper one second ahead, so work posted after the OK click has run before
        // the snackbar is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Snackbars.latest(screen.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string. It
     * returns null when none matches, and the caller's performClick then throws.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
