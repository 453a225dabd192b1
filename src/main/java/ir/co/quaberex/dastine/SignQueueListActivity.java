/*
 * Shows the user's queue of pending signing requests, refreshes it from the server every seven
 * seconds, and lets the user swipe a row to remove that request or tap it to open the signing
 * screen. Each network call serializes a request with Gson and signs its UTF-8 bytes with
 * ViewUtils. The call then sends the signature with a device id built from the bank id and the
 * stored license. The notifications list and the requestInProgress flag are shared by the poll
 * callback, the swipe handler and the removal callbacks. onCreate sets up pollHandler and
 * pollRunnable, which the lifecycle methods use, and schedules a spoken hint after two seconds.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ir.co.quaberex.dastine.model.webservice.ActivationApi;
import ir.co.quaberex.dastine.model.webservice.GetSigningListRequest;
import ir.co.quaberex.dastine.model.webservice.NotificationApi;
import ir.co.quaberex.dastine.model.webservice.NotificationItem;
import ir.co.quaberex.dastine.model.webservice.RemoveFromQueueRequest;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.model.webservice.results.GetSigningListResponse;
import ir.co.quaberex.dastine.model.webservice.results.RemoveFromQueueResponse;
import ir.co.quaberex.dastine.util.AppConfig;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;
import ir.co.quaberex.dastine.util.SwipeDeleteCallback;
import ir.co.quaberex.dastine.util.ViewUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import ui.adapter.NotificationAdapter;

import ui.feedback.SnackbarUtils;

import ui.dialog.StatusBarUtils;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Call;

public class SignQueueListActivity extends AppCompatActivity implements NotificationAdapter.ItemClickListener {

    /**
     * A new adapter is built on every successful poll, so the removal callbacks work on whichever
     * adapter is current when they run.
     */
    NotificationAdapter queueAdapter;
    RecyclerView recyclerView;
    ItemTouchHelper itemTouchHelper;
    /**
     * Each successful poll replaces this list, and the swipe handler and removeFromQueue index
     * into it by adapter position, so it has to match what the adapter shows.
     */
    List<NotificationItem> notifications = new ArrayList<>();
    Gson gson;

    /**
     * Posted two seconds after onCreate to start the hint automatically, and removed in onDestroy.
     */
    private Runnable hintRunnable;
    ConstraintLayout rootLayout;
    private Handler mainHandler;

    /**
     * Only removal checks this flag; polling ignores it, so a poll can replace the list while a
     * removal is pending.
     */
    boolean requestInProgress = false;
    /**
     * Produces the signature sent with each request from the JSON bytes.
     */
    ViewUtils requestEncryptor;
    ProgressDialog progressDialog;
    /**
     * The swipe directions handed to SwipeDeleteCallback; the field is static, so every instance
     * of this screen shares it.
     */
    public static int swipeDirs = 1;

    /**
     * Runs one fetch and then reschedules itself; the lifecycle methods remove it and post it
     * again to pause and resume polling.
     */
    Runnable pollRunnable;
    Handler pollHandler;
    ActivationApi activationApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_queue);
        StatusBarUtils.setLightStatusBar(this, true);

        rootLayout = findViewById(R.id.sing_queue_root);
        requestEncryptor = new ViewUtils();
        // With HTML escaping off, characters such as <, >, & and = stay literal in the JSON whose
        // bytes are signed.
        gson = new GsonBuilder().disableHtmlEscaping().create();
        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        try {

            // The callback only reacts to swipes; an item leaves the list only after the server
            // confirms the removal.
            SwipeDeleteCallback swipeDeleteCallback = new SwipeDeleteCallback(getApplicationContext(), swipeDirs) {
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // This flag blocks a second removal while one is pending. The network callbacks
                    // of removeFromQueue clear it, and so does a failure to build the request.
                    if (!requestInProgress) {
                        requestInProgress = true;
                        showProgressDialog("لطفا منتظر بمانید...");

                        NotificationItem item = notifications.get(viewHolder.getAdapterPosition());
                        try {
                            // The position is also captured by the removal callbacks, which use it
                            // to redraw the row when the removal fails.
                            removeFromQueue(viewHolder, viewHolder.getAdapterPosition());
                        } catch (UnrecoverableEntryException e) {
                            // Each catch undoes what the swipe began, hiding the dialog and
                            // clearing the flag, because no network callback will run for a
                            // request that was never sent.
                            if (progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                            requestInProgress = false;
                            e.printStackTrace();
                        } catch (CertificateException e) {
                            if (progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                            requestInProgress = false;
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            if (progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                            requestInProgress = false;
                            e.printStackTrace();
                        } catch (KeyStoreException e) {
                            if (progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                            requestInProgress = false;
                            e.printStackTrace();
                        } catch (IOException e) {
                            if (progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                            requestInProgress = false;
                            e.printStackTrace();
                        } catch (SignatureException e) {
                            if (progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                            requestInProgress = false;
                            e.printStackTrace();
                        } catch (InvalidKeyException e) {
                            if (progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                            requestInProgress = false;
                            e.printStackTrace();
                        }


                    }
                }

            };
            // Attaching the helper enables swiping on the list; if anything in this block throws,
            // the empty catch leaves the list without swipe-to-remove.
            itemTouchHelper = new ItemTouchHelper(swipeDeleteCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        } catch (Exception e) {

        }
        AppCompatImageView ivPlayHint = findViewById(R.id.ivPlayHint);
        // The icon is set to the off state only when the stored choice is off; otherwise it stays
        // as the layout set it.
        if (!AutoPlayPrefs.isAutoPlayEnabled(this.getApplicationContext()))
            ivPlayHint.setImageResource(R.drawable.volume_off);
        // Polling starts before mainHandler is created, and the first fetch is posted at once.
        startPolling();
        mainHandler = new Handler(Looper.getMainLooper());
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                // The attached check skips the click if the view has left the window during the
                // two seconds, and the preference is read again in case it changed.
                if (recyclerView.isAttachedToWindow() && AutoPlayPrefs.isAutoPlayEnabled(getApplicationContext())) {
                    // performClick runs the icon's click handler, so an automatic start takes the
                    // same path as a user tap.
                    findViewById(R.id.ivPlayHint).performClick();
                }
            }
        };

        mainHandler.postDelayed(hintRunnable, 2000);
    }

    private void startPolling() {
        try {
            activationApi = RetrofitHelper.INSTANCE.getInstance().create(ActivationApi.class);
            // The no-argument Handler binds to the looper of the calling thread, here the one
            // running onCreate.
            pollHandler = new Handler();

            pollRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        fetchSigningList();

                    } catch (UnrecoverableEntryException e) {
                        e.printStackTrace();
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (KeyStoreException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SignatureException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        // keep polling on unexpected errors
                    } finally {
                        // Rescheduling sits in finally, so a failure to build one request never
                        // stops the seven-second loop; each tick enqueues a new call without
                        // waiting for the previous one to finish.
                        pollHandler.postDelayed(this, 7000);
                    }
                }
            };

            pollHandler.post(pollRunnable);
        } catch (Exception e) {
            // This is reached only if creating the API or the handler throws, and in that case no
            // poll is scheduled.
            SnackbarUtils.showSnackbar(this, "خطا در بروزرسانی لیست امضا!", rootLayout, R.drawable.snackbar_red_bg);
        }
    }

    private void fetchSigningList() throws UnrecoverableEntryException, NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, InvalidKeyException, SignatureException {

        // The request carries the user's national id taken from the app's stored body, and its
        // second field is left null.
        String user_id = MyApp.getBody().getNationalid();
        GetSigningListRequest request = new GetSigningListRequest(user_id,
                null);
        String json = gson.toJson(request);
        // Newlines, carriage returns and tabs are removed from the signature so it travels as a
        // single line.
        String jsonEncrypted =
                requestEncryptor.sign(
                                json.getBytes(StandardCharsets.UTF_8))
                        .replaceAll("\n", "")
                        .replaceAll("\r", "")
                        .replaceAll("\t", "");
        // Example: a bank id of 12 and a license of ab give the device id 12-ab.
        String deviceId = AppConfig.DEFAULT.getBankId() + "-" + AppStorage.getLicense2(this);


        NotificationApi notificationApi = RetrofitHelper.INSTANCE.getInstance().create(NotificationApi.class);
        // The request object is passed in addition to the signature, so the JSON built above
        // serves only as signing input.
        Call<GetSigningListResponse> queueListResponse = notificationApi.getSigningList(deviceId, jsonEncrypted, request);
        queueListResponse.enqueue(new Callback<GetSigningListResponse>() {
            @Override
            public void onResponse(Call<GetSigningListResponse> call, Response<GetSigningListResponse> response) {

                // An HTTP error, a failure reported by the server and a successful reply each take
                // a separate branch, and only the last one changes the list.
                if (response.isSuccessful()) {
                    if (response.body().isSuccess()) {
                        response.body().getNotificationList();
                        if (response.body().getNotificationList() != null) {
                            // The server's list replaces the old one and a fresh adapter is set,
                            // so the view shows the server's current queue.
                            notifications = response.body().getNotificationList();
                            notifications.toString();
                            queueAdapter = new NotificationAdapter(getApplicationContext(), notifications);
                            queueAdapter.setItemClickListener(SignQueueListActivity.this);
                            recyclerView.setAdapter(queueAdapter);

                        } else {
                            // When the server sends no list, the adapter gets null while the
                            // notifications field keeps its previous contents.
                            queueAdapter = new NotificationAdapter(getApplicationContext(), null);
                            recyclerView.setAdapter(queueAdapter);

                        }
                    } else {
                        // The server's own error message is shown unchanged.
                        SnackbarUtils.showSnackbar(SignQueueListActivity.this, response.body().getErrorMessage(), rootLayout, R.drawable.snackbar_red_bg);

                    }
                } else {

                    SnackbarUtils.showSnackbar(SignQueueListActivity.this, "عملیات با خطا روبرو شد. لطفاً دوباره امتحان کنید", rootLayout, R.drawable.snackbar_red_bg);

                }
            }


            @Override
            public void onFailure(Call<GetSigningListResponse> call, Throwable t) {

                // A network failure only shows a message; the next poll tick tries again.
                SnackbarUtils.showSnackbar(SignQueueListActivity.this, "عملیات با خطا روبرو شد. لطفاً دوباره امتحان کنید", rootLayout, R.drawable.snackbar_red_bg);

            }
        });
    }

    /**
     * Ignores the prepared player it receives and starts the shared player from SoundPlayer.
     */
    private static void onHintPrepared(MediaPlayer player) {
        SoundPlayer.getPlayer().start();
    }

    private void showProgressDialog(String message) {
        // A new dialog is created on each call and stored in the field that the swipe catches and
        // the removal callbacks cancel.
        progressDialog = new ProgressDialog(this);
        // Because it is not cancelable, the user cannot dismiss it while a removal is pending, and
        // only the code closes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setDimAmount(0.3f);
        }
        progressDialog.show();
    }

    private void removeFromQueue(RecyclerView.ViewHolder holder, int position) throws UnrecoverableEntryException, NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, InvalidKeyException, SignatureException {
        // The request is identified by its signing token, and the second argument is always 0
        // here.
        RemoveFromQueueRequest request = new RemoveFromQueueRequest(notifications.get(position).getSigningToken(), 0);
        AppStorage.getLicense2(this);
        String json = gson.toJson(request);
        String jsonEncrypted =
                requestEncryptor.sign(
                                json.getBytes(StandardCharsets.UTF_8))
                        .replaceAll("\n", "")
                        .replaceAll("\r", "")
                        .replaceAll("\t", "");

        // Same device id format as in fetchSigningList.
        String deviceId = AppConfig.DEFAULT.getBankId() + "-" + AppStorage.getLicense2(this);

        NotificationApi notificationApi = RetrofitHelper.INSTANCE
                .getInstance()
                .create(NotificationApi.class);

        Call<RemoveFromQueueResponse> call = notificationApi.deleteNotifFromQueue(deviceId, jsonEncrypted, request);
        call.enqueue(new Callback<RemoveFromQueueResponse>() {
            @Override
            public void onResponse(Call<RemoveFromQueueResponse> call, Response<RemoveFromQueueResponse> response) {
                // Any exception in this callback, such as one from a null body, is swallowed so
                // the response cannot crash the activity.
                try {
                    // The flag and the dialog are reset before any branch, so an error later in
                    // the callback cannot leave the screen blocked.
                    requestInProgress = false;
                    if (progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    if (response.isSuccessful()) {
                        if (response.body().isSuccess()) {
                            notifications.get(position).getId();
                            // Removal uses the holder's current adapter position, which can differ
                            // from position if the list changed while the request ran.
                            notifications.remove(holder.getAdapterPosition());
                            queueAdapter.notifyItemRemoved(holder.getAdapterPosition());
                        } else {
                            // The swiped row is drawn again, as the request stays in the queue.
                            queueAdapter.notifyItemChanged(position);
                            SnackbarUtils.showSnackbar(SignQueueListActivity.this, response.body().getErrorMessage(), rootLayout, R.drawable.snackbar_red_bg);

                        }
                    } else {
                        queueAdapter.notifyItemChanged(position);
                        SnackbarUtils.showSnackbar(SignQueueListActivity.this, "عملیات با خطا روبرو شد. لطفاً دوباره امتحان کنید", rootLayout, R.drawable.snackbar_red_bg);

                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(Call<RemoveFromQueueResponse> call, Throwable t) {
                // On a network failure the same cleanup runs and the swiped row is redrawn,
                // leaving the item in place.
                requestInProgress = false;
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                queueAdapter.notifyItemChanged(position);
                SnackbarUtils.showSnackbar(SignQueueListActivity.this, "عملیات با خطا روبرو شد. لطفاً دوباره امتحان کنید", rootLayout, R.drawable.snackbar_red_bg);

            }
        });
    }

    @Override
    public void onItemClick(View view, int position, NotificationItem item) {
        Intent intent = new Intent(this, SignReqActivity.class);
        // Any playing hint is stopped before this screen is left.
        SoundPlayer.release();
        // With CLEAR_TOP, if a signing screen already exists in the task, the activities above it
        // are closed and it receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extras carry the item's owner, link, subject, id and image link for the signing
        // screen.
        intent.putExtra("owner", item.getOwner());
        intent.putExtra("url", item.getSingURL());
        intent.putExtra("subject", item.getSubject());
        intent.putExtra("dbId", item.getId());
        intent.putExtra("img_url", item.getImageURL());

        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps a pending automatic hint from firing after the screen is gone.
        mainHandler.removeCallbacks(hintRunnable);
        SoundPlayer.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The poll loop that onPause stopped starts again; the first resume replaces the post
        // from onCreate.
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.post(pollRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling pauses while the screen is not in the foreground, and onResume posts it again.
        pollHandler.removeCallbacks(pollRunnable);
        SoundPlayer.release();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the callback again here is harmless, since removing one that is not queued does
        // nothing.
        pollHandler.removeCallbacks(pollRunnable);
        SoundPlayer.release();
    }

    public void playOrStopHint(View view) {
        AppCompatImageView ivPlayHint = (AppCompatImageView) view;
        try {
            // If the hint is playing it is stopped and auto-play is stored as off; otherwise
            // playback starts and auto-play is stored as on, so the next visit follows the user's
            // last choice.
            if (SoundPlayer.getPlayer().isPlaying()) {
                SoundPlayer.resetPlayer();
                ivPlayHint.setImageResource(R.drawable.volume_off);
                AutoPlayPrefs.setAutoPlayEnabled(this.getApplicationContext(), false);

            } else

            {
                // The file is prepared asynchronously, and onHintPrepared starts playback once it
                // is ready.
                SoundPlayer.play(this, "m5.mpeg", mp -> onHintPrepared(mp));
                ivPlayHint.setImageResource(R.drawable.volume_high);
                AutoPlayPrefs.setAutoPlayEnabled(this.getApplicationContext(), true);
            }


        } catch (Exception e) {
            // An error from the player before the icon update leaves both the icon and the
            // preference as they were.
            e.printStackTrace();

        }

    }
}
