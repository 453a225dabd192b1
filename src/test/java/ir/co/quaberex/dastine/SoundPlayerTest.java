/*
 * Checks how SoundPlayer finds and streams hint sounds. ServerConfig.getBaseUrl returns a built-in
 * base unless the system property ServerConfig.PROPERTY overrides it. play turns a file name into
 * a URL under that base, and hands the prepared MediaPlayer to the caller's callback. tearDown
 * clears the property and releases SoundPlayer's player after every test, so the next test starts
 * with neither.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ir.co.quaberex.dastine.util.ServerConfig;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty(ServerConfig.PROPERTY);
        SoundPlayer.release();
    }

    @Test
    public void hintsComeFromTheCodesOwnFileServerUnlessAnotherIsSet() {
        // With the property unset, the built-in base comes back. A property value without a
        // trailing slash is returned with one added.
        assertEquals("https://vendor.example/", ServerConfig.getBaseUrl(ctx));
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:18080");
        assertEquals("http://127.0.0.1:18080/", ServerConfig.getBaseUrl(ctx));
    }

    @Test
    public void play_streamsTheHintAndHandsThePreparedPlayerOn() {
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:18080");
        Uri hint = Uri.parse("http://127.0.0.1:18080/download/mKeyOne/hv/m3.mpeg");
        // ShadowMediaPlayer can only prepare a source it has media info for. The info here is 1000
        // ms long with no preparation delay. The URL also fixes where "m3.mpeg" must land: under
        // download/mKeyOne/hv/ of the configured base.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, hint), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A one-element array lets the lambda store the player it receives.
        MediaPlayer[] prepared = new MediaPlayer[1];
        SoundPlayer.play(ctx, "m3.mpeg", mp -> prepared[0] = mp);
        // Preparation finishes on the main looper, so the callback has not run until the looper is
        // idled.
        ShadowLooper.idleMainLooper();
        MediaPlayer player = SoundPlayer.getPlayer();
        assertEquals(DataSource.toDataSource(ctx, hint), shadowOf(player).getDataSource());
        assertSame(player, prepared[0]);
    }

    @Test
    public void aSecondHintAfterAPreparedOneIsPlayedToo() {
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:18080");
        Uri first = Uri.parse("http://127.0.0.1:18080/download/mKeyOne/hv/m3.mpeg");
        Uri second = Uri.parse("http://127.0.0.1:18080/download/mKeyOne/hv/m4.mpeg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, first), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, second), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the player as a device has it: a call in the wrong state throws or fails
        shadowOf(SoundPlayer.getPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // EMULATE makes calls in the wrong state throw or fail. The final data source can
        // therefore only be m4.mpeg if SoundPlayer brings the player, already prepared with
        // m3.mpeg, back to a state that accepts a new source.
        SoundPlayer.play(ctx, "m3.mpeg", mp -> { });
        ShadowLooper.idleMainLooper();
        SoundPlayer.play(ctx, "m4.mpeg", mp -> { });
        ShadowLooper.idleMainLooper();
        assertEquals(DataSource.toDataSource(ctx, second), shadowOf(SoundPlayer.getPlayer()).getDataSource());
    }
}
