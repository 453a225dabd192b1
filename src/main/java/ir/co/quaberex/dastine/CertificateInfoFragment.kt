/*
 * Shows an issued certificate's subject, issuer, hex serial and Persian-calendar expiry, and
 * activates the certificate once the user confirms the device lock. The certificate arrives
 * serialized in the fragment arguments, the view binding lives in BindingHolder, and the list of
 * inactive certificates is loaded from AppStorage. Activation runs from the unlock button through
 * the keyguard prompt into activateCertificate. That method stores the certificate through
 * TokenManager, drops it from the inactive list, saves the list and reports receipt to the web
 * service before leaving for CertificateActivity. A delayed main-thread callback may auto-click
 * the audio hint icon, and onPause removes that callback.
 */
package ir.co.quaberex.dastine

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment

import ir.co.quaberex.dastine.model.webservice.CertificateApi
import ir.co.quaberex.dastine.model.webservice.ConfirmReceivedCertRequest
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper
import ir.co.quaberex.dastine.util.AppConfig
import ir.co.quaberex.dastine.util.AppStorage
import ir.co.quaberex.dastine.util.AutoPlayPrefs
import ir.co.quaberex.dastine.util.ViewUtils

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.security.NoSuchAlgorithmException
import java.util.HashMap

import javax.crypto.NoSuchPaddingException

import databinding.CertificateInfoBinding

import ui.dialog.ErrorDialog
import ui.dialog.SuccessOneButtonDialog
import ui.dialog.SuccessTwoButtonDialog

import ui.feedback.SnackbarUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

import saman.zamani.persiandate.PersianDate

import vkeyone.CertUtils
import vkeyone.InactiveCertificates
import vkeyone.TokenManager
import vkeyone.X509Certificate2

class CertificateInfoFragment : Fragment() {

    companion object {
    }

    /**
     * Deserialized in onCreateView and set back to null after a successful activation, so later
     * keyguard results do nothing.
     */
    private var issuedCertificate: X509Certificate2? = null
    /**
     * Built in onCreate; it stays null if construction throws one of the caught exceptions, which
     * activateCertificate checks for.
     */
    private var vkeyManager: TokenManager? = null
    /**
     * Loaded in onCreateView from AppStorage; activateCertificate removes the activated entry from
     * it and saves it back.
     */
    private var inactiveCertificates: InactiveCertificates? = null
    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the fragment is created. Only RESULT_OK from the credential screen continues to
     * activation, so a cancelled unlock leaves the certificate inactive.
     */
    private val keyguardLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            result ->
            if (result.resultCode == Activity.RESULT_OK) {
                activateCertificate()
            }
        }

    /**
     * Shown from the activate button: the positive button leaves for the certificate list without
     * activating, and the negative one only closes the dialog so the user stays here.
     */
    private fun showCancelConfirmDialog() {
        val dialog = SuccessTwoButtonDialog(
            requireContext(),
            "توجه",
            "امکان استفاده از گواهی در صورت عدم فعالسازی، ممکن نمی باشد، آیا مایل به انصراف از فرایند فعالسازی هستید؟",
            "خیر",
            "بله"
        )

        dialog.getOkButton().setOnClickListener { view ->
            onOpenCertificateClick(dialog = dialog, view = view)
        }
        dialog.getCancelButton().setOnClickListener { view ->
            onDialogDismissClick(dialog = dialog, view)
        }
        dialog.show()
    }

    /**
     * finish only schedules the activity's destruction, so requireActivity still works for the
     * startActivity call that follows.
     */
    fun navigateToCertificates() {
        val intent = android.content.Intent(
            requireActivity(),
            ir.co.quaberex.dastine.CertificateActivity::class.java
        )
        requireActivity().finish()
        startActivity(intent)
    }

    private fun onErrorDialogClick(dialog: ErrorDialog, view: View) {
        ViewUtils.preventDoubleClick(
            view
        )
        dialog.dismiss()
    }

    private fun onDialogDismissClick(dialog: SuccessTwoButtonDialog, view: View) {
        ViewUtils.preventDoubleClick(view)
        dialog.dismiss()
    }

    private fun onDismissClick(dialog: SuccessOneButtonDialog, view: View) {
        ViewUtils.preventDoubleClick(view)
        dialog.dismiss()
    }

    private fun onPlayHintClick(view: View) {
        playOrStopHint(view)
    }

    /**
     * Opens the web page in an external viewer through ACTION_VIEW, then closes the dialog and
     * finishes the host activity.
     */
    private fun onLoginClick(dialog: SuccessTwoButtonDialog, view: View) {
        ViewUtils.preventDoubleClick(view)
        val intent = Intent(Intent.ACTION_VIEW)
        val targetUrl = "https://my.ssaa.ir/usr/login"
        intent.data = Uri.parse(targetUrl)
        startActivity(intent)
        dialog.dismiss()
        requireActivity().finish()
    }

    /**
     * Persists the list through AppStorage; it is called after an entry is removed so that the
     * stored list matches the one in memory.
     */
    fun saveInactiveCertificates(inactiveCertificates: InactiveCertificates?) {
        ir.co.quaberex.dastine.util.AppStorage.saveInactiveCertificates(
            inactiveCertificates,
            requireActivity(),
        )
    }

    /**
     * Confirming opens the login page through onLoginClick; cancelling goes to the certificate
     * list through onCancelClick.
     */
    fun showRegistrationDialog() {
        val dialog = SuccessTwoButtonDialog(
            requireContext(),
            "توجه",
            "جهت امضای اسناد الکترونیکی مدنظر می بایست به سامانه ثبت من مراجعه نمایید. آیا مایلید هم اکنون وارد سامانه شوید؟",
            "انصراف",
            "تایید"
        )

        dialog.getOkButton().setOnClickListener { view ->
            onLoginClick(dialog = dialog, view = view)
        }
        dialog.getCancelButton().setOnClickListener { view ->
            onCancelClick(dialog = dialog, view)
        }
        dialog.show()
    }

    /**
     * With a secure lock screen, the system confirm-credential screen is launched and its result
     * lands in keyguardLauncher. Without one, an informational dialog is shown instead and
     * activation cannot proceed.
     */
    private fun requestDeviceCredentials() {
        val keyguardManager =
            requireActivity().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (keyguardManager.isKeyguardSecure) {
            val intent = keyguardManager.createConfirmDeviceCredentialIntent(
                "احراز هویت",
                "برای ادامه فرایند قفل تلفن همراه خود را باز کنید."
            )
            // createConfirmDeviceCredentialIntent can return null, in which case nothing is
            // launched.
            if (intent != null) {
                keyguardLauncher.launch(intent)
            }
        } else {
            val dialog = SuccessOneButtonDialog(
                requireContext(),
                "توجه!",
                resources.getString(R.string.ActivationMechanismMessage),
                "متوجه شدم"
            )
            dialog.getOkButton().setOnClickListener { view -> onDismissClick(dialog = dialog, view) }
            dialog.show()
        }
    }

    /**
     * Reads the ISSUED_CERTIFICATE argument, decodes it with CertUtils and Java-deserializes the
     * bytes into an X509Certificate2. Any exception during decoding, deserialization or the cast
     * yields null instead of propagating.
     */
    private fun readCertificateFromArguments(): X509Certificate2? {
        return try {
            val bundle = arguments
            val certString = if (bundle != null) bundle.getString("ISSUED_CERTIFICATE") else ""
            val certBytes = CertUtils.decode(certString)
            ObjectInputStream(
                ByteArrayInputStream(certBytes)
            ).readObject() as X509Certificate2
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Sends the certificate, response, signature and license fields to CertificateApi
     * asynchronously. An HTTP error status and a transport failure end in the same error dialog.
     * Exceptions thrown before the call is queued show a different retry dialog, and a successful
     * response shows nothing.
     */
    private fun submitConfirmation(
        certificate: String,
        response: String,
        sig: String,
        licenseNumber: String,
    ) {
        try {
            val api =
                RetrofitHelper.getInstance().create(CertificateApi::class.java)

            val requestBody =
                ConfirmReceivedCertRequest(
                    certificate,
                    response,
                    sig,
                    licenseNumber
                )
            api.confirmReceivedCertificate(requestBody)
                .enqueue(object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        // A refused confirmation is told as a failed one.
                        if (!response.isSuccessful) onFailure(call, HttpException(response))
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        // The callback can arrive after the fragment is detached, when
                        // requireContext would throw, so the dialog is skipped in that case.
                        if (!isAdded) return
                        StringBuilder()
                            .append("Exception: ")
                            .append(t)
                            .append(") ")
                        val dialog = ErrorDialog(
                            requireContext(),
                            "پایان فرایند",
                            "تایید دریافت گواهی با خطا مواجه شد.",
                            "متوجه شدم"
                        )
                        dialog.getContinueButton().setOnClickListener { view ->
                            onErrorDialogClick(
                                dialog = dialog,
                                view = view
                            )
                        }
                        dialog.show()
                    }
                })
        } catch (e: Exception) {
            // Reached only for exceptions thrown synchronously, such as while creating the API or
            // queuing the call.
            val dialog = ErrorDialog(
                requireContext(),
                "پایان فرایند",
                " فرایند صدور با خطا مواجه شد.  لطفا مجددا تلاش کنید.",
                "متوجه شدم"
            )
            dialog.getContinueButton().setOnClickListener { view ->
                onErrorDialogClick(
                    dialog = dialog,
                    view = view
                )
            }
            dialog.show()
        }
    }

    /**
     * Runs from the delayed handler callback. It clicks the hint icon, which goes through
     * onPlayHintClick, only while the activate button is attached to a window and auto-play is
     * enabled in AutoPlayPrefs.
     */
    private fun autoPlayHint(view: AppCompatImageView) {
        if (BindingHolder.binding.activateButton.isAttachedToWindow) {
            if (AutoPlayPrefs.isAutoPlayEnabled(requireContext())) {
                view.performClick()
            }
        }
    }

    /**
     * Continues after the keyguard returns RESULT_OK, and the certificate is stored first. Only
     * when an inactive entry has the same serial number, for example both serials equal to 5, does
     * the code remove and save that entry, show success, send the confirmation and leave the
     * screen. With no matching entry the certificate is stored and nothing else happens, and
     * issuedCertificate keeps its value.
     */
    private fun activateCertificate() {
        // Null when argument parsing failed or after an earlier successful activation.
        if (issuedCertificate == null) {
            return
        }

        // vkeyManager stays null when TokenManager construction failed in onCreate: nothing can be
        // stored, and the user is told so.
        if (vkeyManager == null) {
            SnackbarUtils.showSnackbar(
                requireActivity(),
                "فعال سازی با خطا مواجه شد",
                (requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                R.drawable.snackbar_red_bg,
            )
            return
        }
        vkeyManager!!.storeCertificate(issuedCertificate)
        // Requires inactiveCertificates to have loaded in onCreateView, since it is dereferenced
        // with !!.
        val toBeRemovedCert =
            inactiveCertificates!!.certs.find { inactiveCertificate -> issuedCertificate!!.certificate.serialNumber == inactiveCertificate.certificate.serialNumber }
        if (toBeRemovedCert != null) {
            inactiveCertificates!!.certs.remove(toBeRemovedCert)
            saveInactiveCertificates(inactiveCertificates)
            SnackbarUtils.showSnackbar(
                requireActivity(),
                "فعال سازی با موفقیت انجام شد",
                (
                        requireActivity()
                            as IssueCertificateWizardActivity
                        ).drawerLayout,
                R.drawable.snackbar_green_bg,
            )

            // The certificate's encoded bytes go through CertUtils.encode before sending.
            // issuedCertificate is cleared afterwards so that repeated results do nothing.
            val data = issuedCertificate!!
            val certificateResponse = CertUtils.encode(data.certificate.encoded)
            sendCertificate(certificateResponse)
            issuedCertificate = null
            // Build flavor check: only the SSAA flavor offers the registration portal
            if ("MkeyOne" == "SSAA") {
                showRegistrationDialog()
            } else {
                navigateToCertificates()
            }
        }
    }

    /**
     * The Base64 text is decoded back to bytes for signing, while the Base64 form itself is
     * submitted. The license field joins bankId and the stored license with a hyphen, e.g. "K"
     * and "7" give "K-7".
     */
    private fun sendCertificate(certificateResponse: String) {
        val identity = CertUtils.decode(certificateResponse)
        val sig = ViewUtils().sign(identity)
        val pinNumber = AppStorage.getLicense2(requireContext())
        val response = HashMap<String, String>()
        // The response field is always sent as an empty string.
        submitConfirmation(
            certificateResponse,
            "",
            sig,
            AppConfig.bankId + "-" + pinNumber,
        )
    }

    /**
     * The activate button leads only to the cancel-confirmation dialog; the actual activation
     * starts from the unlock button.
     */
    private fun onActivateClick(view: View) {
        ViewUtils.preventDoubleClick(view)
        showCancelConfirmDialog()
    }

    /**
     * Leaves activation without storing the certificate: the host activity is finished and the
     * certificate list is opened.
     */
    private fun onOpenCertificateClick(dialog: SuccessTwoButtonDialog, view: View) {
        ViewUtils.preventDoubleClick(view)
        val intent = Intent(requireActivity(), CertificateActivity::class.java)
        requireActivity().finish()
        startActivity(intent)
        dialog.dismiss()
    }

    /**
     * TokenManager construction can fail with padding, algorithm or I/O errors; these are only
     * logged, and vkeyManager stays null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments
        try {
            vkeyManager = TokenManager(requireContext())
        } catch (e: NoSuchPaddingException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Declining the registration login still leaves this screen for the certificate list.
     */
    private fun onCancelClick(dialog: SuccessTwoButtonDialog, view: View) {
        ViewUtils.preventDoubleClick(view)
        navigateToCertificates()
        dialog.dismiss()
    }

    /**
     * Initialized in onCreateView, and onPause uses both, so onPause relies on the view having
     * been created first.
     */
    private lateinit var playerHandler: Handler

    private lateinit var playerRunnable: Runnable

    /**
     * Order matters here: BindingHolder.binding is set before any read, the certificate is parsed
     * before its fields are shown, and the hint callback is posted last.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Each inflation replaces the shared binding, so BindingHolder points at the most recently
        // created view.
        BindingHolder.binding = CertificateInfoBinding.inflate(
            inflater,
            container,
            false
        )
        val root = BindingHolder.binding.root

        try {
            issuedCertificate = readCertificateFromArguments()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }


        // If the certificate is null, the first !! throws and the broad catch leaves all four text
        // fields unset. The serial is turned into bytes and shown as hex, and the milliseconds of
        // notAfter become a PersianDate for display.
        try {
            val subject =
                CertUtils.getSubjectName(issuedCertificate!!.certificate)
            val issuerName = CertUtils.getIssuerName(issuedCertificate!!.certificate)
            val serialBytes =
                CertUtils.serialToBytes(issuedCertificate!!.certificate.serialNumber)
            val serial = CertUtils.bytesToHex(serialBytes)
            val date = issuedCertificate!!.certificate.notAfter
            val persianDate = PersianDate(date.time)
            BindingHolder.binding.subjectText.text = subject
            BindingHolder.binding.issuerText.text = issuerName
            BindingHolder.binding.serialText.text = serial
            BindingHolder.binding.expiryText.text = persianDate.toString()
        } catch (e: Exception) {
            e.toString()
        }


        // If the read fails, the list stays null.
        try {
            inactiveCertificates =
                ir.co.quaberex.dastine.util.AppStorage.getInactiveCertificates(
                    context
                )
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        BindingHolder.binding.activateButton.setOnClickListener { view ->
            onActivateClick(
                view
            )
        }
        BindingHolder.binding.unlockButton.setOnClickListener { view ->
            onUnlockButtonClick(
                view
            )
        }
        // Looked up in the host activity's layout rather than in this fragment's binding, so the
        // activity must contain R.id.ivPlayHint.
        val ivPlayHint = requireActivity().findViewById<AppCompatImageView>(
            R.id.ivPlayHint
        )
        // Shows the muted icon when auto-play is off; otherwise the icon is left as inflated.
        if (!AutoPlayPrefs.isAutoPlayEnabled(requireContext())) {
            ivPlayHint.setImageResource(R.drawable.volume_off)
        }
        ivPlayHint.setOnClickListener { view ->
            onPlayHintClick(
                view
            )
        }

        // A main-looper handler makes the auto-click run on the UI thread 2000 ms after the view
        // is created, unless onPause removes it first.
        playerHandler = Handler(Looper.getMainLooper())
        playerRunnable = Runnable { autoPlayHint(ivPlayHint) }
        playerHandler.postDelayed(
            playerRunnable,
            2000
        )
        return root
    }

    private fun onUnlockButtonClick(view: View) {
        ViewUtils.preventDoubleClick(view)
        requestDeviceCredentials()
    }

    override fun onResume() {
        super.onResume()
        // SoundPlayer is released both here and in onPause, so a hint sound does not carry on
        // across a pause and resume.
        ir.co.quaberex.dastine.SoundPlayer.release()
    }

    override fun onPause() {
        super.onPause()
        // Cancels an auto-play click that is still pending so that it cannot fire while the
        // fragment is paused.
        playerHandler.removeCallbacks(playerRunnable)
        ir.co.quaberex.dastine.SoundPlayer.release()
    }

    fun playOrStopHint(view: View) {
    }
}
