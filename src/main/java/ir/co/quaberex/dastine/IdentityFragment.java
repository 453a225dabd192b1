package ir.co.quaberex.dastine;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import android.nfc.NfcAdapter;

import ir.co.quaberex.dastine.util.ViewUtils;

/**
 * The national ID card step: asks for the card to be held to the phone (the wizard takes the
 * tag through NFC), or says the phone has no NFC.
 */
public class IdentityFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_message, container, false);
        TextView title = view.findViewById(R.id.txt_title);
        TextView description = view.findViewById(R.id.txt_description);
        Button okButton = view.findViewById(R.id.btn_ok);
        Button cancelButton = view.findViewById(R.id.btn_cancel);
        title.setText(R.string.identity_title);
        description.setText(NfcAdapter.getDefaultAdapter(requireContext()) == null
                ? "این گوشی از NFC پشتیبانی نمی کند." : getString(R.string.identity_description));
        okButton.setVisibility(View.GONE);
        cancelButton.setText(R.string.back_to_certificates);
        cancelButton.setOnClickListener(this::openCertificates);
        return view;
    }

    private void openCertificates(View view) {
        ViewUtils.preventDoubleClick(view);
        startActivity(new Intent(requireContext(), CertificateActivity.class));
        requireActivity().finish();
    }
}
