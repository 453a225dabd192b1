/*
 * Application subclass of App that keeps one process-wide Body in a static field. getBody returns
 * it, or, while it is unset, starts ActivationActivity in a fresh cleared task, shows a short
 * toast and returns null, so every caller must handle null.
 */
package ir.co.quaberex.dastine;

import android.content.Intent;
import android.widget.Toast;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastinemodule.App;

public class MyApp extends App {
    private static Body body;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static Body getBody() {
        if(body == null) {
            Intent intent = new Intent(App.context, ActivationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            App.context.startActivity(intent);
            Toast.makeText(App.context.getApplicationContext(), "لطفا ثبت نام کنید.",
                    Toast.LENGTH_SHORT)  .show();
            return null;
        }
        return body;
    }

    public static void setBody(Body b) { body = b; }
}
