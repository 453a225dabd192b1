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

import ir.co.quaberex.dastine.util.ViewUtils;

/**
 * Payment not done (the payment check routed to the bank gateway, whose name comes in
 * ORDER_ID_TAG; or the gateway reported a failed payment): says so and goes back to the certificates.
 */
public class ErrorFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_message, container, false);
        TextView title = view.findViewById(R.id.txt_title);
        TextView description = view.findViewById(R.id.txt_description);
        Button okButton = view.findViewById(R.id.btn_ok);
        Button cancelButton = view.findViewById(R.id.btn_cancel);
        title.setText(R.string.error_title);
        String provider = getArguments() == null ? null : getArguments().getString("ORDER_ID_TAG");
        description.setText(getString(R.string.error_description)
                + (provider == null || provider.isEmpty() ? "" : "\nدرگاه پرداخت: " + provider));
        okButton.setText(R.string.back_to_certificates);
        okButton.setOnClickListener(this::openCertificates);
        cancelButton.setVisibility(View.GONE);
        return view;
    }

    private void openCertificates(View view) {
        ViewUtils.preventDoubleClick(view);
        startActivity(new Intent(requireContext(), CertificateActivity.class));
        requireActivity().finish();
    }
}
