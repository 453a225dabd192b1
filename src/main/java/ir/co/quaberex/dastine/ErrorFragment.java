package ir.co.quaberex.dastine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * Payment not done (the payment check routed to the bank gateway, whose name comes in
 * ORDER_ID_TAG; or the gateway reported a failed payment): says so and goes back to the certificates.
 */
public class ErrorFragment extends WizardMessageFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateMessage(inflater, container);
        title.setText(R.string.error_title);
        String provider = getArguments() == null ? null : getArguments().getString("ORDER_ID_TAG");
        description.setText(getString(R.string.error_description)
                + (provider == null || provider.isEmpty() ? "" : "\nدرگاه پرداخت: " + provider));
        okButton.setText(R.string.back_to_certificates);
        okButton.setOnClickListener(this::openCertificates);
        cancelButton.setVisibility(View.GONE);
        return view;
    }
}
