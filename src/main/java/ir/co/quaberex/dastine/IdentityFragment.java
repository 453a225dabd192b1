package ir.co.quaberex.dastine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import android.nfc.NfcAdapter;

/**
 * The national ID card step: asks for the card to be held to the phone (the wizard takes the
 * tag through NFC), or says the phone has no NFC.
 */
public class IdentityFragment extends WizardMessageFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateMessage(inflater, container);
        title.setText(R.string.identity_title);
        description.setText(NfcAdapter.getDefaultAdapter(requireContext()) == null
                ? "این گوشی از NFC پشتیبانی نمی کند." : getString(R.string.identity_description));
        okButton.setVisibility(View.GONE);
        cancelButton.setText(R.string.back_to_certificates);
        cancelButton.setOnClickListener(this::openCertificates);
        return view;
    }
}
