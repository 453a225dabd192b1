/*
 * Runs a spoken check: it shows a random target, listens with SpeechRecognizer set to fa-IR, and
 * compares the first recognition hypothesis with that target. The "word" entry of the "shared"
 * preferences picks the mode. The value "word", which is also the default when the entry is
 * missing, asks for single words and needs three correct ones. Any other value asks for sentences
 * and needs one answer with at least three distinct words from the shown sentence. Passing
 * forwards this screen's extras to LiveNessSignActivity, while the attempt and error limits close
 * the screen instead. Listening starts only through startRec, and each result or error that
 * doesn't end the screen calls startRec(null) again.
 */
package net.obrevan.ekyc;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ir.co.quaberex.dastine.R;

public class SpeechVerifyActivity extends AppCompatActivity {
    /**
     * Word mode draws its targets from this pool. A match needs exact string equality with the
     * first heard word.
     */
    String wordList[] = {"\u0647\u0646\u0631", "\u0645\u0648\u0633\u06cc\u0642\u06cc",
            "\u0634\u0628\u06a9\u0647", "\u0627\u0633\u062a\u0627\u0646", "\u0634\u0647\u0631",
            "\u0628\u06cc\u0627\u0628\u0627\u0646", "\u062f\u0631\u062e\u062a", "\u0645\u0627\u062f\u0631",
            "\u067e\u062f\u0631", "\u067e\u0627", "\u0633\u0644\u0627\u0645", "\u062f\u0633\u062a",
            "\u0686\u0647\u0631\u0647", "\u062e\u0648\u062f\u0631\u0648", "\u067e\u0648\u0644",
            "\u062e\u0627\u0646\u0647", "\u0642\u0627\u06cc\u0642", "\u062f\u0631\u06cc\u0627",
            "\u06a9\u0648\u06cc\u0631", "\u062f\u0634\u062a", "\u06a9\u0648\u0647", "\u0631\u0648\u062f",
            "\u062c\u0646\u06af\u0644", "\u0645\u062f\u0627\u062f", "\u0645\u0648\u0628\u0627\u06cc\u0644",
            "\u0633\u06cc\u0633\u062a\u0645", "\u0639\u06cc\u0646\u06a9", "\u0631\u0627\u062f\u06cc\u0648",
            "\u0644\u06cc\u0648\u0627\u0646", "\u06af\u0644\u062f\u0627\u0646", "\u062a\u0644\u0641\u0646",
            "\u06a9\u0648\u0644\u0631", "\u062f\u0641\u062a\u0631", "\u06a9\u0645\u062f", "\u0645\u06cc\u0632",
            "\u0635\u0646\u062f\u0644\u06cc", "\u06a9\u0627\u063a\u0630", "\u06a9\u062a",
            "\u062a\u0635\u0648\u06cc\u0631", "\u0633\u0627\u0639\u062a"};
    /**
     * Sentence mode draws from this pool. Each sentence is split on single spaces into the words
     * that can score.
     */
    String[] sentenceList = {"\u0627\u0645\u0631\u0648\u0632 \u0647\u0648\u0627 \u0646\u06cc\u0645\u0647 \u0622\u0641\u062a\u0627\u0628\u06cc \u0628\u0648\u062f",
            "\u0627\u0633\u062a\u0627\u0646 \u062a\u0647\u0631\u0627\u0646 \u067e\u0627\u06cc\u062a\u062e\u062a \u0627\u06cc\u0631\u0627\u0646 \u0627\u0633\u062a",
            "\u062f\u0631 \u0647\u0646\u06af\u0627\u0645 \u0631\u0627\u0646\u0646\u062f\u06af\u06cc \u06a9\u0645\u0631\u0628\u0646\u062f \u0628\u0628\u0646\u062f\u06cc\u0645",
            "\u062f\u0631 \u0645\u0635\u0631\u0641 \u0622\u0628 \u062f\u0642\u062a \u06a9\u0646\u06cc\u0645",
            "\u062f\u0631 \u062f\u0627\u0645\u0627\u0646 \u0637\u0628\u06cc\u0639\u062a \u0632\u0628\u0627\u0644\u0647 \u0646\u0631\u06cc\u0632\u06cc\u0645",
            "\u0628\u0631\u0627\u06cc \u0633\u0644\u0627\u0645\u062a\u06cc \u062e\u0648\u062f\u0645\u0627\u0646 \u0645\u0627\u0633\u06a9 \u0628\u0632\u0646\u06cc\u0645"};
    /**
     * Arrays.asList returns a fixed-size list backed by the array, so Collections.shuffle reorders
     * wordList itself. Shuffling works because element replacement is supported.
     */
    List wordItems = Arrays.asList(wordList);
    List sentenceItems = Arrays.asList(sentenceList);
    TextView wordsView, scoreView, errorView, silenceView;
    private SpeechRecognizer speechRecognizer;
    /**
     * Extras are added once in onCreate, and every startListening call reuses this same intent.
     */
    final Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    /**
     * Holds the bare target text without the dashes added for display. onResults compares against
     * it.
     */
    String currentTarget = "";
    /**
     * Counts correct words in word mode. Only startRec with a non-null view resets it; internal
     * restarts keep it.
     */
    int wordCorrectCount = 0;
    /**
     * Counts every processed result, right or wrong, for the activity's lifetime, and the shown
     * code only increases it.
     */
    int attemptCount = 0;
    /**
     * Counts recognizer errors for the activity's lifetime. It is separate from attemptCount, so
     * errors don't use up result attempts.
     */
    int errorCount = 0;
    SharedPreferences preferences;
    /**
     * onRequestPermissionsResult compares against this code to pick out the microphone request.
     */
    public static final Integer RECORD_AUDIO_REQUEST_CODE = 0x01;

    private void requestAudioPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                RECORD_AUDIO_REQUEST_CODE);
    }

    /**
     * Word mode shows correct words against the 3 needed, e.g. "2/3". Sentence mode shows attempts
     * used, e.g. "4/5".
     */
    public void updateScore() {
        if (preferences.getString("word", "word").equals("word")) {
            scoreView.setText(wordCorrectCount + "/3");
        } else {
            scoreView.setText(attemptCount + "/5");
        }
    }

    /**
     * Shuffles the pool and takes the first entry. Nothing excludes the previous target, so the
     * same item can appear twice in a row.
     */
    public void showNextTarget() {

        if (preferences.getString("word", "word").equals("word")) {

            Collections.shuffle(wordItems);

            currentTarget = (String) wordItems.get(0);

            // The dashes are only for display. For a target X the view shows "--X--", but
            // currentTarget keeps X.
            wordsView.setText(String.format("--%s--", currentTarget));

        } else {
            Collections.shuffle(sentenceItems);

            currentTarget = (String) sentenceItems.get(0);

            wordsView.setText(String.format("--%s--", currentTarget));
        }

    }
    /**
     * Closes the screen without passing anything to LiveNessSignActivity.
     */
    public void cancel(View view) {

        finish();
    }

    /**
     * Asks for the microphone permission if needed but goes on with setup either way. onCreate
     * only prepares the recognizer and views; listening begins when startRec runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speech_verify);
        if (ContextCompat.checkSelfPermission(SpeechVerifyActivity.this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestAudioPermission();
        }
        // Word or sentence mode is read from this file's "word" entry on every decision, so a
        // change in between takes effect on the next result.
        preferences = getSharedPreferences("shared", MODE_PRIVATE);
        wordsView = findViewById(R.id.words);
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        silenceView = findViewById(R.id.silence);
        scoreView = findViewById(R.id.okey);
        errorView = findViewById(R.id.err);
        // Prefers on-device recognition and sets the free-form model with Persian (fa-IR) as the
        // language.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        // The values are in milliseconds: 10000 ms of silence is allowed before the input counts
        // as complete, and at least 5000 ms of input is asked for.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 10000);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 10000);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 5000);

        // Only onError and onResults act. Every other callback is left empty.
        speechRecognizer.setRecognitionListener(new

                                                        RecognitionListener() {
                                                                    @Override
                                                                    public void onReadyForSpeech(Bundle bundle) {
                                                                    }

                                                                    @Override
                                                                    public void onBeginningOfSpeech() {
                                                                    }

                                                                    @Override
                                                                    public void onRmsChanged(float v) {
                                                                        // You can use this to detect sound level changes
                                                                    }

                                                                    @Override
                                                                    public void onBufferReceived(byte[] bytes) {
                                                                    }

                                                                    @Override
                                                                    public void onEndOfSpeech() {
                                                                    }

                                                                    @Override
                                                                    public void onError(int error) {

                                                                        // Errors 1 to 3 each call startRec(null), which
                                                                        // keeps wordCorrectCount but shows a new target. The
                                                                        // fourth error shows the Snackbar and closes the
                                                                        // screen.
                                                                        errorCount++;
                                                                        if (errorCount > 3) {
                                                                            Snackbar.make(wordsView, "\u062a\u0639\u062f\u0627\u062f \u062a\u0644\u0627\u0634 \u0628\u06cc\u0634 \u0627\u0632 \u062d\u062f \u0645\u062c\u0627\u0632", Snackbar.LENGTH_LONG).show();
                                                                            // finish runs when the 2000 ms timer ends. Its 1000
                                                                            // ms ticks do nothing, so the Snackbar stays on
                                                                            // screen for those two seconds first.
                                                                            new CountDownTimer(2000, 1000) {
                                                                                @Override
                                                                                public void onTick(long millisUntilFinished) {
                                                                                }

                                                                                @Override
                                                                                public void onFinish() {
                                                                                    finish();
                                                                                }
                                                                            }.start();
                                                                        } else {


                                                                            startRec(null);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onResults(Bundle bundle) {
                                                                        ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                                                                        // Only the top hypothesis is used, split on single
                                                                        // spaces into heard words.
                                                                        String[] VOICE_STRING = matches.get(0).split(" ");
                                                                        // Results are processed while attemptCount is 0 to
                                                                        // 3, so four answers are checked. The fifth result
                                                                        // sees 4 > 3 and closes the screen. For example,
                                                                        // word mode needs three correct words within those
                                                                        // four answers.
                                                                        if (attemptCount > 3) {
                                                                            Snackbar.make(wordsView, "\u062a\u0639\u062f\u0627\u062f \u062a\u0644\u0627\u0634 \u0628\u06cc\u0634 \u0627\u0632 \u062d\u062f \u0645\u062c\u0627\u0632", Snackbar.LENGTH_LONG).show();
                                                                            new CountDownTimer(2000, 1000) {
                                                                                @Override
                                                                                public void onTick(long millisUntilFinished) {
                                                                                }

                                                                                @Override
                                                                                public void onFinish() {
                                                                                    finish();
                                                                                }
                                                                            }.start();

                                                                        } else {
                                                                            if (preferences.getString("word", "word").equals("word")) {

                                                                                // Only the first heard word is compared. Hearing "X
                                                                                // Y" for target X still counts, and any extra words
                                                                                // are ignored.
                                                                                if (VOICE_STRING[0].equals(currentTarget)) {
                                                                                    wordCorrectCount++;
                                                                                    updateScore();
                                                                                }
                                                                                attemptCount++;

                                                                                // Greater than 2 means the third correct word
                                                                                // passes. The counter is checked only in this
                                                                                // branch, right after a result.
                                                                                if (wordCorrectCount > 2) {
                                                                                    Intent goToNextActivity = new Intent(SpeechVerifyActivity.this, LiveNessSignActivity.class);
                                                                                    // Every extra from the intent that started this
                                                                                    // screen is copied. finish comes before
                                                                                    // startActivity, so this screen leaves the back
                                                                                    // stack.
                                                                                    goToNextActivity.putExtras(getIntent());
                                                                                    finish();
                                                                                    startActivity(goToNextActivity);
                                                                                } else {

                                                                                    startRec(null);
                                                                                }
                                                                            } else {


                                                                                // As an example, shown sentence "A B C D" and heard
                                                                                // "A A B X" score 2. The second A fails HashSet.add,
                                                                                // and X is not in the sentence. Because &&
                                                                                // short-circuits, heardWords only ever holds words
                                                                                // from the sentence.
                                                                                int i = 0;
                                                                                int correctSuffix = 0;
                                                                                // Each different whole word of the shown sentence counts once.
                                                                                List<String> shownWords = Arrays.asList(currentTarget.split(" "));
                                                                                Set<String> heardWords = new HashSet<>();
                                                                                for (; i < VOICE_STRING.length; i++) {
                                                                                    if (shownWords.contains(VOICE_STRING[i]) && heardWords.add(VOICE_STRING[i])) {

                                                                                        correctSuffix++;
                                                                                    }
                                                                                }

                                                                                attemptCount++;

                                                                                // Three distinct sentence words in one answer pass,
                                                                                // in any order. Scores from earlier answers are not
                                                                                // carried over.
                                                                                if (correctSuffix >= 3) {
                                                                                    Intent goToNextActivity = new Intent(SpeechVerifyActivity.this, LiveNessSignActivity.class);
                                                                                    goToNextActivity.putExtras(getIntent());
                                                                                    finish();
                                                                                    startActivity(goToNextActivity);
                                                                                } else {

                                                                                    // A failed sentence leads to a new shuffled
                                                                                    // sentence, not a retry of the same one.
                                                                                    startRec(null);
                                                                                }

                                                                            }
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onPartialResults(Bundle bundle) {
                                                                    }

                                                                    @Override
                                                                    public void onEvent(int i, Bundle bundle) {
                                                                    }
                                                                }

        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Releases the recognizer. Any exception is ignored so that teardown still finishes.
            speechRecognizer.destroy();

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A grant needs no further step, because the recognizer was already set up in onCreate. An
        // empty grantResults array, from a cancelled request, is ignored.
        if (requestCode == RECORD_AUDIO_REQUEST_CODE) {
            // Asked again only while the system still shows the dialog (not after "don't ask
            // again").
            if (grantResults.length > 0
                    && grantResults[0] != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
               requestAudioPermission();
            }
        }

    }

    /**
     * Starts each round: it refreshes the score, picks the next target and starts listening with
     * the shared intent. A non-null view resets wordCorrectCount, while internal restarts pass
     * null so the count survives.
     */
    public void startRec(View view) {
        updateScore();
        if (view != null) {
            wordCorrectCount = 0;
        }
        showNextTarget();
        speechRecognizer.startListening(recognizerIntent);
    }

}
