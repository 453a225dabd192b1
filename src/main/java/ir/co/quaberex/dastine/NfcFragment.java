/*
 * Fills the shared message layout according to the HAS_CARD argument. With a card, it offers the
 * card's certificates through the wizard activity. Without one, it shows the identity texts and
 * only the way back to the certificate list.
 */
package ir.co.quaberex.dastine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import ir.co.quaberex.dastine.util.ViewUtils;

/**
 * A national ID card was read through NFC (args SOURCE "NFC_DETECTED", HAS_CARD "true"): opens the
 * card's certificates.
 */
public class NfcFragment extends WizardMessageFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateMessage(inflater, container);
        Bundle args = getArguments();
        // Only the String "true" counts; missing arguments, a missing key or any other value give
        // false.
        boolean hasCard = args != null && "true".equals(args.getSerializable("HAS_CARD"));
        title.setText(hasCard ? R.string.nfc_title : R.string.identity_title);
        description.setText(hasCard ? R.string.nfc_description : R.string.identity_description);
        okButton.setText(R.string.nfc_show_certificates);
        // Hidden without a card, which leaves only the back button.
        okButton.setVisibility(hasCard ? View.VISIBLE : View.GONE);
        okButton.setOnClickListener(v -> {
            ViewUtils.preventDoubleClick(v);
            ((IssueCertificateWizardActivity) requireActivity()).openIdinCertificates();
        });
        cancelButton.setText(R.string.back_to_certificates);
        cancelButton.setOnClickListener(this::openCertificates);
        return view;
    }
}
