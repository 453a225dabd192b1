/*
 * Activity that lists the certificates Crypto reports and reloads the list whenever the NFC reader
 * accepts a tag intent. onCreate wires the RecyclerView to one adapter, takes App.crypto, hands
 * the launch intent to the reader and prepares the foreground-dispatch parameters. onResume starts
 * DastineServerService, enables dispatch and reloads; onPause disables dispatch. Tags found while
 * resumed reach this same instance through onNewIntent because the pending intent is single-top.
 */
package ir.co.quaberex.dastine;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.model.GenericRecyclerAdapter;
import ir.co.quaberex.dastine.model.Section;
import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinemodule.App;
import ir.co.quaberex.dastinemodule.service.DastineServerService;

import java.util.ArrayList;
import java.util.List;

import io.github.inflationx.viewpump.ViewPump;

import ui.dialog.StatusBarUtils;

import vkeyone.X509Certificate2;

public class IdinCertificates extends AppCompatActivity {

    Crypto crypto;
    RecyclerView certList;

    /**
     * Created once and reused: loadCertificates clears and refills it, so the RecyclerView never
     * needs a new adapter.
     */
    GenericRecyclerAdapter adapter = new GenericRecyclerAdapter();
    private NfcAdapter nfcAdapter = null;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;
    private String[][] techLists;

    /**
     * Clears the adapter first, so an empty result or an exception leaves the list empty rather
     * than stale. Entries that are null or have a null subject DN are skipped. If getCertificate
     * itself returns null, the resulting exception aborts the whole load.
     */
    private void loadCertificates() {
        try {
            adapter.clearData();
            List<X509Certificate2> certs = crypto.listCertificates("", "");
            // On a null or empty list the method returns with the adapter cleared and leaves the
            // RecyclerView's visibility as it was.
            if (certs != null && certs.size() != 0) {
                certList.setVisibility(View.VISIBLE);
                List<X509Certificate2> shownCerts = new ArrayList<>();
                for (int i = 0; i < certs.size(); i++) {
                    if ((certs.get(i)!= null && certs.get(i).getCertificate().getSubjectDN() != null))
                    {
                        shownCerts.add(certs.get(i));
                    }
                }
                adapter.setSections(Section.CertItem(shownCerts));
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), IdinActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idin_certificates);
        StatusBarUtils.setLightStatusBar(this, true);
        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(
                                new CalligraphyInterceptor(
                                        new CalligraphyConfig.Builder()
                                                .setDefaultFontPath("fonts/desired_font.ttf")
                                                .setFontAttrId(R.attr.fontPath)
                                                .build()
                                )
                        )
                        .build()
        );

        certList = findViewById(R.id.recycleView);
        certList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        certList.setAdapter(adapter);
        // Must be assigned before handleIntent, which reaches the NFC reader through crypto.
        crypto = App.crypto;
        handleIntent(getIntent());
        setupNfcForeground();
    }

    private void setupNfcForeground() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // From Android 12 a mutability flag is mandatory; mutable lets the system add the tag
        // extras to the delivered intent.
        int pendingIntentFlags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;

        // Single-top makes a tag found while this screen is on top arrive in onNewIntent instead
        // of starting a second instance.
        Intent intent = new Intent(getApplicationContext(), getClass())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, intent, pendingIntentFlags
        );

        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        try {
            tech.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        intentFilters = new IntentFilter[] { tech, };

        // Restricts technology-based dispatch to IsoDep (ISO 14443-4) tags.
        techLists = new String[][] { new String[] { IsoDep.class.getName() } };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new intent only triggers a reload when the NFC reader reports that it handled the tag.
        if (handleIntent(intent)) {
            loadCertificates();
        }
    }

    /**
     * In onCreate the returned flag is ignored, since onResume loads the certificates anyway.
     */
    public boolean handleIntent(Intent i) {
        setIntent(i);
        return crypto.getNfcReader().handleTagIntent(i);
    }

    public void enableForegroundDispatch() {
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started on every resume; startForegroundService requires the service to enter the
        // foreground soon after it starts.
        Intent ds = new Intent(this, DastineServerService.class);
        ContextCompat.startForegroundService(this, ds);
        // Foreground dispatch can only be enabled while the activity is resumed, which is why it
        // is called here and paired with onPause.
        enableForegroundDispatch();
        loadCertificates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dispatch enabled in onResume ends before the activity leaves the foreground.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }
}
