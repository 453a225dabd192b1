package ir.co.quaberex.dastine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import ir.co.quaberex.dastine.util.ViewUtils;

/**
 * Opened by the certificate list's button: offers to issue a new certificate, which goes through
 * CertificateActivity.issueCertificate (token initialized and network checks, then the wizard).
 */
public class CertChooserDialog extends DialogFragment {

    public static CertChooserDialog getInstance() {
        return new CertChooserDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_cert_chooser, container, false);
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            ViewUtils.preventDoubleClick(v);
            dismiss();
            ((CertificateActivity) requireActivity()).issueCertificate(v);
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        return view;
    }
}
