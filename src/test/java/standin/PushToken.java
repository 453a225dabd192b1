package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's push service (Google Play services) for tests: a test that gives the phone a
 * registration token with {@link #give} (null takes it back) gets it from
 * FirebaseMessaging.getToken(); without one the library's own call runs (it gets none on this
 * host). Registered in robolectric.properties.
 */
@Implements(FirebaseMessaging.class)
public class PushToken {
    private static String token;

    @RealObject
    private FirebaseMessaging realObject;

    public static void give(String registrationToken) {
        token = registrationToken;
    }

    @Implementation
    protected Task<String> getToken() {
        return token != null ? Tasks.forResult(token) : reflector(Real.class, realObject).getToken();
    }

    @ForType(FirebaseMessaging.class)
    interface Real {
        @Direct
        Task<String> getToken();
    }
}
