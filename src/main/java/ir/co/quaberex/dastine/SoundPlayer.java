/*
 * Streams sound files from the configured server through one shared MediaPlayer. play() hands off
 * to loadSound(), which resets the player, points it at a URL built from the server base and the
 * file name, and prepares it. The caller's prepared listener then runs, and the loading flag is
 * cleared. When playback ends, handleCompletion resets the player for the next request. release()
 * frees the player, and getPlayer() lazily creates a fresh one afterwards.
 */
package ir.co.quaberex.dastine;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import ir.co.quaberex.dastine.util.ServerConfig;
import ir.co.quaberex.dastine.util.ViewUtils;

import java.io.IOException;

public abstract class SoundPlayer {

    /**
     * The single player shared by all calls. getPlayer() creates it on first use and release()
     * sets it back to null.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Set when a load starts and cleared after the prepared listener runs or after an IOException.
     * While it is true, loadSound() ignores new requests.
     */
    private static boolean loading = false;

    public static void resetPlayer() {
        MediaPlayer playerInstance = getPlayer();
        if (playerInstance != null) {
            try {
                if (playerInstance.isPlaying()) {
                    playerInstance.stop();
                }
                playerInstance.reset();
            } catch (IllegalStateException e) {
                // The built message is discarded, so a failed stop or reset is silently ignored.
                new StringBuilder().append("Error stopping or resetting MediaPlayer: ").append(e);
            }
        }
    }
    /**
     * Synchronized, so concurrent first calls cannot create two players.
     */
    public static synchronized MediaPlayer getPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        return mediaPlayer;
    }




    /**
     * Returns the player to idle once a sound ends, so the next loadSound() can set a new source.
     */
    private static void handleCompletion(MediaPlayer mediaPlayer) {
        resetPlayer();
    }

    public static void release() {
        // The field is checked first so that getPlayer() does not create a player just to release
        // it. Only a playing player is stopped; stop() on an idle one (reset after a hint ended)
        // throws.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            getPlayer().stop();
        }

        if (mediaPlayer != null) {
            getPlayer().release();
        }
        mediaPlayer = null;
    }

    /**
     * The caller's listener runs before the flag is cleared, so a load started from inside that
     * listener is ignored.
     */
    private static void notifyPrepared(MediaPlayer.OnPreparedListener preparedListener, MediaPlayer mp) {
        preparedListener.onPrepared(mp);
        loading = false;
    }

    public static void play(Context context, String fileName, MediaPlayer.OnPreparedListener preparedListener) {
        loadSound(context, fileName, preparedListener, SoundPlayer::handleCompletion);
    }

    /**
     * Does nothing when the network is unavailable or a load is already in progress. For example,
     * fileName "a.mp3" yields the server base followed by "download/mKeyOne/hv/a.mp3".
     */
    public static void loadSound(Context context, String fileName, MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener) {
        if (ViewUtils.isNetworkAvailable(context) && !loading) {
            try {
                loading = true;
                // A player that is not idle (prepared, paused, completed) takes no new source
                // until it is reset.
                resetPlayer();
                getPlayer().setDataSource(context, Uri.parse(
                        ServerConfig.getBaseUrl(context)
                        + "download/mKeyOne/hv/" +
                        fileName));
                getPlayer().setOnPreparedListener(mediaPlayer -> notifyPrepared(preparedListener, mediaPlayer));
                // prepare() blocks the calling thread until the stream is ready or fails.
                getPlayer().prepare();
                getPlayer().setOnCompletionListener(completionListener);
            } catch (IOException e) {
                loading = false;
                e.printStackTrace();
            }
        }
    }


}
