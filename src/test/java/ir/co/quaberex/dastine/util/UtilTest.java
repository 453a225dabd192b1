/*
 * Covers four helpers. KtPrefs is checked for its defaults, its own preferences file and change
 * listeners. AppConfig.DEFAULT is checked for the values and activation certificate of this build.
 * SwipeDeleteCallback is checked for left-only swiping and for vibrating once each time a swipe
 * crosses 70 percent. ViewUtils.sign is checked as a SHA1withRSA signature by the RSA_MASTER key
 * in AndroidKeyStore, registered here through AndroidKeyStoreProvider.
 */
package ir.co.quaberex.dastine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;

import vkeyone.CertUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void ktPrefs_persistInTheirOwnFileAndNotifyListeners() {
        // KtPrefs.INSTANCE is one shared object. The listener is removed in the finally block so a
        // failing check cannot leave it counting changes elsewhere.
        KtPrefs prefs = KtPrefs.INSTANCE;
        AtomicInteger changes = new AtomicInteger();
        PrefsBase.PrefsListener listener = changes::incrementAndGet;
        prefs.addListener(listener);
        try {
            assertEquals("fa", prefs.getAppLangCode());
            assertFalse(prefs.getUserLogin());
            prefs.setUserLogin(true);
            prefs.setAppLangCode("en");
            // KtPrefs stores into a file named after the package plus ".KtPrefs", under the keys
            // "userLogin" and "appLangCode". Values stored under other names would not be read
            // back.
            SharedPreferences file = ctx.getSharedPreferences(ctx.getPackageName() + ".KtPrefs", Context.MODE_PRIVATE);
            assertTrue(file.getBoolean("userLogin", false));
            assertEquals("en", file.getString("appLangCode", null));
            assertTrue(prefs.getUserLogin());
            assertEquals("en", prefs.getAppLangCode());
            // Two setter calls produce exactly two notifications, one per change.
            assertEquals(2, changes.get());
        } finally {
            prefs.removeListener(listener);
        }
    }

    @Test
    public void appConfig_givesThisBuildsValuesAndActivationCertificate() throws Exception {
        AppConfig.ConfigValues config = AppConfig.DEFAULT;
        // this build type is none of the named ones, so each value is the general one
        assertEquals("10570017867", config.getBankId());
        assertEquals("3", config.getBankCode());
        // The certificate is Base64 DER, decoded with android.util.Base64 DEFAULT. Its subject
        // must be exactly CN=MVRActivator.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(config.getCertificate(), Base64.DEFAULT)));
        assertEquals("CN=MVRActivator", cert.getSubjectX500Principal().getName());
    }

    @Test
    public void swipeDelete_leftOnlyAndVibratesOncePerCrossingOf70Percent() {
        // onSwiped is left empty because only flags, threshold and drawing are tested.
        SwipeDeleteCallback callback = new SwipeDeleteCallback(ctx, SwipeDeleteCallback.MODE_DELETE_BIN) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        };
        RecyclerView list = new RecyclerView(ctx);
        View item = new View(ctx);
        // With a 100 px wide item, dX reads directly as a percentage: -50 is 50% and -80 is 80%.
        item.layout(0, 0, 100, 40);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(item) { };
        // Only LEFT swiping is allowed and no drag direction, and onMove refuses every move.
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT), callback.getMovementFlags(list, holder));
        assertFalse(callback.onMove(list, holder, holder));
        assertEquals(0.7f, callback.getSwipeThreshold(holder), 0f);

        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888));
        int swipe = ItemTouchHelper.ACTION_STATE_SWIPE;
        // Traced: -50 stays under the 70 px line, so no vibration. -80 crosses it and vibrates.
        // -90 is still past it, so no new vibration. -30 comes back under and re-arms it, and -80
        // crosses again and vibrates.
        callback.onChildDraw(canvas, list, holder, -50, 0, swipe, true);
        assertFalse(shadowOf(vibrator).isVibrating());
        callback.onChildDraw(canvas, list, holder, -80, 0, swipe, true);
        assertTrue(shadowOf(vibrator).isVibrating());
        // cancel clears the vibrating state, so the next assert can only pass if no new vibration
        // starts.
        vibrator.cancel();
        callback.onChildDraw(canvas, list, holder, -90, 0, swipe, true);
        assertFalse("still past the line: no second vibration", shadowOf(vibrator).isVibrating());
        callback.onChildDraw(canvas, list, holder, -30, 0, swipe, true);
        callback.onChildDraw(canvas, list, holder, -80, 0, swipe, true);
        assertTrue("crossing again vibrates again", shadowOf(vibrator).isVibrating());
    }

    @Test
    public void requestSignature_isSha1WithRsaOfTheAppKeyAndFailsUncheckedWithoutIt() throws Exception {
        AndroidKeyStoreProvider.install();
        try {
            // The signed bytes are the UTF-16LE encoding of the string, and the verifier must be
            // fed those same bytes.
            byte[] data = "10570017867-abc-0012345678".getBytes(StandardCharsets.UTF_16LE);
            try {
                // With no RSA_MASTER key, sign must throw the unchecked IllegalStateException. The
                // AssertionError is not of that type, so it escapes the catch and fails the test
                // if sign returns.
                new ViewUtils().sign(data);
                throw new AssertionError("signed without an app key");
            } catch (IllegalStateException expected) {
                // no RSA_MASTER yet
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // The key pair is made in AndroidKeyStore under the alias RSA_MASTER with the SIGN
            // purpose.
            generator.initialize(new KeyGenParameterSpec.Builder("RSA_MASTER", KeyProperties.PURPOSE_SIGN).setKeySize(1024).build());
            generator.generateKeyPair();
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // Verification passes only if CertUtils.getPublicKey gives the public half of
            // RSA_MASTER and CertUtils.decode turns sign's output back into the raw signature.
            verifier.initVerify(CertUtils.getPublicKey());
            verifier.update(data);
            assertTrue(verifier.verify(CertUtils.decode(new ViewUtils().sign(data))));
        } finally {
            // The provider is removed even after a failure, so later tests do not find it
            // registered.
            AndroidKeyStoreProvider.uninstall();
        }
    }
}
