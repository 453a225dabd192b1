/*
 * Fills the shared wizard message layout with the failure text and two actions. "Try again" swaps
 * the face check back into the wizard's placeholder; the other button goes to the certificates
 * through openCertificates.
 */
package ir.co.quaberex.dastine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ir.co.quaberex.dastine.util.ViewUtils;

/**
 * Identity check failed or its result could not be verified: try the face check again, or go
 * back to the certificates.
 */
public class FailureFragment extends WizardMessageFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateMessage(inflater, container);
        title.setText(R.string.failure_title);
        description.setText(R.string.failure_description);
        okButton.setText(R.string.try_again);
        okButton.setOnClickListener(v -> {
            ViewUtils.preventDoubleClick(v);
            // The new FaceAuthFragment is created with no arguments set and takes this fragment's
            // place in issueCertPlaceholder.
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.issueCertPlaceholder, new FaceAuthFragment());
            // The transaction is not added to the back stack, so back does not come back to this
            // failure screen.
            transaction.commit();
        });
        cancelButton.setText(R.string.back_to_certificates);
        cancelButton.setOnClickListener(this::openCertificates);
        return view;
    }
}
