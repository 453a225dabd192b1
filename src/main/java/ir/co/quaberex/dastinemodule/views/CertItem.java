/*
 * Provides a list row view that inflates the cert_item layout and sizes itself to nearly the
 * screen width for a RecyclerView. It shows a certificate's subject, issuer and expiry date. bind
 * fills the texts and picks a normal or warning border from the certificate's validity. When a
 * listener is given, clicks pass the last bound certificate to it.
 */
package ir.co.quaberex.dastinemodule.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import certificates.CertificateInfo;

import listeners.OnCertificateClickListener;

import ir.co.quaberex.dastine.R;

import vkeyone.X509Certificate2;

public class CertItem extends RelativeLayout {
    Context context;
    TextView subjectText, issuerText, validDateText;
    LinearLayout rootLayout;
    OnCertificateClickListener callback;
    X509Certificate2 certificate;
    View.OnClickListener itemClickListener;

    public CertItem(Context context) {
        this(context, null);
    }

    /**
     * Clicks are wired only when a listener is passed, so onItemClicked never runs with a null
     * callback.
     */
    public CertItem(Context context, OnCertificateClickListener clickListener) {
        super(context);
        itemClickListener = this::onItemClicked;

        this.context = context;
        initViews();

        if (clickListener != null) {
            callback = clickListener;
            setOnClickListener(itemClickListener);
        }
    }


    private void initViews() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.cert_item, this, true);

        subjectText = findViewById(R.id.tv_subject);
        issuerText = findViewById(R.id.tv_issuer);
        validDateText = findViewById(R.id.tv_valid_date);
        rootLayout = findViewById(R.id.root);
        float density = getResources().getDisplayMetrics().density;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // Width is the screen width minus 45 times the density rounded to a whole number; for
        // example 1080 px at density 2.75 rounds to 3 and gives 1080 - 135 = 945 px.
        int myWidth = width - (Math.round(density) * 45);

        v.setLayoutParams(new RecyclerView.LayoutParams(myWidth, LayoutParams.WRAP_CONTENT));
    }

    private void onItemClicked(View v) {
        // certificate stays null until bind receives a non-null certificate, so a click before
        // that passes null.
        callback.onCertificateClicked(certificate);
    }

    public void bind(X509Certificate2 cert, int position, Object callback) {
        // A null certificate leaves the view unchanged, so a recycled row keeps showing, and
        // reporting on click, its previous certificate.
        if (cert == null) return;

        this.certificate = cert;
        // Each field is written only when its source is non-null; otherwise the text from an
        // earlier bind remains.
        if (certificate.getCertificate().getSubjectDN() != null)
            subjectText.setText(CertificateInfo.getSubjectName(certificate.getCertificate()));

        if (certificate.getCertificate().getIssuerDN() != null)
            issuerText.setText(CertificateInfo.getIssuerName(certificate.getCertificate()));

        if (certificate.getCertificate().getNotAfter() != null)
            validDateText.setText(CertificateInfo.getExpiryDate(certificate.getCertificate()));

        // The border is set on every bind, so a recycled row does not keep the warning state of an
        // earlier certificate.
        rootLayout.setBackgroundResource(CertificateInfo.isValid(certificate.getCertificate()) ? R.drawable.border_cluster : R.drawable.border_cluster_warning);
    }
}
