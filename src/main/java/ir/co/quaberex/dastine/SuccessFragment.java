/*
 * A one-button message step: its button replaces the wizard's placeholder with
 * IssueCertificateFragment. The cancel button is hidden, so the only way on is issuing.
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
 * Identity verified (the e-KYC result was signed and positive): goes on to issuing the
 * certificate for the stored request.
 */
public class SuccessFragment extends WizardMessageFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateMessage(inflater, container);
        title.setText(R.string.success_title);
        description.setText(R.string.success_description);
        okButton.setText(R.string.wizard_next);
        okButton.setOnClickListener(v -> {
            ViewUtils.preventDoubleClick(v);
            Fragment issue = new IssueCertificateFragment();
            // The same Bundle this step received is passed on unchanged, so the issuing step sees
            // whatever the previous step put in it.
            issue.setArguments(getArguments());
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.issueCertPlaceholder, issue);
            transaction.commit();
        });
        cancelButton.setVisibility(View.GONE);
        return view;
    }
}
