/*
 * Screen that reads a CA name and a national code from its launch extras and, when both are
 * present, queues a GET request for the mobile certificates tied to them. The query values are
 * URL-encoded as UTF-8, and the address passes through ServerConfig.url before the shared request
 * queue sends it.
 */
package ir.co.quaberex.dastine;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import ui.dialog.StatusBarUtils;

import taldabex.RequestSingleton;
import ir.co.quaberex.dastine.util.ServerConfig;

public class RevokeDuplicateCertActivity extends AppCompatActivity {

    String caName;
    String nationalCode;

    /**
     * Encoding each value keeps characters such as spaces or & from breaking the query; the
     * checked exception arises only if the charset name is unknown.
     */
    private void requestMobileCerts(String nid, String caName) throws UnsupportedEncodingException {
        String queryString = "caName="+ URLEncoder.encode(caName, "utf-8")
                +"&NationalCode=" + URLEncoder.encode(nid, "utf-8");
        String url = "https://api.certservice.example/api/GetAllMobileCert?" + queryString;

        // 0 is the GET request method
        StringRequest mobileCerts = new StringRequest(Request.Method.GET,ServerConfig.url(url),new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response is currently not processed.
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are currently ignored.
            }
        });

        // The queue sends the request asynchronously, so this method returns before any reply
        // arrives.
        RequestSingleton.getInstance(getApplicationContext()).addToRequestQueue(mobileCerts);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revoke_duplicate_cert);

        StatusBarUtils.setLightStatusBar(this, true);

        // If the extras are missing entirely, both fields stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            caName = extras.getString("caName");
            nationalCode = extras.getString("nid");
        }
        // Without both values there is nothing to ask for.
        if (caName == null || nationalCode == null) {
            return;
        }

        try {
            requestMobileCerts(nationalCode,caName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }
}
