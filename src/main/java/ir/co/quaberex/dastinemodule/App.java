package ir.co.quaberex.dastinemodule;

import android.app.Application;
import android.content.Context;

import ir.co.quaberex.dastinelib.Crypto;

/**
 * Application base of the app: keeps the application context and the ID-card crypto helper where
 * every screen can reach them.
 */
public class App extends Application {
    public static Context context;
    public static Crypto crypto;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        crypto = new Crypto(this);
    }
}
