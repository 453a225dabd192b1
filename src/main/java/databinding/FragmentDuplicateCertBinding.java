/*
 * Inflates layout fragment_duplicate_cert and holds its root LinearLayout and six views, four
 * texts and two buttons, as final fields filled once at construction. inflate builds the tree,
 * attaches it to the parent only when attachToParent is set, and casts the root to LinearLayout
 * for the private constructor, which looks each view up by id.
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

/**
 * View binding of layout fragment_duplicate_cert (written as the view-binding generator would).
 * certExpiryDateTv is nullable, as for a view that only some layout variants have.
 */
public final class FragmentDuplicateCertBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView certType;
    @NonNull
    public final TextView certSubjectName;
    @NonNull
    public final TextView certIssuer;
    @Nullable
    public final TextView certExpiryDateTv;
    @NonNull
    public final Button issueCertBtn;
    @NonNull
    public final Button exitBtn;

    private FragmentDuplicateCertBinding(LinearLayout rootView) {
        this.rootView = rootView;
        certType = rootView.findViewById(R.id.certType);
        certSubjectName = rootView.findViewById(R.id.certSubjectName);
        certIssuer = rootView.findViewById(R.id.certIssuer);
        // findViewById gives null when the inflated layout has no view with this id; the field
        // keeps that null, so any code reading certExpiryDateTv must check it first.
        certExpiryDateTv = rootView.findViewById(R.id.certExpiryDateTv);
        issueCertBtn = rootView.findViewById(R.id.issueCertBtn);
        exitBtn = rootView.findViewById(R.id.exitBtn);
    }

    /**
     * The inflated root, the view a host shows or returns as its content.
     */
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentDuplicateCertBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent gives the root its layout parameters, but attach is false so inflate returns the
        // root itself for the cast; addView attaches it only on request.
        View root = inflater.inflate(R.layout.fragment_duplicate_cert, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FragmentDuplicateCertBinding((LinearLayout) root);
    }
}
