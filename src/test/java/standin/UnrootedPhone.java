package standin;

import com.scottyab.rootbeer.RootBeer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for RootBeer: the tests run on an unrooted phone, so the file system RootBeer
 * searches for an su binary is the phone's (none there), not the build machine's PATH and `which`.
 * Registered for every test in robolectric.properties; RootBeer's other checks run as they are.
 */
@Implements(RootBeer.class)
public class UnrootedPhone {
    @Implementation
    protected boolean checkForBinary(String filename) {
        return false;
    }

    @Implementation
    protected boolean checkSuExists() {
        return false;
    }
}
