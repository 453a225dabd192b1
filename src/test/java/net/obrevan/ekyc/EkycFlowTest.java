/*
 * Drives the e-KYC screens through Robolectric against an EkycServer on a free port, with the
 * camera replaced by one that returns a 60x80 bitmap. A flow goes from StartFaEkyc to
 * firstStarterActivity, which loads a caller's steps and asks for permissions, then through the
 * step screens, and ends in a callback intent carrying token and tokenSignature. The tests then
 * read the server's session state and uploads. Server answers arrive on other threads, so await
 * and awaitStarted run the main looper until the expected state or started screen appears. The
 * helpers chain in order: firstStarterWith, afterPermissions, start.
 */
package net.obrevan.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import com.google.gson.Gson;
import net.obrevan.ekyc.ResponseUtils.ResultClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import android.media.MediaMetadataRetriever;

import camera.CameraController;
import ir.co.quaberex.dastine.R;
import standin.EkycServer;

/** The e-KYC flows from their start screens against the stand-in e-KYC server; the test is the host. */
@RunWith(RobolectricTestRunner.class)
public class EkycFlowTest {
    /**
     * An intent URI for the callback. The {token} and {tokenSignature} placeholders become string
     * extras, and the action opens MainActivity.
     */
    private static final String CALLBACK = "intent:#Intent;action=net.obrevan.ekyc.MainActivity;"
            + "category=android.intent.category.DEFAULT;category=android.intent.category.BROWSABLE;"
            + "S.token={token};S.tokenSignature={tokenSignature};end";
    private EkycServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; server.url() reports it to the screens.
        server = new EkycServer(0);
        // the device's camera: a grey picture from either lens
        CameraController.setCamera(facing -> Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888));
    }

    @After
    public void tearDown() {
        server.stop();
        CameraController.setCamera(null);
    }

    @Test
    public void signatureStepEndsInTheCallbackWithASignedResult() throws Exception {
        // Caller "C1" with flags (true, false, false) leads to the signature step. issueToken
        // returns the token at index 0, also the session key, and its signature at index 1.
        server.provider("C1", true, false, false);
        String[] token = server.issueToken("C1", CALLBACK);
        Activity sign = start(firstStarterWith(token), LiveNessSignActivity.class);

        ((LiveNessSignActivity) sign).doSighn(null);
        // Takes the pad screen opened for a result.
        Intent padIntent = shadowOf(sign).getNextStartedActivityForResult().intent;
        // Clears the plain started-activity queue, so that awaitStarted(sign) later finds the
        // callback rather than an earlier start.
        shadowOf(sign).getNextStartedActivity();
        LiveNessDoSignActivity pad = Robolectric.buildActivity(LiveNessDoSignActivity.class, padIntent).setup().get();
        // One drawn stroke lets the pad return RESULT_OK. Its result is then handed back to the
        // sign screen, as the system would.
        draw(pad.signatureView);
        pad.next(null);
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        shadowOf(sign).receiveResult(padIntent, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        ((LiveNessSignActivity) sign).next(null);

        Intent callback = awaitStarted(sign);
        assertEquals(MainActivity.class.getName(), callback.getComponent().getClassName());
        String result = callback.getStringExtra("token");
        // The result is dot-separated. Its second segment is URL-safe Base64 JSON with ResultCode
        // "1", and its signature must verify against the face certificate.
        assertTrue(faceCertificateVerifies(result, callback.getStringExtra("tokenSignature")));
        String payload = new String(Base64.decode(result.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
        assertTrue(payload, payload.contains("\"ResultCode\":\"1\""));
        assertEquals("done", server.session(token[0]).state);
        assertTrue(server.session(token[0]).uploads.containsKey("Signature.png"));

        // the demo host, reopened by the callback, shows the result
        Robolectric.buildActivity(MainActivity.class, callback).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCallbackActionThatNamesNoClassGoesToThisAppOnly() throws Exception {
        // The callback action is swapped for one that names no class in this app. The callback
        // intent must then be limited to this app's own package.
        server.provider("C1", true, false, false);
        String action = "ir.example.IDENTITY_RESULT";
        String[] token = server.issueToken("C1", CALLBACK.replace("net.obrevan.ekyc.MainActivity", action));
        firstStarterActivity first = Robolectric.buildActivity(firstStarterActivity.class, firstStarterWith(token)).setup().get();
        await(() -> first.firstButton.getVisibility() == View.VISIBLE);
        // Token verification is run by hand once the first screen has loaded.
        App.verifyToken(first);
        Intent[] callback = new Intent[1];
        // Reads started intents until one carries the custom action; any others are dropped.
        await(() -> {
            Intent next = shadowOf(first).getNextStartedActivity();
            if (next != null && action.equals(next.getAction())) callback[0] = next;
            return callback[0] != null;
        });
        assertEquals(first.getPackageName(), callback[0].getPackage());
    }

    @Test
    public void selfieThenVideoAreRecordedAndUploaded() throws Exception {
        // Caller "C2" with flags (false, true, true) records a selfie and then a video; steps must
        // list them in that order.
        server.provider("C2", false, true, true);
        String[] token = server.issueToken("C2", CALLBACK);
        Activity selfie = start(firstStarterWith(token), LiveNessEhrazActivity.class);
        // A 1000 ms clip gets frames at 250000 and 400000 µs... at 250000 and 500000 µs, a quarter
        // and a half of its length.
        decodes(selfie, "pic.mp4", 1000);
        selfie.findViewById(R.id.capture).performClick();
        idle(Duration.ofSeconds(2));

        Intent videoIntent = awaitStarted(selfie);
        assertEquals(VideoCaptureActivity.class.getName(), videoIntent.getComponent().getClassName());
        VideoCaptureActivity video = Robolectric.buildActivity(VideoCaptureActivity.class, videoIntent).setup().get();
        video.cap(video.findViewById(R.id.captureControl));
        // Waits until the text to say has replaced "..." in forSay. Fifteen seconds of looper time
        // then let the take finish and show the okey button.
        await(() -> !"...".equals(((TextView) video.findViewById(R.id.forSay)).getText().toString()));
        idle(Duration.ofSeconds(15));
        assertEquals(View.VISIBLE, video.findViewById(R.id.okey).getVisibility());
        video.okey(null);

        Intent callback = awaitStarted(video);
        assertNotNull(callback.getStringExtra("tokenSignature"));
        EkycServer.Session session = server.session(token[0]);
        assertEquals(Arrays.asList("selfie", "video"), new ArrayList<>(session.steps));
        // The uploaded video's bytes 4 to 8 must read "ftyp".
        assertEquals("ftyp", new String(session.uploads.get("ProbVideo.webm"), 4, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void aProviderWithNoStepToRecordEndsInTheCallback() throws Exception {
        // Caller "C3" has no step to record, so granting the permissions goes straight to the
        // callback.
        server.provider("C3", false, false, false);
        Intent callback = afterPermissions(firstStarterWith(server.issueToken("C3", CALLBACK)));
        assertEquals(MainActivity.class.getName(), callback.getComponent().getClassName());
        assertNotNull(callback.getStringExtra("tokenSignature"));
    }

    @Test
    public void aPlainLaunchOfEitherStartScreenOpensTheCheck() {
        // Launched without extras, both start screens still open firstStarterActivity.
        for (Class<? extends Activity> screen : Arrays.asList(StartFaEkyc.class, StartEnEkyc.class)) {
            Activity start = Robolectric.buildActivity(screen).setup().get();
            assertEquals(firstStarterActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void answersWithLowercaseKeysAreRead() {
        // The answer's keys are spelled as the getters read them, starting with a lowercase
        // letter.
        ResultClass<?> answer = new Gson().fromJson("{\"respnseCode\":1,\"respnseMessage\":\"m\",\"result\":\"x\"}", ResultClass.class);
        assertEquals(1, answer.getRespnseCode());
        assertEquals("x", answer.getResult());
    }

    /**
     * For each of the three screens, the microphone request made at setup is refused twice. With a
     * rationale, a new request must follow. Without one, the last request stays the same object,
     * so nothing more is asked.
     */
    @Test
    public void aRefusedMicrophoneIsAskedForAgainUntilTheUserSaysNeverAgain() {
        int[] refused = {PackageManager.PERMISSION_DENIED};
        for (Class<? extends Activity> screen : Arrays.asList(VideoCaptureActivity.class, SpeechVerifyActivity.class, LiveNessScanImageActivity.class)) {
            Activity step = Robolectric.buildActivity(screen).setup().get();
            ShadowActivity.PermissionsRequest asked = shadowOf(step).getLastRequestedPermission();
            shadowOf(step.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
            step.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
            ShadowActivity.PermissionsRequest again = shadowOf(step).getLastRequestedPermission();
            assertNotSame(asked, again);
            shadowOf(step.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
            step.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, refused);
            assertSame(again, shadowOf(step).getLastRequestedPermission());
        }
    }

    @Test
    public void videoStep_whenItsTextDoesNotCome_showsTheErrorAndCanStartAgain() throws Exception {
        // The screen is set up before baseUrl changes.
        VideoCaptureActivity video = Robolectric.buildActivity(VideoCaptureActivity.class).setup().get();
        // The socket is bound and then closed at once, so its port is most likely free and
        // requests to it fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            EKYC_Application.baseUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        View control = video.findViewById(R.id.captureControl);
        video.cap(control);
        // After the failure an error dialog shows, and the capture control is back to visible with
        // tag "start", so a new take can begin.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("start", control.getTag());
        assertEquals(View.VISIBLE, control.getVisibility());
    }

    @Test
    public void cancelAbortsTheToken() throws Exception {
        server.provider("C1", true, false, false);
        String[] token = server.issueToken("C1", CALLBACK);
        firstStarterActivity first = Robolectric.buildActivity(firstStarterActivity.class, firstStarterWith(token)).setup().get();
        await(() -> first.firstButton.getVisibility() == View.VISIBLE);
        // Cancelling finishes the screen and marks the server session "aborted".
        first.cancel(null);
        await(first::isFinishing);
        assertEquals("aborted", server.session(token[0]).state);
    }

    @Test
    public void serverErrorIsShownInTheErrorDialog() throws Exception {
        server.provider("C1", true, false, false);
        String[] token = server.issueToken("C1", CALLBACK);
        // The token is kept but its signature is replaced by 256 zero bytes. The server's refusal
        // text must appear in the dialog, and the first button stays hidden.
        Intent intent = firstStarterWith(new String[]{token[0], Base64.encodeToString(new byte[256], Base64.NO_WRAP)});
        firstStarterActivity first = Robolectric.buildActivity(firstStarterActivity.class, intent).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Token signature is not valid", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, first.firstButton.getVisibility());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
    }

    @Test
    public void nationalCardFrontIsTakenFromAShortClip() {
        LiveNessScanMeliCardActivity card = Robolectric.buildActivity(LiveNessScanMeliCardActivity.class).setup().get();
        // ro opens LiveNessScanImageActivity for a result.
        card.ro(null);
        Intent scanIntent = shadowOf(card).getNextStartedActivityForResult().intent;
        LiveNessScanImageActivity scan = Robolectric.buildActivity(LiveNessScanImageActivity.class, scanIntent).setup().get();
        // An 800 ms clip gets frames at 200000 and 400000 µs.
        decodes(scan, "vid.mp4", 800);
        scan.findViewById(R.id.captureControl).performClick();
        idle(Duration.ofSeconds(2));
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        shadowOf(card).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        // Only roLoaded is set; poshtLoaded stays false.
        assertTrue(card.roLoaded);
        assertTrue(!card.poshtLoaded);
    }

    @Test
    public void switchingTheCameraOrLeavingTheScreenDuringATakeStopsTheOldRecorder() {
        // Each take below starts recording, runs 300 ms of looper time, then is cut off. The clip
        // file must exist after a camera switch or after leaving the screen. Each file is deleted
        // before the next take, so only the next take can make it again.
        ActivityController<LiveNessScanImageActivity> scan = Robolectric.buildActivity(LiveNessScanImageActivity.class).setup();
        File clip = new File(scan.get().getCacheDir(), "vid.mp4");
        scan.get().findViewById(R.id.captureControl).performClick();
        idle(Duration.ofMillis(300));
        scan.get().changecamera(null);
        assertTrue(clip.exists());
        clip.delete();
        scan.get().startCapturing(scan.get().findViewById(R.id.captureControl));
        idle(Duration.ofMillis(300));
        scan.pause().resume();
        assertTrue(clip.exists());

        ActivityController<LiveNessEhrazActivity> selfie = Robolectric.buildActivity(LiveNessEhrazActivity.class).setup();
        File picture = new File(selfie.get().getCacheDir(), "pic.mp4");
        selfie.get().findViewById(R.id.capture).performClick();
        idle(Duration.ofMillis(300));
        selfie.get().changecamera(null);
        assertTrue(picture.exists());
        picture.delete();
        selfie.get().startCapturing(null);
        idle(Duration.ofMillis(300));
        selfie.pause();
        assertTrue(picture.exists());

        VideoCaptureActivity video = Robolectric.buildActivity(VideoCaptureActivity.class).setup().get();
        File take = new File(video.getCacheDir(), "vid.mp4");
        take.delete();
        video.startRecording();
        idle(Duration.ofMillis(300));
        video.changecamera(null);
        assertTrue(take.exists());
    }

    /**
     * The loop reads currentTarget fresh for each of the three results, so three right answers in
     * a row open the signature screen.
     */
    @Test
    public void threeRightWordsLeadToTheSignatureStep() {
        SpeechVerifyActivity speech = Robolectric.buildActivity(SpeechVerifyActivity.class).setup().get();
        speech.startRec(speech.findViewById(R.id.words));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        for (int i = 0; i < 3; i++) {
            Bundle heard = new Bundle();
            heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(speech.currentTarget)));
            shadowOf(recognizer).triggerOnResults(heard);
        }
        Intent next = shadowOf(speech).getNextStartedActivity();
        assertEquals(LiveNessSignActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSentenceIsSaidByThreeOfItsWords_notByOneWordThrice() {
        // The "word" setting "sentence" makes the target a phrase of several words. The microphone
        // is granted before setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("shared", 0).edit().putString("word", "sentence").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SpeechVerifyActivity speech = Robolectric.buildActivity(SpeechVerifyActivity.class).setup().get();
        speech.startRec(speech.findViewById(R.id.words));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Saying the second word three times does not count and starts nothing. Saying the whole
        // phrase once does.
        String word = speech.currentTarget.split(" ")[1];
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(word + " " + word + " " + word)));
        shadowOf(recognizer).triggerOnResults(heard);
        assertEquals(null, shadowOf(speech).getNextStartedActivity());
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(speech.currentTarget)));
        shadowOf(recognizer).triggerOnResults(heard);
        assertEquals(LiveNessSignActivity.class.getName(), shadowOf(speech).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void demoHostGetsAnIntroTokenAndStartsTheCheck() throws Exception {
        server.provider("C1", true, false, false);
        // MainActivity fills in the server address, caller code and national id, then openSDK asks
        // the server for a token.
        MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) demo.findViewById(R.id.serverAddress)).setText(server.url());
        ((TextView) demo.findViewById(R.id.callerCode)).setText("C1");
        ((TextView) demo.findViewById(R.id.nationalId)).setText("0012345678");
        demo.openSDK(null);
        Intent start = awaitStarted(demo);
        assertEquals(StartFaEkyc.class.getName(), start.getComponent().getClassName());
        assertEquals(server.url(), start.getStringExtra("serverAddress"));
        // The saved authorization token must start with "Bearer ".
        assertTrue(EKYC_Application.authorizationToken.startsWith("Bearer "));
        // the caller's own token opens the session at the server, and the first step shows
        Intent first = shadowOf(Robolectric.buildActivity(StartFaEkyc.class, start).setup().get()).getNextStartedActivity();
        firstStarterActivity check = Robolectric.buildActivity(firstStarterActivity.class, first).setup().get();
        await(() -> check.firstButton.getVisibility() == View.VISIBLE);
        // Showing the first step marks the session for the issued tokenValue as "set".
        assertEquals("set", server.session(start.getStringExtra("tokenValue")).state);
    }

    /**
     * Builds StartFaEkyc with the token, its signature and the server address. Returns the intent
     * it starts next, the one for firstStarterActivity.
     */
    private Intent firstStarterWith(String[] token) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartFaEkyc.class);
        intent.putExtra("tokenValue", token[0]);
        intent.putExtra("tokenSignature", token[1]);
        intent.putExtra("serverAddress", server.url());
        Activity start = Robolectric.buildActivity(StartFaEkyc.class, intent).setup().get();
        return shadowOf(start).getNextStartedActivity();
    }

    /** The start screen loads the steps; the host grants the permissions; the first step opens. */
    private Activity start(Intent firstIntent, Class<? extends Activity> step) throws Exception {
        Intent next = afterPermissions(firstIntent);
        assertEquals(step.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(step, next).setup().get();
    }

    /** The screen the start screen opens once the host has granted the permissions. */
    private Intent afterPermissions(Intent firstIntent) throws Exception {
        // The first button shows only once the steps have loaded. Clicking it asks for
        // permissions, which are granted both app-wide and by the result call.
        firstStarterActivity first = Robolectric.buildActivity(firstStarterActivity.class, firstIntent).setup().get();
        await(() -> first.firstButton.getVisibility() == View.VISIBLE);
        first.firstButton.performClick();
        String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Request code 1 is passed as is. new int[n] is all zeros, the value of
        // PERMISSION_GRANTED, so every permission counts as granted.
        first.onRequestPermissionsResult(1, asked, new int[asked.length]);
        return awaitStarted(first);
    }

    /** The host's video decoder: the clip's length and its frames. */
    private static void decodes(Activity activity, String file, long durationMs) {
        // Registers the clip's duration and two gray frames under the cache path the screens read
        // from. For durationMs 1000 the frames sit at 250000 and 500000 µs.
        String path = activity.getCacheDir() + "/" + file;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        Bitmap frame = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        for (long us : new long[]{durationMs * 1000 / 4, durationMs * 1000 / 2}) {
            ShadowMediaMetadataRetriever.addFrame(path, us, frame);
        }
    }

    private static void draw(View pad) {
        // One stroke: down at (10,10), a move to (60,40) after 50 ms, and up at (90,20) after 90
        // ms.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 90, 20, 0));
    }

    /**
     * Verifies SHA1withRSA over the Base64 of the token's UTF-16LE bytes, using the certificate in
     * R.raw.face. The signature itself is plain Base64.
     */
    private static boolean faceCertificateVerifies(String token, String signature) throws Exception {
        X509Certificate face;
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.face)) {
            face = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initVerify(face);
        s.update(java.util.Base64.getEncoder().encode(token.getBytes(StandardCharsets.UTF_16LE)));
        return s.verify(java.util.Base64.getDecoder().decode(signature));
    }

    private static void idle(Duration time) {
        // Advances the main looper in 100 ms steps. For example, 300 ms takes 3 steps and 15 s
        // takes 150; any part of a step rounds up to a whole step.
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The next screen the activity starts (the system's permission dialogs are passed over). */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> {
            Intent next;
            // Empties the queue each pass and keeps the last intent that names a component.
            // Intents without one are skipped.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Answers come on OkHttp's threads and are posted to the main looper: run it until the state holds. */
    private static void await(BooleanSupplier state) throws InterruptedException {
        // Gives up after ten seconds of wall time. Sleeping 20 ms between passes lets OkHttp's
        // threads post their answers.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (state.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
