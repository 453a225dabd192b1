/*
 * Checks SecHelper's static install and device checks against Robolectric's package manager. It
 * covers signature validation with a replaced signer, detection of a package by its name, and the
 * accessibility-service check on an untouched device. Each test changes only shadow package
 * manager state before calling SecHelper.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class SecHelperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void signatureChecksRefuseAnInstallWhoseSignerIsNotTheKnownOne() {
        // The app's own PackageInfo is edited in place to hold one unfamiliar signature. Both
        // signature checks must refuse it, while getViolationReason stays null.
        PackageInfo own = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        own.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(own.signingInfo).setSignatures(new Signature[]{new Signature("30820122")});
        assertFalse(SecHelper.validateAppSignature(ctx));
        assertFalse(SecHelper.checkSignature(ctx));
        assertNull(SecHelper.getViolationReason());
    }

    @Test
    public void drozerIsFoundByItsPackage() {
        // Both checks report false before the package is installed. isDrozerInstalled turns true
        // once the shadow package manager holds a package with that name.
        assertFalse(SecHelper.isDrozerInstalled(ctx));
        assertFalse(SecHelper.isDrozerRunning());
        PackageInfo drozer = new PackageInfo();
        drozer.packageName = "com.mwr.dz";
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        pm.installPackage(drozer);
        assertTrue(SecHelper.isDrozerInstalled(ctx));
    }

    @Test
    public void noAccessibilityServiceMeansNoOverlayRisk() {
        // No accessibility service is set up in this environment, so the check must report none
        // enabled.
        assertFalse(SecHelper.isAccessibilityServiceEnabled(ctx));
    }
}
