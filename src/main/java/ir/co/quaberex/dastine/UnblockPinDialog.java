package ir.co.quaberex.dastine;

import vkeyone.TokenManager;

/** Unblocks the token's user PIN with the admin key and sets a new PIN (typed twice). */
public class UnblockPinDialog extends TokenPinDialog {

    public static UnblockPinDialog newInstance() {
        return new UnblockPinDialog();
    }

    @Override
    String title() {
        return "رفع انسداد رمز کاربری";
    }

    @Override
    String currentHint() {
        return "رمز مدیریتی";
    }

    @Override
    int maxLength() {
        return 16;
    }

    @Override
    int apply(TokenManager token, String current, String newSecret) throws Exception {
        return token.unblockPin(current, newSecret);
    }

    @Override
    String successMessage() {
        return "رمز کاربری با موفقیت رفع انسداد شد";
    }
}
