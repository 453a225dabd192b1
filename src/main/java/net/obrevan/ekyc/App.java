/*
 * Static helpers for an identity-verification flow that talk to a server over Retrofit and then
 * drive Android dialogs and activity hand-offs. Each network helper builds a JSON body, gets the
 * shared Retrofit instance from getRetrofit, creates an ApiService proxy and posts to a path under
 * EKYC_Application.baseUrl. verifyToken passes the server's response code to sendCallbackResult.
 * On success, sendCallbackResult starts the target named in the callback URL of tokenResult, so
 * tokenResult must be set before verification. Failures go through showDialog and its wrappers,
 * which can finish the activity. changeLocale switches the resource locale in place.
 */
package net.obrevan.ekyc;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.obrevan.ekyc.ResponseUtils.ResultClass;
import net.obrevan.ekyc.ResponseUtils.ResultOfSetToken;

import ir.co.quaberex.dastine.R;

import org.jboss.aerogear.security.otp.api.Base32;

import org.jboss.aerogear.security.otp.Totp;

import ir.co.quaberex.dastine.util.ServerConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class App extends AppCompatActivity {
  /**
   * Result of the set-token step, shared statically. sendCallbackResult reads its callback URL on
   * a successful callback, so it must be non-null by then.
   */
  public static ResultOfSetToken tokenResult;
  public interface ApiService {
    @POST()
    Call<ResponseBody> setToken(@Url String url, @Header("Authorization") String bearer, @Body okhttp3.RequestBody body);

    @POST()
    Call<ResponseBody> getClientInfo(@Url String url, @Body okhttp3.RequestBody body);

    @POST()
    Call<ResponseBody> getTokenProviderProperties(@Url String url, @Header("Authorization") String bearer, @Body okhttp3.RequestBody body);

    @POST()
    Call<ResponseBody> saveSignature(@Url String url, @Header("Authorization") String bearer,@Body okhttp3.RequestBody body);

    @POST()
    Call<ResponseBody> verifyToken(@Url String url, @Header("Authorization") String bearer,@Body okhttp3.RequestBody body);

    @POST()
    Call<ResponseBody> abortToken(@Url String url, @Header("Authorization") String bearer,@Body okhttp3.RequestBody body);

    @POST()
    Call<ResponseBody> generateIntroToken(@Url String url,@Body okhttp3.RequestBody body);

    @POST()
    Call<ResponseBody> generateCallbackInfo(@Url String url, @Header("Authorization") String bearer, @Body okhttp3.RequestBody body);

    @POST()
    Call<ResponseBody> sendProbImageByToken(@Url String url, @Header("Authorization") String bearer,@Body okhttp3.RequestBody body);

    @GET
    Call<ResponseBody> getAuthorized(@Url String url, @Header("Authorization") String bearer);

    @POST
    Call<ResponseBody> sendProbVideoByToken(@Url String url, @Header("Authorization") String bearer,@Body okhttp3.RequestBody body);
  }


  /**
   * Fire-and-forget: both callbacks are empty, so the reply and any network error are ignored. If
   * getPackageInfo throws, the catch skips the remaining puts and the partial object is still
   * sent. In that case clientOS is missing.
   */
  public static void sendClientInfo(String token,Context context){
    ApiService apiService = getRetrofit().create(App.ApiService.class);
    org.json.JSONObject jsonObject = new org.json.JSONObject();
    try {
      jsonObject.put("tokenValue", token);
      // getLocalIpAddress returns null when no matching address exists. org.json treats a null
      // value in put as removing the key, so clientIP is then simply absent.
      jsonObject.put("clientIP", getLocalIpAddress(true));
      jsonObject.put("clientBrowser", "SDK v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
      jsonObject.put("clientOS", "Android");
    } catch (Exception e) {

    }


    okhttp3.RequestBody body = okhttp3.RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    apiService.getClientInfo(EKYC_Application.baseUrl + "/api/Inquiry/GetClientInfo", body).enqueue(new Callback() {
      @Override
      public void onResponse(Call call, Response response) {

      }

      @Override
      public void onFailure(Call call, Throwable t) {

      }
    });
  }

  /**
   * Returns an unexecuted Call, so the caller decides whether to execute or enqueue it. The body
   * carries a time-based one-time code, so the server's clock must agree with the device's within
   * the code's time window.
   */
  public static Call requestIntroToken(String cbc,String intro){
    ApiService apiService = getRetrofit().create(App.ApiService.class);
    org.json.JSONObject jsonObject = new org.json.JSONObject();
    try {
      jsonObject.put("dualAuthCode", getDualAuthCode());
      jsonObject.put("iss", cbc);
      jsonObject.put("scope", intro);
    } catch (Exception e) {
    }

    okhttp3.RequestBody body = okhttp3.RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    return apiService.generateIntroToken(EKYC_Application.baseUrl + "/api/Authorization/GenerateIntroToken", body);
  }

  /**
   * Posts the current EKYC_Application.token. A parsed reply is handed to sendCallbackResult,
   * which makes the second request. A parse failure shows error_in_recive_data, and a network
   * failure shows networkError. Both dialogs are in finish mode, so confirming them closes the
   * activity.
   */
  public static void verifyToken(final Activity activity){
    ApiService apiService = getRetrofit().create(App.ApiService.class);
    String str = "{"+
 "\"tokenValue\":\""+EKYC_Application.token+"\""+
    "}";
    okhttp3.RequestBody body = okhttp3.RequestBody.create(MediaType.parse("application/json"), str);
    apiService.verifyToken(EKYC_Application.baseUrl + "/api/Inquiry/VerifyToken", "todobearerToken",body).enqueue(new Callback() {
      public void onResponse(Call call, Response response) {
        try {
          // Retrofit gives a null body for non-2xx responses, so an HTTP error status ends up in
          // the catch below as a receive-data error.
          String json = ((ResponseBody) response.body()).string();
          Gson gson = new Gson();
          ResultClass resultClass = gson.fromJson(json, ResultClass.class);
          sendCallbackResult(resultClass.getRespnseCode(),resultClass.getRespnseMessage(), activity);
        } catch (Exception e) {
          e.printStackTrace();
          String txtError = "";
          txtError = "createResultAndsend/call.toString = " + call.toString() + "\n\n";
          txtError += "Throwable = " + e.getMessage() + "\n\n";
          txtError += "Throwable.getStackTrace = " + e.getStackTrace().toString() + "\n\n";
          txtError += "Throwable.getLocalizedMessage = " + e.getLocalizedMessage() + "\n\n";
          showErrorById(R.string.error_in_recive_data, activity);
        }
      }
      public void onFailure(Call call, Throwable t) {
        String txtError = "";
        txtError = "createResultAndsend//call.toString = " + call.toString() + "\n\n";
        txtError += "Throwable = " + t.getMessage() + "\n\n";
        txtError += "Throwable.getStackTrace = " + t.getStackTrace().toString() + "\n\n";
        txtError += "Throwable.getLocalizedMessage = " + t.getLocalizedMessage() + "\n\n";
        showErrorById(R.string.networkError, activity);
      }
    });
  }


  /**
   * On API 24 and above, the first entry of the locale list is used. Older platforms read the
   * single locale field.
   */
  private static Locale currentLocale(Configuration configuration) {
    Locale currentLocale = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      currentLocale = configuration.getLocales().get(0);
    } else {
      currentLocale = configuration.locale;
    }
    return currentLocale;
  }


  /**
   * Set by each changeLocale call to whether that call applied a new locale. It is reset to false
   * first.
   */
  public static boolean localeChanged = false;
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }


  /**
   * Walks interfaces and addresses in enumeration order and returns the first non-loopback address
   * of the requested family. An address counts as IPv4 when its text has no ':'. For IPv6, a zone
   * suffix such as "fe80::1%wlan0" becomes "fe80::1". Returns null when nothing matches or
   * enumeration throws.
   */
  public static String getLocalIpAddress(boolean useIPv4) {
    try {
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface intf : interfaces) {
        List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
        for (InetAddress addr : addrs) {
          if (!addr.isLoopbackAddress()) {
            String sAddr = addr.getHostAddress();
            boolean isIPv4 = sAddr.indexOf(':') < 0;
            if (useIPv4) {
              if (isIPv4)
                return sAddr;
            } else {
              if (!isIPv4) {
                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                return delim < 0 ? sAddr : sAddr.substring(0, delim);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  /**
   * Built once by getRetrofit and shared by every request through the cached Retrofit instance.
   */
  private static OkHttpClient httpClient;
  private static Retrofit retrofitClient;

  /**
   * The first call builds and caches the client, and later calls return the same instance.
   * debugMode therefore only affects logging if set before that first call. Without BODY level,
   * the interceptor stays at its default level and logs nothing. Connect, write and read timeouts
   * are each 100 seconds.
   */
  public static Retrofit getRetrofit() {
    if (retrofitClient != null) {
      return retrofitClient;
    } else {
      HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
      if(debugMode) {
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
      }
      httpClient = new OkHttpClient.Builder()
              .connectTimeout(100, TimeUnit.SECONDS)
              .writeTimeout(100, TimeUnit.SECONDS)
              .readTimeout(100, TimeUnit.SECONDS)
              .addInterceptor(logging).build();
      // Callbacks on the main thread, as Retrofit does on a device, on any host
      retrofitClient = new Retrofit.Builder().baseUrl(ServerConfig.url("http://127.0.0.1:1000/")).client(httpClient).callbackExecutor(new Handler(Looper.getMainLooper())::post).build();
    }
    return retrofitClient;
  }

  /**
   * Base32-encodes a fixed byte secret and returns the TOTP code for the current time step.
   * Repeated calls give the same code until the step rolls over.
   */
  public static String getDualAuthCode() {
    String encodedSecret = Base32.encode("DUAL_AUTH_SECRET_PLACEHOLDER".getBytes());
    return new Totp(encodedSecret).now();
  }

  /**
   * True when any running task's base activity matches both the package and the class name.
   * getRunningTasks is limited to the caller's own tasks on newer Android versions.
   */
  public static boolean isTaskRunning(final Context context, final String packageName, final String activityName) {
    final ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
    if ( activityManager != null ) {
      List<ActivityManager.RunningTaskInfo> tasks  = activityManager.getRunningTasks(Integer.MAX_VALUE);
      for (ActivityManager.RunningTaskInfo task : tasks) {
        if (task.baseActivity != null) {
          if (task.baseActivity.getPackageName().equals(packageName) &&
                  task.baseActivity.getClassName().equals(activityName)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Target of the finish-mode dialog button. The dialog and button id are ignored.
   */
  private static void finishActivity(Activity activity, DialogInterface dialog, int id) {
    activity.finish();
  }
  /**
   * Read only when getRetrofit first builds the client.
   */
  public static boolean debugMode=false;
  /**
   * The activity finishes whether the server answers or the call fails, so the screen always
   * closes once the abort request completes.
   */
  public static void abortToken(String token,final Activity activity){
    ApiService apiService = getRetrofit().create(App.ApiService.class);
    org.json.JSONObject jsonObject = new org.json.JSONObject();
    try {
      jsonObject.put("tokenValue", token);
    } catch (Exception e) {

    }

    okhttp3.RequestBody body = okhttp3.RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    apiService.abortToken(EKYC_Application.baseUrl + "/api/Inquiry/AbortToken", EKYC_Application.bearerToken,body).enqueue(new Callback() {
      @Override
      public void onResponse(Call call, Response response) {
        activity.finish();
      }

      @Override
      public void onFailure(Call call, Throwable t) {
        activity.finish();
      }
    });
  }


  /**
   * Resolves the string resource and always uses finish mode.
   */
  public static void showErrorById(int id, Activity activity) {
    showDialog(activity.getResources().getString(id), activity, true);
  }
  public static void showDialogById(int id, Activity activity,boolean moveToClose) {
    showDialog(activity.getResources().getString(id), activity, moveToClose);
  }

  /**
   * Shows nothing when isTaskRunning matches this activity's package and local class name. With
   * finishWithDialog, the button finishes the activity. Otherwise a retry button only dismisses
   * the dialog. Any exception, such as the activity's window being gone, is swallowed and no
   * dialog appears.
   */
  public static void showDialog(String message, Activity activity,boolean finishWithDialog) {

    try{
      if (isTaskRunning(activity, activity.getPackageName(), activity.getLocalClassName())) {
        return;
      }
      if (finishWithDialog) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setTitle(R.string.error)
                .setIcon(R.drawable.warning)
                .setPositiveButton(R.string.undrestand,
                        (dialog, id) -> finishActivity(activity, dialog, id))

                .show();
      } else {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setIcon(R.drawable.warning)
                .setTitle(R.string.error)
                .setPositiveButton(R.string.retry, null)

                .show();
      }
    }catch (Exception ex){
      ;
    }

  }

  public static void showErrorDialog(String title, Activity activity) {
    showDialog(title, activity, true);
  }

  /**
   * Inverts the server convention: code 0 is sent as ResultCode 1, and any other code, for example
   * 5, as 0. JSONObject.quote adds the surrounding quotes and escapes characters such as quotes
   * and newlines in the message.
   */
  private static void sendCallbackResult(int respnseCode,String respnseMessage, final Activity activity) {

    int resultCode = 0;
    if(respnseCode == 0){
      resultCode = 1;
    }
    String str = "{" +
            "\"Token\":\"" + EKYC_Application.token + "\"," +
            "\"ResultCode\": " + resultCode + "," +
            "\"ResultMessage\":" + JSONObject.quote(respnseMessage) +
            "}";
    okhttp3.RequestBody body = okhttp3.RequestBody.create(MediaType.parse("application/json"), str);
    ApiService apiService = getRetrofit().create(ApiService.class);
    apiService.generateCallbackInfo(EKYC_Application.baseUrl + "/api/Inquiry/GenerateCallbackInfo", EKYC_Application.bearerToken,body).enqueue(new Callback() {
      public void onResponse(Call call, Response response) {
        try {
          String json = ((ResponseBody) response.body()).string();
          Gson gson = new Gson();
          ResultClass resultClass = gson.fromJson(json, ResultClass.class);
          // Only a zero code from the callback-info call leads to starting the result target.
          if(resultClass.getRespnseCode()==0){

            try {
              Intent intent=null;
              // Takes the text between ";action=" and ";category=". For example,
              // "…;action=com.x.Done;category=…" gives "com.x.Done". Without ";action=", index 1
              // is out of bounds and the generic catch shows the exception message.
              String passActivityAction= App.tokenResult.getCallbackURL().split(";action=")[1].split(";category=")[0];

              // The action is first treated as a class name for an explicit intent. If no such
              // class exists, the ClassNotFoundException branch uses the same text as an intent
              // action.
              Class<?> clazz = Class.forName(passActivityAction);
              intent = new Intent(activity, clazz);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.addCategory(Intent.CATEGORY_BROWSABLE);
              // Gson maps the untyped result object to a LinkedTreeMap. A missing TokenValue or
              // TokenSignature key makes toString throw, which the generic catch reports.
              intent.putExtra("token", ((LinkedTreeMap)resultClass.getResult()).get("TokenValue").toString());
              intent.putExtra("tokenSignature", ((LinkedTreeMap)resultClass.getResult()).get("TokenSignature").toString());
              activity.finish();
              activity.startActivity(intent);
            } catch (ClassNotFoundException e) {
              e.printStackTrace();

              String passActivityAction= App.tokenResult.getCallbackURL().split(";action=")[1].split(";category=")[0];

              Intent intent = new Intent(passActivityAction);
              // the result goes back to this app only
              intent.setPackage(activity.getPackageName());
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.addCategory(Intent.CATEGORY_BROWSABLE);
              // Unlike the explicit-class branch, this branch sends the locally held token, not
              // the TokenValue from the response.
              intent.putExtra("token", EKYC_Application.token);
              intent.putExtra("tokenSignature", ((LinkedTreeMap)resultClass.getResult()).get("TokenSignature").toString());
              activity.finish();
              activity.startActivity(intent);
            }catch (Exception e){
              App.showErrorDialog(e.getMessage(), activity);
            }

          }else{
            // A null exception field makes toString throw here, and the outer catch then shows
            // error_in_recive_data.
            App.showErrorDialog(resultClass.getException().toString(), activity);
          }

        } catch (Exception e) {
          e.printStackTrace();
          String txtError = "";
          txtError = "video/signResultTosend/call.toString = " + call.toString() + "\n\n";
          txtError += "Throwable = " + e.getMessage() + "\n\n";
          txtError += "Throwable.getStackTrace = " + e.getStackTrace().toString() + "\n\n";
          txtError += "Throwable.getLocalizedMessage = " + e.getLocalizedMessage() + "\n\n";
          showErrorById(R.string.error_in_recive_data, activity);
        }
      }
      public void onFailure(Call call, Throwable t) {

        String txtError = "";
        txtError = "video/signResultTosend//call.toString = " + call.toString() + "\n\n";
        txtError += "Throwable = " + t.getMessage() + "\n\n";
        txtError += "Throwable.getStackTrace = " + t.getStackTrace().toString() + "\n\n";
        txtError += "Throwable.getLocalizedMessage = " + t.getLocalizedMessage() + "\n\n";
        showErrorById(R.string.networkError, activity);
      }
    });
  }


  /**
   * The comparison uses contains on the locale text. With current "fa_IR" and requested "fa",
   * nothing changes and the call returns false. The configuration is updated in place and the
   * activity is not recreated, so views already inflated keep their old text.
   */
  public static boolean changeLocale(Activity activity, String language) {
    boolean changed=false;
    Resources res = activity.getResources();
    Configuration conf = res.getConfiguration();
    Locale currentLocale = currentLocale(conf);
    Locale newLocale = new Locale(language);
    localeChanged=false;
    if(!currentLocale.toString().contains(newLocale.toString())) {
      changed = true;
      localeChanged = true;
      conf.setLocale(newLocale);
      res.updateConfiguration(conf, res.getDisplayMetrics());
    }
    return changed;

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }


}
