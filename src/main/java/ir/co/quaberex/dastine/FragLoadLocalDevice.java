/*
 * A dialog that reuses the wizard message layout to ask one yes-or-no question. "Yes" starts
 * IssueCertificateWizardActivity and then closes the dialog; "No" only closes it. Nothing is
 * stored or returned to the caller.
 */
package ir.co.quaberex.dastine;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ir.co.quaberex.dastine.util.ViewUtils;

/**
 * Offered after the token is initialized: issue a certificate on this device? "Yes" opens the
 * issuance wizard, "No" closes the dialog.
 */
public class FragLoadLocalDevice extends DialogFragment {

    public static FragLoadLocalDevice newInstance() {
        return new FragLoadLocalDevice();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same layout as the wizard message fragments, so the ids txt_title, txt_description,
        // btn_ok and btn_cancel must exist in it.
        View view = inflater.inflate(R.layout.fragment_wizard_message, container, false);
        ((TextView) view.findViewById(R.id.txt_title)).setText(R.string.load_local_device_title);
        ((TextView) view.findViewById(R.id.txt_description)).setText(R.string.load_local_device_message);
        Button yes = view.findViewById(R.id.btn_ok);
        yes.setText(R.string.yes);
        yes.setOnClickListener(v -> {
            ViewUtils.preventDoubleClick(v);
            // The activity is started from the dialog's context before dismiss, while the fragment
            // is still attached; requireContext would throw if it were detached.
            startActivity(new Intent(requireContext(), IssueCertificateWizardActivity.class));
            dismiss();
        });
        Button no = view.findViewById(R.id.btn_cancel);
        no.setText(R.string.no);
        // "No" does nothing beyond closing the dialog.
        no.setOnClickListener(v -> dismiss());
        return view;
    }
}
