/*
 * Drives MainActivity in Robolectric to check three things: its launch wiring, its service switch
 * and buttons, and the permission dialogs it raises. Each test builds a fresh MainActivity with
 * buildActivity(...).setup(), which runs create, start and resume. It then reads what the screen
 * left behind through shadows: the service starts and stops recorded on the application, and the
 * next activity started. AndroidKeyStoreProvider is installed before each test and removed after
 * it, because the launch test reads the AndroidKeyStore keystore.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import java.security.KeyStore;
import java.security.interfaces.RSAKey;

import ir.co.quaberex.dastinemodule.service.DastineServerService;
import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void theLauncherIntentStartsMyAppAndMainActivity() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);

        // Launching with that same intent must leave three things behind: the version label filled
        // in, a 2048-bit RSA_MASTER key, and a start of DastineServerService.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertEquals("Version: 3.14.10-207", ((TextView) main.findViewById(R.id.lblVersion)).getText().toString());
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore rejects lookups until load is called, and this keystore type takes no input
        // stream, hence load(null).
        keyStore.load(null);
        assertTrue(keyStore.containsAlias("RSA_MASTER"));
        // The key size is read as the bit length of the public modulus. A 2048-bit RSA modulus has
        // its top bit set, so bitLength is exactly 2048.
        assertEquals(2048, ((RSAKey) keyStore.getCertificate("RSA_MASTER").getPublicKey()).getModulus().bitLength());
        // getNextStartedService pops the earliest recorded start, so this checks the first service
        // the launch started.
        assertEquals(DastineServerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void switchStopsAndStartsTheService_buttonsOpenTheirScreens() {
        // Overlay drawing is allowed here. That is the opposite of the last test, where its
        // absence leaves backgroundPermissionDialog showing after setup.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the service start made during setup, so the next assert sees only the start caused
        // by checking the switch.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Switch dastine = main.findViewById(R.id.dastineSwitch);
        TextView status = main.findViewById(R.id.txtDastineStatus);
        // Checking the switch must start the service and show the running text. Unchecking it must
        // stop the same service and show the stopped text.
        dastine.setChecked(true);
        assertEquals(DastineServerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals("سرویس دستینه در حالت اجراست.", status.getText().toString());
        dastine.setChecked(false);
        assertEquals(DastineServerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals("سرویس دستینه متوقف شده است.", status.getText().toString());

        main.findViewById(R.id.btnToken).performClick();
        assertEquals(IdinActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The smartcard button is clicked on a freshly built MainActivity and must open
        // ActivationActivity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.findViewById(R.id.btnSmartcard).performClick();
        assertEquals(ActivationActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutOverlayPermissionTheDialogsOpenTheSettings() {
        // No overlay permission is granted here. Pressing OK on the dialog must open the system
        // overlay-permission screen, pointed at this app by a package: URI built from
        // getPackageName().
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.backgroundPermissionDialog.isShowing());
        main.backgroundPermissionDialog.getOkButton().performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        // With the reported manufacturer changed through ShadowBuild, a new MainActivity shows
        // popupPermissionDialog. Its OK button opens the vendor's app-permission editor with this
        // package name in extra_pkgname.
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity xiaomi = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(xiaomi.popupPermissionDialog.isShowing());
        xiaomi.popupPermissionDialog.getOkButton().performClick();
        Intent editor = shadowOf(xiaomi).getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", editor.getAction());
        assertEquals(xiaomi.getPackageName(), editor.getStringExtra("extra_pkgname"));
    }
}
