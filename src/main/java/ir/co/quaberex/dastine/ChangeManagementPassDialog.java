/*
 * Supplies TokenPinDialog with what it needs to change the token's management password: the title,
 * the hint for the current value, a 24-character limit, the call that applies the change and the
 * success text.
 */
package ir.co.quaberex.dastine;

import vkeyone.TokenManager;

/** Changes the token's admin key (old key, new key twice). */
public class ChangeManagementPassDialog extends TokenPinDialog {

    public static ChangeManagementPassDialog newInstance() {
        return new ChangeManagementPassDialog();
    }

    @Override
    String title() {
        return "تغییر رمز مدیریتی";
    }

    @Override
    String currentHint() {
        return "رمز مدیریتی فعلی";
    }

    @Override
    int maxLength() {
        // The limit for the management password; ChangePassDialog allows 16 for the user PIN.
        return 24;
    }

    @Override
    int apply(TokenManager token, String current, String newSecret) throws Exception {
        // The int from changeAdminKey is returned unchanged for TokenPinDialog to judge.
        return token.changeAdminKey(current, newSecret);
    }

    @Override
    String successMessage() {
        return "رمز مدیریتی با موفقیت تغییر کرد";
    }
}
