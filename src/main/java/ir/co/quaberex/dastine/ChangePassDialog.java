/*
 * Supplies TokenPinDialog with what it needs to change the token's user PIN: the title, the
 * current-PIN hint, a 16-character limit, the changePin call and the success text.
 */
package ir.co.quaberex.dastine;

import vkeyone.TokenManager;

/** Changes the token's user PIN (old PIN, new PIN twice). */
public class ChangePassDialog extends TokenPinDialog {

    public static ChangePassDialog newInstance() {
        return new ChangePassDialog();
    }

    @Override
    String title() {
        return "تغییر رمز کاربری";
    }

    @Override
    String currentHint() {
        return "رمز کاربری فعلی";
    }

    @Override
    int maxLength() {
        // The limit for the user PIN; the management password allows 24.
        return 16;
    }

    @Override
    int apply(TokenManager token, String current, String newSecret) throws Exception {
        // The int from changePin goes back unchanged for TokenPinDialog to handle.
        return token.changePin(current, newSecret);
    }

    @Override
    String successMessage() {
        return "رمز کاربری با موفقیت تغییر کرد";
    }
}
