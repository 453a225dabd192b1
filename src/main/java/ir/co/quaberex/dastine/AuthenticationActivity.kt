/*
 * Gates entry into the app: onCreate runs a chain of environment and signature checks, any of
 * which can close the task, then moves a stored license into AppStorage and MyApp. A signapp deep
 * link is forwarded straight to ActivationActivity; otherwise the authentication layout is shown.
 * A registered TokenManager triggers a Firebase token fetch that feeds a signed Retrofit login.
 * Every launch posts a Volley update check, whose outcome either shows UpdateMessageDialog or
 * continues to ActivationActivity, directly or after the device credential screen, as
 * ViewUtils.isAuthenticationRequired decides.
 */
package ir.co.quaberex.dastine

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.javiersantos.piracychecker.PiracyChecker
import com.github.javiersantos.piracychecker.callbacks.DoNotAllowCallback
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError
import com.github.javiersantos.piracychecker.enums.PirateApp
import com.github.javiersantos.piracychecker.utils.LibraryUtilsKt
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import ir.co.quaberex.dastine.model.webservice.ActivationApi
import ir.co.quaberex.dastine.model.webservice.Body
import ir.co.quaberex.dastine.model.webservice.LoginBody
import ir.co.quaberex.dastine.model.webservice.LoginRequest
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper
import ir.co.quaberex.dastine.util.AppConfig
import ir.co.quaberex.dastine.util.AppStorage
import ir.co.quaberex.dastine.util.KtPrefs
import ir.co.quaberex.dastine.util.LicenseParser
import ir.co.quaberex.dastine.util.RootDetector
import ir.co.quaberex.dastine.util.ViewUtils
import ir.co.quaberex.dastine.util.ServerConfig
import ir.co.quaberex.dastinelib.CertificateSerializer
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import ui.dialog.StatusBarUtils
import retrofit2.Call
import retrofit2.Callback
import taldabex.UpdateServiceResult
import util.HtmlUtils
import vkeyone.TokenManager

class AuthenticationActivity : AppCompatActivity() {
    lateinit var rootView: View
    private var tokenButton: Button? = null
    private val TAG = "AuthenticationActivity"
    private var tokenManager: TokenManager? = null
    private lateinit var updateServiceResult: UpdateServiceResult
    /**
     * Registered as a property initializer so registration happens before the activity reaches
     * STARTED, which the Activity Result API requires; every confirm-credential outcome is routed
     * into onCredentialResult.
     */
    private val credentialLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onCredentialResult(this, result)
    }



    private var url: String? = null
    private var owner: String? = null
    private var subject: String? = null
    private var imgUrl: String? = null
    private var signingToken: String? = null
    private var launchedFromIntent = false

    companion object {
        // Load the native library
        init {
            // Runs once per process when the class is first loaded, before any instance code; if
            // the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
            // cannot be used.
            System.loadLibrary("native-lib")
        }
    }




    /**
     * Shows the system lock-screen confirmation only when the device has a secure keyguard;
     * without one the user just sees a toast and stays here, and can try again through
     * onClickAuthenticate.
     */
    private fun requestDeviceCredential() {
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        if (km.isKeyguardSecure) {
            val intent = km.createConfirmDeviceCredentialIntent(
                "احراز هویت",
                "برای وارد شدن به برنامه توکن موبایلی قفل تلفن همراه خود را باز کنید."
            )
            // A null intent from KeyguardManager means there is no credential to confirm, so
            // activation continues without a prompt.
            intent?.let { credentialLauncher.launch(it) } ?: goToActivation()
        } else {
            Toast.makeText(
                applicationContext,
                "لطفا مجددا تلاش کنید.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * RESULT_OK continues to activation and RESULT_CANCELED closes this screen; any other code
     * shows the prompt again, so this repeats until the user either succeeds or cancels.
     */
    private fun onCredentialResult(
        activity: AuthenticationActivity,
        result: ActivityResult
    ) {
        if (result.resultCode == RESULT_OK) {
            // Authenticated — continue
            activity.goToActivation()
        } else if (result.resultCode == RESULT_CANCELED) {
            // User canceled
            activity.finish()
        } else {
            // Error
            activity.requestDeviceCredential()
        }
    }



    private fun goToActivation() {
        // finish() follows startActivity so pressing Back in ActivationActivity does not return to
        // this gate.
        Intent(applicationContext, ActivationActivity::class.java).also {
            startActivity(it)
            finish()
        }
    }

    /**
     * Parses the update JSON into updateServiceResult and compares the last dot-separated part of
     * lastVersion with 207. An update stops the flow at the dialog; no update continues to
     * activation or the credential prompt. Any exception thrown while parsing or showing the
     * dialog is caught and continues the same way as no update, but in that case the need-update
     * flag may not have been saved.
     */
    private fun handleUpdateResponse(activity: AuthenticationActivity, s: String) {
        try {
            val TAG = "Update Response: $s"
            activity.updateServiceResult = Gson().fromJson(
                s,
                UpdateServiceResult::class.java
            )

            // Example: lastVersion "3.14.210" splits into ["3","14","210"], giving 210, which is
            // above 207, so the update branch runs; "3.14.207" gives 207 and continues. A
            // non-numeric last part makes parseInt throw, which lands in the catch block.
            val versionParts: List<String> = activity.updateServiceResult.lastVersion.split(".")
            val versionCode: Int = Integer.parseInt(versionParts[versionParts.size - 1])
            val TAG_ON = "versionCode: $versionCode"

            // 207 is this build's version code
            if (versionCode > 207) {
                // The flag is stored before the HTML page and the dialog are created, so it is
                // already saved when the dialog appears.
                AppStorage.saveNeedUpdate("NEED_UPDATE_TRUE", activity)
                HtmlUtils.createUpdateHtml(
                    activity.updateServiceResult.tag,
                    activity.applicationContext
                )
                UpdateMessageDialog.newInstance(
                    activity.updateServiceResult.tag,
                    activity.updateServiceResult.attribute
                ).show(
                    activity.supportFragmentManager,
                    "UpdateMessageFragment"
                )
            } else {
                AppStorage.saveNeedUpdate("NEED_UPDATE_FALSE", activity)
                if (!ViewUtils.isAuthenticationRequired(activity)) {
                    activity.goToActivation()
                } else {
                    activity.requestDeviceCredential()
                }
            }
        } catch (e: Exception) {
            val TAG2 = activity.TAG
            "exception in connectUpdaterService: ${e.message}"
            // Same routing as the no-update branch, so a malformed response never blocks entry to
            // the app.
            if (!ViewUtils.isAuthenticationRequired(activity)) {
                activity.goToActivation()
            } else {
                activity.requestDeviceCredential()
            }
        }
    }

    /**
     * A failed update request, whether from a network error, a timeout or an HTTP error status,
     * does not block the user: the flow continues exactly as when no update is needed.
     */
    private fun handleUpdateError(activity: AuthenticationActivity, error: VolleyError) {
        StringBuilder().append("Login error: ").append(error.message)

        if (!ViewUtils.isAuthenticationRequired(activity)) {
            activity.goToActivation()
        } else {
            activity.requestDeviceCredential()
        }

    }



    /**
     * Fixes the method to POST. Volley delivers both listeners on the main thread, so
     * handleUpdateResponse may show dialogs and start activities directly.
     */
    private class UpdateRequest(
        updateUrl: String,
        listener: Response.Listener<String>?,
        errorListener: Response.ErrorListener?
    ) : StringRequest(Request.Method.POST, updateUrl, listener, errorListener)

    /**
     * The address is passed through ServerConfig.url before use, and both outcomes end in
     * handleUpdateResponse or handleUpdateError, which decide how the app continues.
     */
    fun checkForUpdate(updateUrl: String) {
        val TAG_ON = "Update url: $updateUrl"
        /**
         * A new Volley queue is created on each call and stopped once its request finishes.
         */
        val queue = Volley.newRequestQueue(applicationContext, HurlStack())
        /**
         * The finished listener fires after the response or error has been delivered, so stopping
         * the queue there does not cut off the listener calls.
         */
        queue.addRequestFinishedListener<Any> { queue.stop() }
        val listener = Response.Listener<String> { response ->
            handleUpdateResponse(
                this@AuthenticationActivity,
                response
            )
        }
        val errorListener = Response.ErrorListener { error ->
            handleUpdateError(this@AuthenticationActivity, error)
        }
        queue.add(
            UpdateRequest(
                ServerConfig.url(updateUrl),
                listener,
                errorListener
            )
        )

    }

    /**
     * Looks up the update address by build flavor name and returns the fallback address when the
     * key is absent. Each address ends with an empty currentVersion parameter, and nothing is
     * appended to it in this class.
     */
    fun getUpdateUrl(): String {
        // Define a map of build flavors and their associated update URLs
        val updateUrls = mapOf(
            "AyandeSign" to "https://update.vendor.example/api/Updater/GetLastVersion?applicationtag=vendor/signer-a&currentVersion=",
            "SooranSign" to "https://update.vendor.example/api/Updater/GetLastVersion?applicationtag=vendor/signer-b&currentVersion=",
            "Ixrifen" to "https://update.vendor.example/api/Updater/GetLastVersion?applicationtag=vendor/signer-c&currentVersion=",
            "SSAA" to "https://update.vendor.example/api/Updater/GetLastVersion?applicationtag=vendor/signer-d&currentVersion=",
            "Tejarat" to "https://update.vendor.example/api/Updater/GetLastVersion?applicationtag=vendor/signer-e&currentVersion=",
            "MiddleEast" to "https://update.vendor.example/api/Updater/GetLastVersion?applicationtag=vendor/signer-f&currentVersion=",
            "Sama" to "https://update.vendor.example/api/Updater/GetLastVersion?applicationtag=vendor/signer-g&currentVersion=",
            "Parsian" to "https://update.vendor.example/api/Updater/GetLastVersion?applicationtag=vendor/signer-h&currentVersion=",
            "Behdasht" to "https://update.vendor.example/api/Updater/GetLastVersion?applicationtag=vendor/signer-i&currentVersion=",
            "JaldeLio" to "https://update.vendor.example/api/Updater/GetLastVersion?applicationtag=vendor/signer-j&currentVersion=",
            "Aviation" to "https://update.vendor.example/api/Updater/GetLastVersion?applicationtag=vendor/signer-k&currentVersion=",
            "Saderat" to "https://update.vendor.example/api/Updater/GetLastVersion?applicationtag=vendor/signer-l&currentVersion="
        )

        // Return the URL of this build's flavor, or the default URL if the flavor isn't found
        return updateUrls.getOrElse("MkeyOne") {
            "https://update.vendor.example/api/Updater/GetLastVersion?applicationtag=vendor/signer-m&currentVersion="
        }
    }



    /**
     * Public with a single View parameter, the signature that an XML onClick attribute expects.
     * preventDoubleClick runs before the prompt is requested.
     */
    fun onClickAuthenticate(view: View) {
        ViewUtils.preventDoubleClick(view)
        requestDeviceCredential()
    }



    /**
     * Check order matters: each failing check after the first two shows a toast, finishes the task
     * and every activity with the same affinity, and returns before the layout, token or update
     * steps run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Abort when a security violation is reported
        val secViolation = SecHelper.getViolationReason()
        if (secViolation != null) {
            Toast.makeText(
                this,
                "تلفن همراه شما ناامن است. امکان نصب برنامه بر روی محیط ناامن امکان پذیر نیست ${
                    describeViolation(secViolation)
                }",
                Toast.LENGTH_LONG
            ).show()
            // The 500 ms delay lets the toast appear before finishAffinity tears the activities
            // down.
            Handler(Looper.getMainLooper()).postDelayed({ closeApp(this) }, 500L)
            return
        }

        if (!SecHelper.checkSignature(this)) {
            Toast.makeText(
                this,
                "امضای برنامه معتبر نیست!",
                Toast.LENGTH_LONG
            ).show()
            Handler(Looper.getMainLooper()).postDelayed({ closeAppAfterDelay(this) }, 500L)

        }
        // Runs before deep-link handling, so MyApp already holds the license when a forwarded
        // signing request reaches ActivationActivity.
        loadLicense()

        val intent = intent
        // Both branches accept only scheme "signapp": host "signreqpage" reads its values from
        // intent extras, and "websignreqpage" reads the same five names from the URI query, which
        // is the only place a browser link can carry them.
        if (intent != null && intent.data != null) {
            val receiveScheme = intent.data!!.scheme
            val receiveHost = intent.data!!.host
            if (receiveScheme != null && receiveHost != null) {
                "scheme: $receiveScheme"
                "host: $receiveHost"
                if ((receiveScheme == "signapp") && receiveHost == "signreqpage") {
                    launchedFromIntent = true
                    owner = intent.getStringExtra("owner")
                    "Owner: $owner"
                    url = intent.getStringExtra("url")
                    "url in SignReqActivity: $url"
                    subject = intent.getStringExtra("subject")
                    "title: $subject"
                    imgUrl = intent.getStringExtra("img_url")
                    "imgUrl: $imgUrl"
                    signingToken = intent.getStringExtra("signing_token")
                    "signingToken: $signingToken"
                    // forwardSigningRequest finishes this activity but does not return from
                    // onCreate, so the security checks below still run; launchedFromIntent then
                    // stops the layout from being set.
                    forwardSigningRequest()
                } else if (receiveScheme == "signapp" && receiveHost == "websignreqpage") {
                    launchedFromIntent = true

                    owner = intent.data!!.getQueryParameter("owner")
                    "Owner: $owner"
                    url = intent.data!!.getQueryParameter("url")
                    "url in SignReqActivity: $url"
                    subject = intent.data!!.getQueryParameter("subject")
                    "title: $subject"
                    imgUrl = intent.data!!.getQueryParameter("img_url")
                    "imgUrl: $imgUrl"
                    signingToken = intent.data!!.getQueryParameter("signing_token")
                    "signingToken: $signingToken"
                    forwardSigningRequest()
                }
            }
        }

        // From API 31, windows that other apps draw over this window are hidden while it is shown;
        // this takes effect only if the app holds the HIDE_OVERLAY_WINDOWS permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val window: Window = window
            window.setHideOverlayWindows(true)
        }

        for (signature in LibraryUtilsKt.getApkSignatures(this)) {
        }


        val sKey = SecHelper.getSKey()
        // PiracyChecker accepts only the signing certificate values passed to
        // enableSigningCertificates; if the check fails, start() leads to dontAllow.
        val checker = PiracyChecker(this)

        // "MkeyOne" is this build's flavor
        if ("MkeyOne" == "Aviation") {
            // Aviation builds are checked against their own signing key
            val allowedKey: Array<String> = arrayOf(SecHelper.getAviationKey())
            checker.enableSigningCertificates(*allowedKey)
        } else {
            checker.enableSigningCertificates(sKey)
        }


        checker.doNotAllowCallback(object : DoNotAllowCallback {
            override fun dontAllow(error: PiracyCheckerError, pirateApp: PirateApp?) {
                TAG
                "dontAllow: ${error.name}"
                TAG
                "dontAllow: ${with(KtPrefs) { error.getJson() }}"
                TAG
                "dontAllow: ${pirateApp?.let { with(KtPrefs) { it.getJson() } }}"
                Toast.makeText(
                    applicationContext,
                    "امضای برنامه معتبر نیست!",
                    Toast.LENGTH_LONG
                ).show()
                // The 200 ms delay gives the toast time to appear before the process exits.
                Handler(Looper.getMainLooper()).postDelayed({ haltProcess() }, 200L)
            }

            private fun haltProcess() {
                System.exit(0)
                // The throw is reached only if exit returns, so execution never continues past
                // this point.
                throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
            }
        })
        checker.start()

        // This check and the three after it share one pattern: a toast, then finishAndRemoveTask
        // and finishAffinity to clear the task, then return so that nothing further in onCreate
        // runs.
        if (SecHelper.isDrozerInstalled(applicationContext)) {
            Toast.makeText(
                this,
                "تلفن همراه شما ناامن است. امکان نصب برنامه بر روی محیط ناامن امکان پذیر نیست: آلوده به دازر",
                Toast.LENGTH_LONG
            ).show()
            finishAndRemoveTask()
            finishAffinity()
            return
        }

        if (SecHelper.isDrozerRunning()) {
            Toast.makeText(
                this,
                "تلفن همراه شما ناامن است. امکان نصب برنامه بر روی محیط ناامن امکان پذیر نیست: آلوده به دازر",
                Toast.LENGTH_LONG
            ).show()
            finishAndRemoveTask()
            finishAffinity()
            return
        }

        if (!SecHelper.validateAppSignature(applicationContext)) {
            Toast.makeText(
                this,
                "تلفن همراه شما ناامن است. امکان نصب برنامه بر روی محیط ناامن امکان پذیر نیست: برنامه تغییر کرده است",
                Toast.LENGTH_LONG
            ).show()
            finishAndRemoveTask()
            finishAffinity()
            return
        }

        // Runs only after the Drozer and signature checks have passed, and before the root and
        // debug environment check.
        SecHelper.initProtection(applicationContext)

        if (!RootDetector.isEnvironmentSafe(applicationContext)) {
            Toast.makeText(
                this,
                "تلفن همراه شما ناامن است. امکان نصب برنامه بر روی محیط ناامن امکان پذیر نیست: محیط دیباگ",
                Toast.LENGTH_LONG
            ).show()
            finishAndRemoveTask()
            finishAffinity()
            return
        }

        // A deep-link launch has already forwarded and finished, so no layout is set. In that case
        // findViewById below returns null, which the nullable Button cast accepts.
        if (!launchedFromIntent) {
            setContentView(R.layout.activity_authentication)
        }
        StatusBarUtils.setLightStatusBar(this, true)
        tokenButton =
            findViewById<View>(R.id.btnToken) as Button?
        tokenManager = TokenManager(this)

        // Only a registered token triggers the Firebase fetch, and that fetch leads to
        // signAndLogin.
        if (tokenManager!!.isRegistered()) {
            requestFirebaseToken()
        }
        // Runs on every launch, including deep-link launches, and its result drives navigation in
        // handleUpdateResponse or handleUpdateError.
        checkForUpdate(getUpdateUrl())

    }

    /**
     * Turns a SecHelper reason string into a localized suffix for the toast; an unknown reason
     * yields an empty suffix, so only the base message is shown.
     */
    private fun describeViolation(reason: String): String = when (reason) {
        "Xposed detected" -> "آلوده به Xposed"
        "Frida detected"  -> "آلوده به فریدا"
        "Root detected"   -> "تلفن همراه روت شده است"
        "Emulator detected" -> "اجرا در امولیتور"
        else -> ""
    }

    /**
     * Builds the message as bankId, stored license and token joined by hyphens; for example an
     * empty token gives "bankId-license-". The Base64 copy and the signature are both computed
     * from the same UTF-16LE bytes, and the signature becomes the digest field in LoginBody.
     */
    private fun signAndLogin(token: String) {
        val viewUtils = ViewUtils()
        val cfg = AppConfig.DEFAULT

        val unsignedMessage =
            "${cfg.bankId}-${AppStorage.getLicense2(this)}-$token"
        "Message To Sign: $unsignedMessage"


        val base64Msg =
            unsignedMessage.toByteArray(StandardCharsets.UTF_16LE)
                .let { CertificateSerializer.toBase64(it) }

        // viewUtils.sign can throw the checked key-store and signature exceptions that
        // onFirebaseTokenResult catches; if it throws, no login request is sent.
        val digest = unsignedMessage.toByteArray(StandardCharsets.UTF_16LE)
            .let { viewUtils.sign(it) }


        "Base64: $base64Msg"

        val request = LoginRequest(
            cfg.bankCode,
            "login",
            cfg.bankId,
            LoginBody(
                AppStorage.getLicense2(this),
                digest,
                token,
                "3.14.10",
                ViewUtils.getApplicationName(applicationContext)
            )
        )

        // enqueue runs the call asynchronously, and LoginCallback receives the result.
        RetrofitHelper.getInstance()
            .create(ActivationApi::class.java)
            .loginRequest(request)
            .enqueue(LoginCallback())
    }

    /**
     * Reads the "APP_LICENSE" preferences file and uses the first source it finds: raw XML under
     * key "APP_LICENSE", then a "LICENSE" entry, then "secure_cache". The first two are parsed or
     * restored, saved through AppStorage, removed from this file and set on MyApp; if that fails,
     * the user sees a toast and the task is closed. "secure_cache" is only loaded, never removed,
     * and with none of the three keys present nothing is set.
     */
    private fun loadLicense() {
        val sharedPreferences = getSharedPreferences("APP_LICENSE", 0)
        val editor = sharedPreferences.edit()
        if (sharedPreferences.contains("APP_LICENSE")) {
            val xmlString = sharedPreferences.getString("APP_LICENSE", null)
            var tempBody: Body? = null
            if (xmlString != null) {
                val TAG = "xml String: $xmlString"
                var input = xmlString
                // Keeps only the first response element. For example, "x<response>a</response>y"
                // becomes "<response>a</response>"; if either tag is missing, that side is left
                // uncut.
                val start = xmlString.indexOf("<response>", 0, false)
                if (start != -1) {
                    input = input.substring(start)
                }
                val end = input.indexOf("</response>", 0, false)
                if (end != -1) {
                    input = input.substring(0, end + "</response>".length)
                }
                // The stored text contains escaped quotes, so the literal sequence with
                // backslashes is matched and replaced by a bare code tag before parsing.
                tempBody = LicenseParser.parse(
                    if (input.contains("<code id=\\\"0\\\">")) input.replace(
                        "<code id=\\\"0\\\">",
                        "<code>",
                    ) else input
                )
                "LicenseParser: $tempBody"
            } else {
                // A key that is present but has a null value means the stored license cannot be
                // read, so the app asks the user to reopen it.
                Toast.makeText(
                    this,
                    "لطفا مجددا برنامه را باز کنید.",
                    Toast.LENGTH_LONG
                ).show()
                finishAndRemoveTask()
                finishAffinity()
            }
            if (tempBody != null) {
                AppStorage.saveLicense(tempBody, this)
                editor.remove("APP_LICENSE")
                editor.apply()
                MyApp.setBody(tempBody)
            } else {
                Toast.makeText(
                    this,
                    "لطفا مجددا برنامه را باز کنید.",
                    Toast.LENGTH_LONG
                ).show()
                finishAndRemoveTask()
                finishAffinity()
            }
        } else if (sharedPreferences.contains("LICENSE")) {
            // The legacy entry is removed only after the license has been saved through
            // AppStorage, so a failed restore leaves the entry in place.
            val license = AppStorage.restoreLicense(this)
            if (license != null) {
                AppStorage.saveLicense(license, this)
                editor.remove("LICENSE")
                editor.apply()
                MyApp.setBody(license)
            } else {
                Toast.makeText(
                    this,
                    "لطفا مجددا برنامه را باز کنید.",
                    Toast.LENGTH_LONG
                ).show()
                finishAndRemoveTask()
                finishAffinity()
            }
        } else if (sharedPreferences.contains("secure_cache")) {
            MyApp.setBody(AppStorage.restoreSecureLicense(this))
        }
    }



    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    /**
     * finishAffinity finishes this activity and every activity below it in the task that shares
     * its affinity.
     */
    private fun closeApp(activity: AuthenticationActivity) {
        activity.finishAffinity()
    }

    private fun closeAppAfterDelay(activity: AuthenticationActivity) {
        activity.finishAffinity()
    }

    /**
     * Forwards all six values as extras, including null ones for absent parameters, then finishes
     * so this gate is not left on the back stack.
     */
    private fun forwardSigningRequest() {
        Intent(applicationContext, ActivationActivity::class.java).also {
            it.putExtra("launchedFromIntent", launchedFromIntent)
            it.putExtra("owner", owner)
            it.putExtra("url", url)
            it.putExtra("subject", subject)
            it.putExtra("img_url", imgUrl)
            it.putExtra("signing_token", signingToken)
            startActivity(it)
            finish()
        }
    }

    /**
     * Task listeners run on the main thread by default, so onFirebaseTokenResult runs there too.
     */
    private fun requestFirebaseToken() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { onFirebaseTokenResult(this@AuthenticationActivity, it) }
    }


    /**
     * A failed fetch still logs in, with an empty token, and a null result also becomes an empty
     * token. Only the listed checked exceptions from signing are caught and printed, which ends
     * the attempt without a request; any other exception propagates.
     */
    private fun onFirebaseTokenResult(activity: AuthenticationActivity, task: Task<*>) {
        try {
            if (!task.isSuccessful) {
                task.exception
                activity.signAndLogin("")
                return
            }
            val token = task.result as String? ?: ""
            activity.signAndLogin(token)
        } catch (e: UnrecoverableEntryException) {
            e.printStackTrace()
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: SignatureException) {
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        }
    }

    /**
     * The response body is read only when the status is successful and the body is not null;
     * failures end in an empty onFailure and give the user no feedback.
     */
    private class LoginCallback<T> : Callback<T> {
        override fun onResponse(call: Call<T>, response: retrofit2.Response<T>) {
            if (response.isSuccessful && response.body() != null) {
                val responseBody = response.body().toString()
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {}
    }
}
