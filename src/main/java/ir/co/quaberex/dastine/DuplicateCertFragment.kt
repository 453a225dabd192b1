/*
 * Shows the details of a certificate passed in the fragment arguments and lets the user revoke it
 * before issuing a new one. The encoded certificate string is decoded once in onViewCreated, and
 * the same string is later signed and sent in the revoke request. Revocation only starts after the
 * device credential screen returns RESULT_OK, with isRevoking keeping a second result from
 * starting another request while one is pending. The progressDialog field links showProgressDialog
 * to the Retrofit callbacks that close it. On success the certificate is added to the stored
 * revoked list, and the user is moved to ConfirmationFragment with the same arguments.
 */
package ir.co.quaberex.dastine

import android.app.Activity
import android.app.KeyguardManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment

import com.google.gson.Gson

import ir.co.quaberex.dastine.model.RevokedCerts
import ir.co.quaberex.dastine.model.webservice.CertificateApi
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper
import ir.co.quaberex.dastine.model.webservice.RevokeCertificateRequest
import ir.co.quaberex.dastine.model.webservice.results.RevokeCertificateResult
import ir.co.quaberex.dastine.util.AppStorage
import ir.co.quaberex.dastine.util.AutoPlayPrefs
import ir.co.quaberex.dastine.util.CertificateCodec
import ir.co.quaberex.dastine.util.ViewUtils
import ir.co.quaberex.dastinelib.CertificateSerializer

import ui.dialog.SuccessTwoButtonDialog
import ui.dialog.SuccessOneButtonDialog
import ui.dialog.ErrorCodeDialog
import ui.dialog.ErrorDialog
import ui.dialog.SuccessDialog

import databinding.FragmentDuplicateCertBinding

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import saman.zamani.persiandate.PersianDate

import ui.feedback.SnackbarUtils

import java.security.cert.X509Certificate

import vkeyone.CertUtils
import vkeyone.CertificateProfile
import vkeyone.UserData

class DuplicateCertFragment : Fragment() {

    private var param1Value: String? = null
    private val param1Key = "param1"
    private val param2Key = "param2"
    private val revokationKey = "DuplicateCertRevokation"
    private var param2Value: String? = null
    private var certificateProfile: CertificateProfile? = null
    private var userData: UserData? = null
    private var duplicateCertificate: X509Certificate? = null
    private var duplicateCertString: String? = null
    private var isRevoking: Boolean = false

    /**
     * Set in onCreateView and set to null in both onDestroyView and onPause; binding below only
     * works while this is non-null.
     */
    private var _binding: FragmentDuplicateCertBinding? = null

    /**
     * Both are assigned in onViewCreated, and onPause removes the pending runnable, so the delayed
     * hint cannot run after the fragment pauses.
     */
    private lateinit var playerHandler: Handler
    private lateinit var playerRunnable: Runnable

    /**
     * Kept as a field so the network callbacks can cancel the dialog that showProgressDialog
     * opened; each new call replaces the reference.
     */
    var progressDialog: ProgressDialog? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1Value = it.getString(param1Key)
            param2Value = it.getString(param2Key)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDuplicateCertBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * The !! makes any access outside the view's lifetime throw NullPointerException instead of
     * touching a stale layout.
     */
    private val binding get() = _binding!!
    override fun onPause() {
        super.onPause()
        playerHandler.removeCallbacks(playerRunnable)
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            certificateProfile = it.getSerializable("CERTIFICATE_PROFILE_TAG") as CertificateProfile?
            userData = it.getSerializable("USER_DATA") as UserData?
            duplicateCertString = it.getString("DUPPLICATE_CERT")
            // The certificate is decoded only when the argument is present; otherwise
            // duplicateCertificate stays null and the block below is skipped, so nothing is filled
            // in.
            if (duplicateCertString != null) {
                duplicateCertificate = CertificateCodec.decodeCertificate(duplicateCertString!!)
            }
        }

        // All display work and both button listeners sit in one try, so if reading any field
        // throws, the views keep their layout defaults and neither button gets a listener.
        duplicateCertificate?.let {
            try {

                val isDVCert = CertUtils.isDVCertificate(duplicateCertificate!!)
                val subjectName = CertUtils.getSubjectName(duplicateCertificate!!)
                // The BigInteger serial is turned into bytes and then into a hex string, which is
                // what certIssuer displays.
                val serialNumber = CertUtils.bytesToHex(
                    CertUtils.serialToBytes(duplicateCertificate!!.serialNumber)
                )
                // notAfter, the last validity date, is shown as a Persian calendar date.
                val certExpiryDate = PersianDate(duplicateCertificate!!.notAfter).toString()

                binding.certType.text = isDVCert
                binding.certSubjectName.text = subjectName
                binding.certIssuer.text = serialNumber
                // Safe call: the text is set only when the inflated layout has this view.
                binding.certExpiryDateTv?.text = certExpiryDate

                binding.issueCertBtn.setOnClickListener { onRevokeButtonClick(this, it) }
                binding.exitBtn.setOnClickListener {
                    onExitClick(
                        this,
                        it
                    )
                }
            } catch (e: Exception) {
                e.toString()
            }
        }

        // The play button belongs to the host activity's layout, not this fragment's, so it is
        // looked up through requireActivity.
        val playBtn = requireActivity().findViewById<AppCompatImageView>(R.id.ivPlayHint)
        if (!AutoPlayPrefs.isAutoPlayEnabled(requireContext())) {
            playBtn.setImageResource(R.drawable.volume_off)
        }
        playBtn.setOnClickListener { onPlayerClick(it) }

        playerHandler = Handler(Looper.getMainLooper())
        playerRunnable = Runnable { playAutoHint(this, playBtn) }
        // After 2000 ms on the main thread, playAutoHint may press the play button once, unless
        // onPause removes the runnable first.
        playerHandler.postDelayed(playerRunnable, 2000)
    }

    // The hint button does nothing on this page.
    private fun onPlayerClick(view: View) {
    }

    private fun playAutoHint(fragment: DuplicateCertFragment, playBtn: AppCompatImageView) {
        // The click happens only while this fragment's views are still attached and auto-play is
        // still enabled when the delay ends.
        if (fragment.binding.certType.isAttachedToWindow && AutoPlayPrefs.isAutoPlayEnabled(
                fragment.requireContext()
            )
        ) {
            playBtn.performClick()
        }
    }

    private fun onRevokeButtonClick(fragment: DuplicateCertFragment, view: View) {
        fragment.checkNetworkAndContinue(view)
    }

    private fun checkNetworkAndContinue(view: View) {
        // The double-click guard runs before the network check, so it applies whether or not the
        // device is online.
        ViewUtils.preventDoubleClick(view)
        if (ViewUtils.isNetworkAvailable(requireContext())) {
            requestDeviceCredential()
        } else {
            // The cast assumes the host is IssueCertificateWizardActivity, whose drawerLayout
            // anchors the snackbar; any other host throws ClassCastException.
            SnackbarUtils.showSnackbar(
                requireActivity(),
                "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!",
                (requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                R.drawable.snackbar_red_bg
            )
        }
    }

    private fun onExitClick(fragment: DuplicateCertFragment, view: View) {
        fragment.showExitConfirmation(view)
    }

    private fun showExitConfirmation(view: View) {
        ViewUtils.preventDoubleClick(view)
        // The fourth argument labels the cancel button and the fifth the OK button, matching the
        // listeners below: OK leaves the flow, cancel only closes the dialog.
        val successAlertDialog = SuccessTwoButtonDialog(
            requireContext(),
            "توجه",
            "آیا مایل هستید که از فرایند صدور خارج شوید؟",
            "خیر",
            "بله"
        )
        successAlertDialog.getOkButton().setOnClickListener {
            goToCertificateList(this, it)
        }
        successAlertDialog.getCancelButton().setOnClickListener { dismissAlertDialog(successAlertDialog, it) }
        successAlertDialog.show()
    }

    /**
     * Opens CertificateActivity and finishes the host activity, so the issuing wizard is not kept
     * behind it.
     */
    private fun goToCertificateList(fragment: DuplicateCertFragment, view: View) {
        ViewUtils.preventDoubleClick(view)
        val intent = Intent(fragment.requireContext(), CertificateActivity::class.java)
        fragment.startActivity(intent)
        fragment.requireActivity().finish()
    }

    private fun dismissAlertDialog(dialog: SuccessTwoButtonDialog, view: View) {
        ViewUtils.preventDoubleClick(view)
        dialog.dismiss()
    }

    /**
     * Revocation requires a secure lock screen; the system credential prompt's result comes back
     * through activityResultLauncher.
     */
    private fun requestDeviceCredential() {
        val keyguardManager = requireActivity().getSystemService(Context.KEYGUARD_SERVICE)
                as KeyguardManager

        if (keyguardManager.isKeyguardSecure) {
            keyguardManager.createConfirmDeviceCredentialIntent(
                "احراز هویت",
                "برای ادامه فرایند قفل تلفن همراه خود را باز کنید."
            )?.let {
                // createConfirmDeviceCredentialIntent can return null, in which case an error
                // snackbar is shown instead of launching.
                activityResultLauncher.launch(it)
            } ?: SnackbarUtils.showSnackbar(
                requireActivity(),
                "خطا در فرایند احراز هویت",
                (requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                R.drawable.snackbar_red_bg
            )
        } else {
            // With no secure lock screen, the user only gets an explanatory dialog and no request
            // is sent.
            showSecurityNotifier()
        }
    }

    /**
     * Registered in a property initializer, so the launcher exists during construction, before the
     * fragment starts, as the Activity Result API requires.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            handleActivityResult(result)
        }

    private fun handleActivityResult(result: ActivityResult) {
        // Only a confirmed credential starts the request; any other result code leaves the screen
        // unchanged.
        if (result.resultCode == Activity.RESULT_OK) {
            // The flag is cleared in onResponse and onFailure, so a second confirmation while a
            // request is pending is ignored. Retry in onRetryClick calls startRevokeRequest
            // directly, without this check.
            if (!isRevoking) {
                isRevoking = true
                startRevokeRequest()
            }
        } else {
                result.resultCode

        }
    }

    private fun showSecurityNotifier() {
        val errorDialog = SuccessOneButtonDialog(
            requireContext(),
            "توجه!",
            resources.getString(R.string.ActivationMechanismMessage),
            "متوجه شدم"
        )

        errorDialog.getOkButton().setOnClickListener { dismissOneButtonDialog(errorDialog, it) }
        errorDialog.show()
    }

    private fun dismissOneButtonDialog(dialog: SuccessOneButtonDialog, view: View) {
        ViewUtils.preventDoubleClick(view)
        dialog.dismiss()
    }

    private fun startRevokeRequest() {
        // The decoded certificate string is passed to ViewUtils.sign, and the result is sent as
        // revokeData.
        val signature = ViewUtils().sign(
            CertUtils.decode(duplicateCertString)
        )
        // The customer code depends on the build flavor.
        val customerCode =
            when (BuildConfig.FLAVOR) {
                "AyandeSign" -> "CUSTOMER_CODE_01"
                "SooranSign" -> "CUSTOMER_CODE_02"
                "Ixrifen" -> "CUSTOMER_CODE_03"
                "SSAA" -> "CUSTOMER_CODE_04"
                "Tejarat" -> "CUSTOMER_CODE_05"
                "MiddleEast" -> "CUSTOMER_CODE_06"
                "Sama" -> "CUSTOMER_CODE_07"
                "Parsian" -> "CUSTOMER_CODE_08"
                "Behdasht" -> "CUSTOMER_CODE_09"
                "JaldeLio" -> "CUSTOMER_CODE_10"
                "Aviation" -> "CUSTOMER_CODE_11"
                "Saderat" -> "CUSTOMER_CODE_12"
                else -> "CUSTOMER_CODE_DEFAULT"
            } + "-" + AppStorage.getLicense2(requireContext())

        // certType is always 2 here, which is why sendRevokeRequest suppresses SameParameterValue.
        // Example: flavor "Tejarat" with license L gives "CUSTOMER_CODE_05-L"; a flavor not listed
        // gives "CUSTOMER_CODE_DEFAULT-L".
        sendRevokeRequest(
            duplicateCertString!!, signature, customerCode, 2
        )
    }

    private fun showProgressDialog(message: String) {
        // Non-cancelable and indeterminate, so the user cannot dismiss it; it closes only when a
        // callback or error path cancels it.
        progressDialog = ProgressDialog(requireActivity()).apply {
            setMessage(message)
            setCancelable(false)
            isIndeterminate = true
            if (window != null) {
                window?.setDimAmount(0.3f)
            }
            show()
        }
    }

    @Suppress("SameParameterValue")
    private fun sendRevokeRequest(
        userCert: String,
        revokeData: String,
        customerCode: String,
        certType: Int
    ) {
        val loadingMessage = getString(R.string.loading_message)
        showProgressDialog(loadingMessage)

        // This try covers only creating the API and enqueueing the call; errors inside the
        // callbacks are handled by their own try blocks.
        try {
            val certificateApi = RetrofitHelper.getInstance().create(CertificateApi::class.java)

            certificateApi.revokeCertificate(
                RevokeCertificateRequest(
                    userCert,
                    certType,
                    revokeData,
                    customerCode
                )
            ).enqueue(object : Callback<RevokeCertificateResult> {
                override fun onResponse(
                    call: Call<RevokeCertificateResult>,
                    response: Response<RevokeCertificateResult>
                ) {
                    // The progress dialog is cancelled before the body is examined, so every
                    // outcome below starts with it closed.
                    try {
                        isRevoking = false
                        isRevoking = false
                        progressDialog!!.cancel()

                        if (response.body() != null) {
                            if (response.body()!!.isSuccess) {
                                onRevokeSuccess()
                            } else {
                                // An errorCode of 1114 is handled the same as success. If
                                // errorCode is null, !! throws and the catch below shows the
                                // generic error dialog.
                                if (response.body()!!.errorCode!! == 1114) {
                                    onRevokeSuccess()
                                } else {
                                    // Any other error code opens the retry dialog instead of the
                                    // plain error dialog.
                                    showRevokeError()
                                }
                            }
                            response.body().toString()
                        } else {
                            // An unsuccessful status carries the server's answer in the error body.
                            val error = Gson().fromJson(response.errorBody()!!.charStream(), RevokeCertificateResult::class.java)
                            // The dialog shows the parsed code and message; errorCode 42, for
                            // example, becomes the text "42" followed by the label. A null or
                            // unparsable error body throws into the catch below.
                            requireActivity().runOnUiThread {
                                val errorStatusDialog = ErrorCodeDialog(
                                    requireContext(),
                                    "خطا در فرایند",
                                    error.errorCode
                                        .toString() + " کد خطا: ",
                                    error.errorMessage,
                                    "متوجه شدم"
                                )

                                errorStatusDialog.getContinueButton().setOnClickListener {
                                    ViewUtils.preventDoubleClick(it)
                                    errorStatusDialog.dismiss()
                                }
                                errorStatusDialog.show()
                            }
                        }
                    } catch (e: Exception) {
                        // If the fragment is no longer attached, requireActivity would throw, so
                        // the method returns without showing anything.
                        if (!isAdded) return
                        requireActivity().runOnUiThread {
                            progressDialog?.let {
                                if (it.isShowing) it.cancel()
                            }
                            val errorDialog = ErrorDialog(
                                requireContext(),
                                "پایان فرایند",
                                "فرایند ابطال با خطا مواجه شد.  لطفا مجددا تلاش کنید.",
                                "متوجه شدم"
                            )

                            errorDialog.getContinueButton().setOnClickListener {
                                ViewUtils.preventDoubleClick(it)
                                errorDialog.dismiss()
                            }
                            errorDialog.show()
                        }
                    }
                }

                // Retrofit calls this when no HTTP response was obtained, such as a network error.
                override fun onFailure(call: Call<RevokeCertificateResult>, t: Throwable) {
                    isRevoking = false
                    // The dialog is closed before the isAdded check, so it does not stay on screen
                    // even when no error dialog follows.
                    if (progressDialog!!.isShowing) progressDialog!!.cancel()
                    // A failure after the user left the screen shows nothing.
                    if (!isAdded) return

                    val errorDialog = ErrorDialog(
                        requireContext(),
                        "پایان فرایند",
                        " ابطال گواهی با خطا مواجه شد.",
                        "متوجه شدم"
                    )

                    errorDialog.getContinueButton().setOnClickListener {
                        ViewUtils.preventDoubleClick(it)
                        errorDialog.dismiss()
                    }
                    errorDialog.show()
                }
            })
        } catch (e: Exception) {
            // Reached only if building the API object or enqueueing the call throws.
            val errorDialog = ErrorDialog(
                requireContext(),
                "پایان فرایند",
                " فرایند صدور با خطا مواجه شد.  لطفا مجددا تلاش کنید.",
                "متوجه شدم"
            )

            errorDialog.getContinueButton().setOnClickListener {
                dismissErrorDialog(errorDialog, it)
            }
            errorDialog.show()
        }
    }

    private fun dismissErrorDialog(
        customErrorDialog: ErrorDialog,
        it: View
    ) {
        ViewUtils.preventDoubleClick(it)
        customErrorDialog.dismiss()
    }

    private fun showRevokeError() {
        requireActivity().runOnUiThread {
            // Here the OK button reads as retry and the cancel button as cancel; retry sends the
            // whole request again.
            val errorAlertDialog = SuccessTwoButtonDialog(
                requireContext(),
                "خطا در فرایند",
                getString(R.string.revocation_cert_error),
                "انصراف",
                "تلاش مجدد"
            )

            errorAlertDialog.getOkButton().setOnClickListener {
                onRetryClick(errorAlertDialog, this, it)
            }
            errorAlertDialog.getCancelButton().setOnClickListener {
                dismissDialogClick(errorAlertDialog, it)
            }
            errorAlertDialog.show()
        }
    }

    private fun dismissDialogClick(dialog: SuccessTwoButtonDialog, view: View) {
        ViewUtils.preventDoubleClick(view)
        dialog.dismiss()
    }

    /**
     * Dismisses first, then rebuilds the signature and customer code and opens a new progress
     * dialog through startRevokeRequest.
     */
    private fun onRetryClick(dialog: SuccessTwoButtonDialog, fragment: DuplicateCertFragment, view: View) {
        ViewUtils.preventDoubleClick(view)
        dialog.dismiss()
        fragment.startRevokeRequest()
    }

    /**
     * This certificate joins the stored list, encoded with CertificateSerializer.
     */
    private fun onRevokeSuccess() {
        // The dialog is shown on the UI thread, while the storage update below runs on the thread
        // that called this method.
        requireActivity().runOnUiThread {
            showCancelSuccessDialog(this)
        }
        val revokedCert = CertificateSerializer.serialize(duplicateCertificate)
        // When nothing has been stored yet, a new empty RevokedCerts is used, so the first
        // revocation creates the list. The whole list is read, extended and saved back.
        val revokedCerts = AppStorage.getRevokedCerts(requireActivity()) ?: RevokedCerts()
        revokedCerts.add(revokedCert)
        AppStorage.saveRevokedCerts(revokedCerts, requireActivity())
    }

    private fun showCancelSuccessDialog(fragment: DuplicateCertFragment) {
        val message =
            " ابطال گواهی با موفقیت انجام شد. اکنون می بایست با بازگشت به مرحله تایید و ثبت مشخصات، مجددا برای دریافت گواهی جدید اقدام نمایید."

        val successAlertDialog = SuccessDialog(
            fragment.requireContext(),
            "پایان فرایند",
            message,
            "ادامه"
        )

        successAlertDialog.getContinueButton().setOnClickListener {
            onSuccessContinue(successAlertDialog, fragment, it)
        }
        successAlertDialog.show()
    }

    /**
     * Dismissing before navigating keeps the dialog from staying over ConfirmationFragment.
     */
    private fun onSuccessContinue(dialog: SuccessDialog, fragment: DuplicateCertFragment, view: View) {
        ViewUtils.preventDoubleClick(view)
        dialog.dismiss()
        fragment.showConfirmation()
    }

    fun showConfirmation() {
        // ConfirmationFragment gets the same arguments as this fragment, or an empty Bundle if
        // there are none.
        val bundle = arguments ?: Bundle()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        val fragment = ConfirmationFragment()
        fragment.arguments = bundle
        // Replaces this fragment in issueCertPlaceholder without addToBackStack, so Back does not
        // return to this screen. commit runs the change asynchronously.
        transaction.replace(R.id.issueCertPlaceholder, fragment)
        transaction.commit()
    }

    companion object
}
