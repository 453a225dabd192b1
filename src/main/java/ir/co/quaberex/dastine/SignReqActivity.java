/*
 * Shows an incoming signing request (owner, subject and an image fetched from the server) and lets
 * the user accept or reject it. onCreate and onNewIntent copy the request's extras into fields and
 * load the image through ImageLoadTask. Meanwhile WebSocketTask probes a local WebSocket service,
 * and SocketListener starts DastineServerService if that connection fails. Accepting clears the
 * app's notifications and hands the URL to ISGActivity, with the signing token appended when one
 * came. Rejecting returns RESULT_CANCELED, and either button finishes this screen.
 */
package ir.co.quaberex.dastine;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.util.ServerConfig;
import ir.co.quaberex.dastine.util.ViewUtils;
import ir.co.quaberex.dastinemodule.service.DastineServerService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import io.github.inflationx.viewpump.ViewPump;

import ui.dialog.StatusBarUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class SignReqActivity extends AppCompatActivity {

    /**
     * Request data copied from the launching intent's extras in onCreate and again in onNewIntent;
     * each is null when its extra is missing.
     */
    String url, subject, owner,imgUrl;
    int dbId;
    Button btnOk, btnCancel;
    ImageView imgSignImage;
    /**
     * Null unless the intent carries "signing_token"; openIsgActivity uses it to choose between
     * the two URL forms.
     */
    String signingToken = null;

    // region Start the local server service when the socket can't connect
    private void startServerService() {
        // Called from SocketListener.onFailure on an OkHttp thread, so it uses the application
        // context and touches no view.
        Intent intent=new Intent(getApplicationContext(), DastineServerService.class);
        ContextCompat.startForegroundService(getApplicationContext(), intent);
    }
    // endregion

    // region Open ISG activity to show sign request
    public void openIsgActivity() {
        // The token is appended to the URL with no separator: url "p/" and token "t" give "p/t"
        // with launchedFromIntent true. With no token the URL is passed unchanged and the flag is
        // false.
        Bundle bundle = new Bundle();
        if (signingToken != null) {
            bundle.putString("url", url+signingToken);
            bundle.putBoolean("launchedFromIntent", true);
        } else {
            bundle.putString("url", url);
            bundle.putBoolean("launchedFromIntent", false);
        }

        new StringBuilder().append("Sign Req URL: ").append(url);
        Intent intent = new Intent(getApplicationContext(), ISGActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

        // Finishing removes this screen from the back stack, so returning from ISGActivity does
        // not show the request again.
        finish();
    }
    // endregion

    // region On OkButton Click

    public void decideLocation(View v) {
        ViewUtils.preventDoubleClick(v);

        // cancelAll removes every notification this app has posted before the request is opened.
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        openIsgActivity();
    }
    // endregion

    // region On CancelButton Click, Set canceled Result
    public void dismiss(View v) {
        // An empty result intent is enough, since a caller that started this screen for a result
        // only needs RESULT_CANCELED.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);

        this.finish();
    }
    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_req);
        StatusBarUtils.setLightStatusBar(this, true);

        // Installs a process-wide ViewPump configuration whose Calligraphy interceptor uses the
        // given font asset as default and R.attr.fontPath as the per-view attribute.
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build())).build());
        final Intent intent = getIntent();

        // Buttons are wired before the extras below are read; the click handlers read url and
        // signingToken only when tapped, so this order works.
        btnOk = findViewById(R.id.btn_ok);
        btnCancel=findViewById(R.id.btn_cancel);
        imgSignImage=findViewById(R.id.imgSignImage);
        // region Initialize Socket

        WebSocketTask webSocketTask = new WebSocketTask();
        // The probe runs in the background and does not wait for the request data; its only
        // visible effect is starting the server service when the socket fails.
        webSocketTask.execute();
        // endregion

        // region Set click listeners for both dialog Buttons
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decideLocation(v);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(v);
            }
        });
        // endregion

        // region Get Data From previous Activity
        owner = intent.getStringExtra("owner");
        new StringBuilder().append("Owner: ").append(owner);
        url = intent.getStringExtra("url");
        new StringBuilder().append("url in SignReqActivity: ").append(url);
        subject = intent.getStringExtra("subject");
        new StringBuilder().append("title: ").append(subject);
        // dbId falls back to 0 when the extra is absent.
        dbId = intent.getIntExtra("dbId", 0);

        imgUrl=intent.getStringExtra("img_url");
        signingToken=intent.getStringExtra("signing_token");

        // imgUrl may be null; the task catches any error and then leaves the image view as it is.
        ImageLoadTask imageLoadTask=new ImageLoadTask(imgUrl,imgSignImage);
        imageLoadTask.execute();
        // endregion

        // region Set Owner & title to Title & Subject Fields
        TextView tvOwner = findViewById(R.id.txtSignOwner);
        TextView tvTitle = findViewById(R.id.txtSignTitle);

        tvOwner.setText(owner);
        tvTitle.setText(subject);
        // endregion
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an existing instance receives a new request and reloads every field and view
        // from it; setIntent is not called, so getIntent() still returns the first intent.
        super.onNewIntent(intent);
        new StringBuilder().append("onNewIntent: ").append(intent.getStringExtra("url"));

        // region Get Data From previous Activity
        owner = intent.getStringExtra("owner");
        new StringBuilder().append("Owner: ").append(owner);
        url = intent.getStringExtra("url");
        new StringBuilder().append("url in onNewIntent in SignReqActivity: ").append(url);
        subject = intent.getStringExtra("subject");
        new StringBuilder().append("title: ").append(subject);
        dbId = intent.getIntExtra("dbId", 0);
        new StringBuilder().append("title: ").append(subject);
        imgUrl=intent.getStringExtra("img_url");
        signingToken=intent.getStringExtra("signing_token");
        new ImageLoadTask(imgUrl,imgSignImage).execute();
        // endregion

        // region Set Owner & title to Title & Subject Fields
        TextView tvOwner = findViewById(R.id.txtSignOwner);
        TextView tvTitle = findViewById(R.id.txtSignTitle);

        tvOwner.setText(owner);
        tvTitle.setText(subject);
        // endregion
    }

    // region Socket Task to initialize Socket
    private class WebSocketTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... request) {

            // newWebSocket returns at once and connects asynchronously, so this task ends
            // immediately and every later step happens in SocketListener on OkHttp's threads.
            OkHttpClient client = new OkHttpClient();

            Request webSocketRequest = new Request.Builder()
                    .url("wss://local.service.example:51357")
                    .build();

            // The WebSocket is not kept: the listener closes it once the reply to GetVersion comes.
            WebSocket ws = client.newWebSocket(webSocketRequest, new SocketListener());
            return null;
        }

        @Override
        protected void onPostExecute(Void bitmap) {
            super.onPostExecute(bitmap);
        }
    }
    // endregion

    // region Socket Class for defining Events of socket, Opening, Closing, Messages, ...
    private final class SocketListener extends WebSocketListener {
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // A failed connect or a later socket error both land here and start the local service;
            // this listener does not retry the socket.
            super.onFailure(webSocket, t, response);
            new StringBuilder().append("Socket Failed: ").append(t.getMessage());

            startServerService();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            new StringBuilder().append("Message Recieved: ").append(text);
            // Code 1000 is the WebSocket normal-closure status; the reply text itself is not used.
            webSocket.close(1000, null);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are ignored.
            super.onMessage(webSocket, bytes);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            // On open, sends a single GetVersion command as JSON text. Replies are seen only by
            // onMessage, which closes the socket.
            webSocket.send("{\n" +
                    "\"command\": \"GetVersion\",\"src\": \"dastine.apk\",\"info\": \"CLIENT_INFO_PLACEHOLDER\"}");
        }
    }
    // endregion
    public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * url is the image path passed through ServerConfig.url; imageView receives the decoded
         * bitmap on the UI thread.
         */
        private final String url;
        private final ImageView imageView;

        public ImageLoadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                URL urlConnection = new URL(ServerConfig.url(url));
                HttpURLConnection connection = (HttpURLConnection) urlConnection
                        .openConnection();
                connection.setDoInput(true);

                connection.connect();
                InputStream input = connection.getInputStream();

                // Create readers to read in inputStream
                // Input stream to text
                InputStreamReader isReader = new InputStreamReader(input);

                // use buffered reader to process
                BufferedReader bReader = new BufferedReader(isReader);

                // Create StringBuffer and read string from reader
                StringBuffer sBuffer = new StringBuffer();
                String inputString = null;
                // readLine drops line terminators, so a Base64 body split across lines is joined
                // into one string.
                while ((inputString = bReader.readLine()) != null) {
                    sBuffer.append(inputString);
                }
                bReader.close();
                connection.disconnect();
                new StringBuilder().append("Image: ").append(sBuffer);
                String image=sBuffer.toString();
                // Keeps only what follows the last "base64," marker of a data URI. If the marker
                // is absent, lastIndexOf gives -1, so -1 + 7 = 6 and the first six characters are
                // dropped.
                String base64 = image.substring(image.lastIndexOf("base64,") + 7);
                byte[] decodedString;
                // Both branches decode with android.util.Base64 in DEFAULT mode; one passes the
                // String, the other its bytes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    decodedString = android.util.Base64.decode(base64,Base64.DEFAULT);
                } else {
                    decodedString=Base64.decode(base64.getBytes(), Base64.DEFAULT);
                }
                // decodeByteArray returns null when the bytes are not a supported image, which
                // onPostExecute treats like an error.
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                return bitmap;
            } catch (Exception e) {
                // A bad URL, a network error or invalid Base64 (IllegalArgumentException) all end
                // here and yield null.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            super.onPostExecute(result);
            // Runs on the UI thread; a null result leaves whatever image the view already shows.
            if (result != null) {
                imageView.setImageBitmap(result);
            }

        }
    }
}
