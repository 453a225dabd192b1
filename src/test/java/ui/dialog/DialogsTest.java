package ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ir.co.quaberex.dastine.R;
import ir.co.quaberex.dastine.TestRetrofit;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private TestRetrofit host;
    private final List<String> clicked = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(TestRetrofit.class).setup().get();
    }

    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Shows the dialog, checks that it shows each text, and wires a button to record its name. */
    private void show(Dialog d, String... expected) {
        d.show();
        assertTrue(d.isShowing());
        List<String> shown = texts(d.getWindow().getDecorView(), new ArrayList<>());
        for (String t : expected) assertTrue(t + " in " + shown, shown.contains(t));
    }

    private void tap(Button b, String name) {
        b.setOnClickListener(v -> clicked.add(name));
        b.performClick();
    }

    @Test
    public void errorDialogs_showTheirTextsAndCallTheCallersListeners() {
        ErrorDialog e = new ErrorDialog(host, "خطا", "شرح", "ادامه");
        show(e, "خطا", "شرح", "ادامه");
        e.onBackPressed();
        assertTrue("back does not close it", e.isShowing());
        tap(e.getContinueButton(), "error");

        ErrorCodeDialog c = new ErrorCodeDialog(host, "title", "E-42", "description", "ok");
        show(c, "title", "E-42", "description", "ok");
        tap(c.getContinueButton(), "code");

        ErrorTwoButtonDialog t = new ErrorTwoButtonDialog(host, "title", "description", "retry", "cancel");
        show(t, "title", "description");
        assertEquals("retry", t.getContinueButton().getText().toString());
        assertEquals("cancel", t.getCancelButton().getText().toString());
        tap(t.getContinueButton(), "retry");
        tap(t.getCancelButton(), "cancel");
        assertEquals(List.of("error", "code", "retry", "cancel"), clicked);
    }

    @Test
    public void successDialogs_showTheirTextsAndCallTheCallersListeners() {
        SuccessDialog s = new SuccessDialog(host, "done", "saved", "next");
        show(s, "done", "saved", "next");
        tap(s.getContinueButton(), "next");

        SuccessOneButtonDialog one = new SuccessOneButtonDialog(host, "t1", "d1", "ok1");
        show(one, "t1", "d1", "ok1");
        tap(one.getOkButton(), "ok1");

        SuccessTwoButtonDialog two = new SuccessTwoButtonDialog(host, "t2", "d2", "no2", "yes2");
        show(two, "t2", "d2");
        assertEquals("no2", two.getCancelButton().getText().toString());
        assertEquals("yes2", two.getOkButton().getText().toString());
        tap(two.getOkButton(), "yes2");

        SuccessTwoButtonAltDialog alt = new SuccessTwoButtonAltDialog(host, "t3", "d3", "no3", "yes3");
        show(alt, "t3", "d3");
        assertEquals("no3", alt.getCancelButton().getText().toString());
        tap(alt.getCancelButton(), "no3");
        assertEquals(List.of("next", "ok1", "yes2", "no3"), clicked);
    }

    @Test
    public void revocationAlert_continueIsEnabledOnlyWhileConfirmed() {
        RevocationAlertDialog r = new RevocationAlertDialog(host, "revoke", "cannot be undone", "I am sure", "no", "revoke it");
        show(r, "revoke", "cannot be undone", "I am sure", "no", "revoke it");
        Button go = r.getContinueButton();
        assertFalse(go.isEnabled());
        CheckBox confirm = r.findViewById(R.id.chkConfirm);
        confirm.setChecked(true);
        assertTrue(go.isEnabled());
        tap(go, "revoked");
        confirm.setChecked(false);
        assertFalse(go.isEnabled());
        tap(r.getCancelButton(), "kept");
        assertEquals(List.of("revoked", "kept"), clicked);
    }

    @Test
    @Config(qualifiers = "fa")
    public void xiaomiDialog_inPersian() {
        XiaomiPermissionDialog x = new XiaomiPermissionDialog(host);
        show(x, host.getString(R.string.Xiaomi_First_Permission_Fa),
                host.getString(R.string.Xiaomi_Second_Permission_Fa));
        tap(x.getOkButton(), "ok");
        assertEquals(List.of("ok"), clicked);
    }

    @Test
    public void xiaomiDialog_inEnglish() {
        assertEquals(Locale.ENGLISH.getLanguage(), host.getResources().getConfiguration().getLocales().get(0).getLanguage());
        XiaomiPermissionDialog x = new XiaomiPermissionDialog(host);
        show(x, host.getString(R.string.Xiaomi_First_Permission_En),
                host.getString(R.string.Xiaomi_Second_Permission_En));
    }
}
