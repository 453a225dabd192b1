/*
 * Inflates layout certificate_info and holds its root LinearLayout and six child views, found once
 * by id, as fields, so a screen reads and sets them without its own lookups. inflate builds the
 * view tree, attaches it to the parent only when asked, then hands the root to the private
 * constructor, which does every lookup; the root must be a LinearLayout, as the cast in inflate
 * requires.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ir.co.quaberex.dastine.R;

/** View binding of layout certificate_info (written as the view-binding generator would). */
public final class CertificateInfoBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final Button activateButton;
    @NonNull
    public final Button unlockButton;
    @NonNull
    public final TextView subjectText;
    @NonNull
    public final TextView issuerText;
    @NonNull
    public final TextView serialText;
    @NonNull
    public final TextView expiryText;

    /**
     * The fields are final, so a view put in place of one of these after construction is not seen
     * through this binding.
     */
    private CertificateInfoBinding(LinearLayout rootView) {
        this.rootView = rootView;
        activateButton = rootView.findViewById(R.id.activateButton);
        unlockButton = rootView.findViewById(R.id.unlockButton);
        subjectText = rootView.findViewById(R.id.subjectText);
        issuerText = rootView.findViewById(R.id.issuerText);
        serialText = rootView.findViewById(R.id.serialText);
        expiryText = rootView.findViewById(R.id.expiryText);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CertificateInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // With attach false, inflate returns the inflated root itself rather than the parent,
        // which the cast below needs; parent still supplies the root's layout parameters, and
        // attaching is left to addView.
        View root = inflater.inflate(R.layout.certificate_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new CertificateInfoBinding((LinearLayout) root);
    }
}
