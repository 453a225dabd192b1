/*
 * Shows the waiting step of the issuing wizard on the shared fragment_wizard_message layout,
 * relabelling its title, description and two buttons. Check posts the tracking code to IsApproved
 * through Volley under a modal progress dialog; a true ResultCode swaps issueCertPlaceholder to
 * IssueCertificateFragment with this fragment's arguments, while a false one or a network error
 * shows a red snackbar. The host must be IssueCertificateWizardActivity, which showMessage casts
 * to. The other button leaves the wizard for CertificateActivity.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ir.co.quaberex.dastine.util.ViewUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

import ui.feedback.SnackbarUtils;

/**
 * The request waits for an operator's approval (profiles that need approval and no face check).
 * "Check" asks the server (IsApproved, as FaceAuthFragment does); an approved request goes on to
 * IssueCertificateFragment.
 */
public class ApprovalFragment extends Fragment {
    /**
     * Created anew on each check and cancelled in both the success and the error callback.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_message, container, false);
        ((TextView) view.findViewById(R.id.txt_title)).setText(R.string.approval_title);
        ((TextView) view.findViewById(R.id.txt_description)).setText(R.string.approval_description);
        Button checkButton = view.findViewById(R.id.btn_ok);
        checkButton.setText(R.string.approval_check);
        checkButton.setOnClickListener(v -> {
            ViewUtils.preventDoubleClick(v);
            checkApproval();
        });
        Button backButton = view.findViewById(R.id.btn_cancel);
        backButton.setText(R.string.back_to_certificates);
        backButton.setOnClickListener(v -> {
            // Finishing the wizard host keeps Back on the certificate list from coming back to
            // this step.
            startActivity(new Intent(requireContext(), CertificateActivity.class));
            requireActivity().finish();
        });
        return view;
    }

    /**
     * Uses the TRACKING_CODE argument when present and non-empty; with no arguments, no key or an
     * empty value, the code saved in AppStorage is sent instead.
     */
    private String trackingCode() {
        Bundle args = getArguments();
        String code = args == null ? null : (String) args.getSerializable("TRACKING_CODE");
        return code == null || code.isEmpty() ? AppStorage.getTrackingCode(requireContext()) : code;
    }

    private void checkApproval() {
        JSONObject body = new JSONObject();
        try {
            body.put("trackingCode", String.valueOf(trackingCode()));
        } catch (JSONException e) {
            return;
        }
        progressDialog = new ProgressDialog(requireActivity());
        // Not cancelable, so the user waits for a reply or the timeout before tapping again.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading_message));
        progressDialog.show();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                ServerConfig.url("https://api.service.example/api/IsApproved"), body,
                response -> {
                    progressDialog.cancel();
                    // optBoolean gives false when ResultCode is missing or unreadable as a
                    // boolean, so such a reply counts as not approved yet.
                    if (response.optBoolean("ResultCode")) {
                        Fragment issue = new IssueCertificateFragment();
                        // The same arguments bundle goes on, so the next step sees the same
                        // TRACKING_CODE argument, if any.
                        issue.setArguments(getArguments());
                        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                        // Replaced without adding to the back stack, so Back does not return to
                        // this step.
                        transaction.replace(R.id.issueCertPlaceholder, issue);
                        transaction.commit();
                    } else {
                        showMessage("درخواست شما هنوز تایید نشده است.");
                    }
                },
                error -> {
                    progressDialog.cancel();
                    showMessage("لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید!");
                });
        // 90 s timeout and one retry with multiplier 1.0: the retry waits 90000 + 90000 × 1.0 =
        // 180000 ms, so the error callback can come up to 270 s after the tap.
        request.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0f));
        Volley.newRequestQueue(requireActivity()).add(request);
    }

    private void showMessage(String message) {
        // Both failure paths anchor a red snackbar on the wizard host's drawerLayout.
        SnackbarUtils.showSnackbar(requireActivity(), message,
                ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
    }
}
