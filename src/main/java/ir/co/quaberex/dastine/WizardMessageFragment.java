package ir.co.quaberex.dastine;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ir.co.quaberex.dastine.util.ViewUtils;

/**
 * The wizard's message steps: a title, a description and up to two buttons
 * (fragment_wizard_message), and the way back to the certificate list.
 */
abstract class WizardMessageFragment extends Fragment {
    TextView title, description;
    Button okButton, cancelButton;

    View inflateMessage(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_wizard_message, container, false);
        title = view.findViewById(R.id.txt_title);
        description = view.findViewById(R.id.txt_description);
        okButton = view.findViewById(R.id.btn_ok);
        cancelButton = view.findViewById(R.id.btn_cancel);
        return view;
    }

    void openCertificates(View view) {
        ViewUtils.preventDoubleClick(view);
        startActivity(new Intent(requireContext(), CertificateActivity.class));
        requireActivity().finish();
    }
}
