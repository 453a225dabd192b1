/*
 * Runs a bank in-app payment flow against a remote payment API and reports each outcome to the
 * caller's Handler as a Message whose what code pairs success with failure for each call: 1/2 OTP
 * request, 3/4 in-app pay, 6/5 and 8/7 validation, 10/9 token fetch, 12/11 confirmation. Each
 * request is serialized to JSON, signed, and sent through Retrofit with a customer-code header, so
 * results arrive later through callbacks. The OTP and pay calls also sign a concatenated string
 * and encrypt selected fields before the outer JSON signature. requestInAppPaymentOtp stores the
 * order id that payInApp sends, so it must succeed first, and successful confirm, validate and pay
 * calls overwrite and persist paymentCode.
 */
package ir.co.quaberex.dastine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ir.co.quaberex.dastine.model.webservice.GetPaymentTokenRequest;
import ir.co.quaberex.dastine.model.webservice.InAppPayRequest;
import ir.co.quaberex.dastine.model.webservice.InAppPaymentOtpRequest;
import ir.co.quaberex.dastine.model.webservice.results.PaymentApi;
import ir.co.quaberex.dastine.model.webservice.PaymentConfirmRequest;
import ir.co.quaberex.dastine.model.webservice.PaymentIsValidRequest;
import ir.co.quaberex.dastine.model.webservice.PaymentIsValidResponse;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.model.webservice.results.GetPaymentTokenResult;
import ir.co.quaberex.dastine.model.webservice.results.InAppPayResponse;
import ir.co.quaberex.dastine.model.webservice.results.InAppPaymentOtpResponse;
import ir.co.quaberex.dastine.model.webservice.results.PaymentConfirmResult;
import ir.co.quaberex.dastine.util.AppConfig;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.CertificateCodec;
import ir.co.quaberex.dastine.util.ViewUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import text.TextExtractor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

import vkeyone.CertUtils;
import vkeyone.CertificateProfile;
import vkeyone.UserData;

public class PaymentTokenManager {

    private final Context context;
    /**
     * Receives the outcome of every asynchronous call as a Message, where the what code tells
     * which call it was and whether it succeeded.
     */
    private final Handler handler;
    private final String merchantKey;
    /**
     * Holds the text between the <license> and </license> tags of the APP_LICENSE preference, read
     * once at construction.
     */
    private final String license;
    /**
     * Holds the last order id the server accepted, as a string. It starts as the value saved under
     * PAYMENT_CODE (null if none) and is replaced and persisted by confirmPayment, both validate
     * methods and payInApp when they succeed.
     */
    private String paymentCode;
    /**
     * Shared signer for the OTP, validation and pay calls; confirmPayment and getPaymentToken
     * build their own local signer.
     */
    private ViewUtils signer;
    private String paymentId;
    /**
     * Order id returned by a successful OTP request and sent by payInApp. It is 0 until that
     * response arrives, and payInApp replaces it with the id from its own successful response.
     */
    private int orderId;
    private Gson gson;

    /**
     * Reads the license and the saved payment code only once, so later changes to those
     * preferences made outside this instance are not picked up.
     */
    public PaymentTokenManager(String merchantKey, Context context, Handler handler) {

        this.merchantKey = merchantKey;
        this.context = context;
        this.handler = handler;
        this.license = TextExtractor.extractBetween(context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE).getString("APP_LICENSE", ""), "<license>", "</license>");

        paymentCode = loadSavedPaymentCode();

        signer = new ViewUtils();
        // Signatures are computed over the exact string this instance produces, so changing its
        // configuration changes the signed bytes for every method that uses the field.
        // confirmPayment and getPaymentToken use a plain Gson instead.
        gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    public String getPaymentId() {
        return paymentId;
    }

    /**
     * Signs the JSON of the confirmation request. It posts 12 with the orderId argument when the
     * response is successful and its body reports success, and posts 11 otherwise; on success the
     * order id from the response becomes the saved paymentCode.
     */
    public void confirmPayment(String amount, String orderId, String token) {

        PaymentConfirmRequest confirmRequest = new PaymentConfirmRequest(amount, orderId, token);

        Gson gson = new Gson();
        String jsonRequest = gson.toJson(confirmRequest);

        //sign message
        ViewUtils signer = new ViewUtils();
        String signature = signer.sign(jsonRequest.getBytes(StandardCharsets.UTF_8));
        // Removes newlines, carriage returns and tabs so the signature fits in a single HTTP
        // header value; the same cleanup follows every signing below.
        signature = signature.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");


        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=UTF-8");
        // The customer code is the bank id and the second license value joined by a hyphen. The
        // other calls use the same form, except getPaymentToken.
        headers.put("customerCode", AppConfig.DEFAULT.getBankId() + "-" + AppStorage.getLicense2(context));
        headers.put("signature", signature);


        PaymentApi paymentService = RetrofitHelper.INSTANCE.getInstance().create(PaymentApi.class);

        // The call is enqueued, so this method returns before any result exists; the callback runs
        // later and reports only through handler.
        paymentService.paymentConfirmation(headers, confirmRequest).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // When response is null nothing is posted, so the caller gets no result for that
                // call.
                if (response != null) {


                    // Success needs both a 2xx status and the body's own success flag; if either
                    // fails, 11 is posted with no obj.
                    if (response.isSuccessful() && ((PaymentConfirmResult) response.body()).getIsSuccess()) {
                        paymentCode = String.valueOf(((PaymentConfirmResult) response.body()).getOrderId());
                        AppStorage.savePaymentCode(paymentCode, context);

                        Message msg = handler.obtainMessage();
                        msg.what = 12;
                        // This is the String orderId argument captured from the method, which
                        // shadows the int field of the same name.
                        msg.obj = orderId;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = 11;
                        handler.sendMessage(msg);
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Message msg = handler.obtainMessage();
                msg.what = 11;
                // Transport errors carry the exception message in obj, while a rejected response
                // carries none, so obj can be null under code 11.
                msg.obj = t.getMessage();
                handler.sendMessage(msg);
            }
        });
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    /**
     * Unlike the other calls, this one sends the caller's customerCode as the header and leaves
     * paymentCode untouched. It posts 10 with the whole result body on success and 9 otherwise.
     */
    public void getPaymentToken(String merchantCode, int OrderId, String amount, String token, String userId,
                                 String customerCode, String terminalId, String customerName, String customerLastName) {
        // Any exception thrown while building, signing or enqueuing the request is caught and
        // reported as 9 with no obj; the callbacks run later, outside this try.
        try {
            GetPaymentTokenRequest getPaymentTokenRequest = new GetPaymentTokenRequest(merchantCode, OrderId,
                    amount, token, userId, customerCode, terminalId, customerName, customerLastName);

            Gson gson = new Gson();
            String jsonRequest = gson.toJson(getPaymentTokenRequest);

            //sign message
            ViewUtils signer = new ViewUtils();
            String signature = signer.sign(jsonRequest.getBytes(StandardCharsets.UTF_8));
            signature = signature.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");


            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=UTF-8");
            headers.put("customerCode", customerCode);
            headers.put("signature", signature);



            PaymentApi tokenService = RetrofitHelper.INSTANCE.getInstance().create(PaymentApi.class);

            tokenService.getPaymentToken(headers, getPaymentTokenRequest).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    if (response != null) {


                        if (response.isSuccessful() && ((GetPaymentTokenResult) response.body()).getIsSuccess()) {

                            Message msg = handler.obtainMessage();
                            msg.what = 10;
                            msg.obj = response.body();
                            handler.sendMessage(msg);
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = 9;
                            // Under code 9 the handler may receive a GetPaymentTokenResult, null,
                            // or (from onFailure) a String, so it must check the type of obj.
                            if (response.body() != null)
                                msg.obj = response.body();
                            handler.sendMessage(msg);
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    Message msg = handler.obtainMessage();
                    msg.what = 9;
                    msg.obj = t.getMessage();
                    handler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            Message msg = handler.obtainMessage();
            msg.what = 9;
            handler.sendMessage(msg);
        }
    }

    /**
     * Builds a doubly signed OTP request: an inner signature over plain values travels inside the
     * body, and an outer signature over the body's JSON goes in the header. On success it stores
     * the returned order id for payInApp and posts 1; otherwise it posts 2.
     */
    public void requestInAppPaymentOtp(String callbackUrl, String token, String generalId, String amount,
                                       String description, UserData userData, String anyData, CertificateProfile certData) {
        // Values are joined with no separators; for example, customer code C, license L, callback
        // u, token t, id g and amount 100 give C-Lutg100. Changing the order or adding a value
        // changes the bytes the server verifies. This string starts from the stored customer code,
        // not the bank id used in the header.
        String messageForSign = AppStorage.getCustomerCode(context) + "-" + AppStorage.getLicense2(context) +
                callbackUrl +
                token + generalId + amount;

        // The inner signature is over UTF-16LE bytes, unlike the UTF-8 used for the JSON bodies,
        // so the two encodings must not be swapped.
        String signature = signer.sign(messageForSign.getBytes(StandardCharsets.UTF_16LE));

        signature = signature.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");

        // A null or empty function code in the certificate profile falls back to the configured
        // default.
        String function = certData.getFunctionCode() != null && !certData.getFunctionCode().isEmpty() ?
                certData.getFunctionCode() : AppConfig.DEFAULT.getDefaultFunctionCode();

        // encrypt the sensitive fields with the configured key, then Base64 them
        callbackUrl = CertUtils.hardBase64Encode(CertificateCodec.Companion.encrypt(callbackUrl.getBytes(StandardCharsets.US_ASCII),
                CertificateCodec.Companion.decodeKey(AppConfig.DEFAULT.getEncryptionKey()))).replaceAll("\n", "");

        // The parameters are reassigned only after the inner signature was computed, so that
        // signature covers the plain values while the request carries the encrypted ones; moving
        // the signing below here would sign ciphertext instead. Only "\n" is stripped from the
        // Base64 text.
        token = CertUtils.hardBase64Encode(CertificateCodec.Companion.encrypt(token.getBytes(StandardCharsets.US_ASCII),
                CertificateCodec.Companion.decodeKey(AppConfig.DEFAULT.getEncryptionKey()))).replaceAll("\n", "");

        generalId = CertUtils.hardBase64Encode(CertificateCodec.Companion.encrypt(generalId.getBytes(StandardCharsets.US_ASCII),
                CertificateCodec.Companion.decodeKey(AppConfig.DEFAULT.getEncryptionKey()))).replaceAll("\n", "");

        // Amount and description go in unencrypted, and the full name is the first-name and
        // last-name getters joined by one space.
        InAppPaymentOtpRequest request = new InAppPaymentOtpRequest(AppConfig.DEFAULT.getMerchantId(),
                AppConfig.DEFAULT.getBankCode(), AppConfig.DEFAULT.getBankId() + "-" + AppStorage.getLicense2(context),
                amount, "0", userData.getMobileNo(), userData.getNationalCode(), anyData, description,
                userData.getFaFirstName() + " " + userData.getFaLastName(),
                callbackUrl, token, generalId, function, signature);

                    // The outer signature covers the whole JSON body, including the inner
                    // signature field, and replaces the local signature before it is sent as the
                    // header.
                    String jsonRequest = gson.toJson(request);
            signature = signer.sign(jsonRequest.getBytes(StandardCharsets.UTF_8));

            signature = signature.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");

        PaymentApi otpService = RetrofitHelper.INSTANCE.getInstance().create(PaymentApi.class);

        otpService.getInAppPaymentOtp(AppConfig.DEFAULT.getBankId() + "-" + AppStorage.getLicense2(context), signature, request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Only a 2xx body is inspected. On success obj still comes from the error-message
                // getter, while a non-2xx response or a transport failure posts 2 with a fixed
                // error text.
                if (response.isSuccessful()) {
                    if (((InAppPaymentOtpResponse) response.body()).isSuccess()) {
                        // payInApp reads this field, so calling payInApp before a successful OTP
                        // response sends 0.
                        orderId = ((InAppPaymentOtpResponse) response.body()).getOrderId();

                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = ((InAppPaymentOtpResponse) response.body()).getErrorMessage();
                        handler.sendMessage(msg);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        msg.obj = ((InAppPaymentOtpResponse) response.body()).getErrorMessage();
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    msg.obj = "خطا در درخواست رمز یکبار مصرف";
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Message msg = handler.obtainMessage();
                msg.what = 2;
                msg.obj = "خطا در درخواست رمز یکبار مصرف";
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Posts 8 with the order id only when the body reports success and a state equal to exactly
     * "valid" (case-sensitive); every other outcome posts 7. The int token and order id are
     * widened to long for the request.
     */
    public void validatePayment(int token, int orderId, String callbackUrl, String generalId) {

        PaymentIsValidRequest request = new PaymentIsValidRequest((long) token, (long) orderId, callbackUrl, generalId,
                AppConfig.DEFAULT.getBankCode());

        String jsonRequest = gson.toJson(request);
        String signature = signer.sign(jsonRequest.getBytes(StandardCharsets.UTF_8));

        signature = signature.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");

        PaymentApi otpService = RetrofitHelper.INSTANCE.getInstance().create(PaymentApi.class);

        otpService.paymentIsValid(AppConfig.DEFAULT.getBankId() + "-" + AppStorage.getLicense2(context),
                signature, request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    if (((PaymentIsValidResponse) response.body()).isSuccess()
                            && ((PaymentIsValidResponse) response.body()).getState().equals("valid")) {
                        Message msg = handler.obtainMessage();
                        msg.what = 8;
                        msg.obj = ((PaymentIsValidResponse) response.body()).getOrderId();

                        // paymentCode is replaced in memory and in storage before the message is
                        // sent, so a handler that calls getPaymentCode sees the new value.
                        paymentCode = String.valueOf(((PaymentIsValidResponse) response.body()).getOrderId());
                        AppStorage.savePaymentCode(paymentCode, context);
                        String code = AppStorage.getPaymentCode(context);

                        handler.sendMessage(msg);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = 7;
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 7;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Message msg = handler.obtainMessage();
                // Transport failure reports 7, as a failed validation does, with the exception
                // message.
                msg.what = 7;
                msg.obj = t.getMessage();
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Reads the PAYMENT_CODE preference afresh on each call and returns null when nothing was
     * saved.
     */
    public String loadSavedPaymentCode() {
        return context.getSharedPreferences("PAYMENT_CODE", Context.MODE_PRIVATE).getString("PAYMENT_CODE", null);
    }

    /**
     * Uses the same validation endpoint as validatePayment, but fills the request differently:
     * null first, the amount second, the description third and the order id fourth. It posts 6
     * with the order id on a valid result and 5 otherwise, with a rejected 2xx body placed in obj
     * so the handler can inspect it.
     */
    public void validatePaymentByOrderId(String orderId, long amount, String description) {

        PaymentIsValidRequest request = new PaymentIsValidRequest(null, amount, description, orderId,
                AppConfig.DEFAULT.getBankCode());

        String jsonRequest = gson.toJson(request);
        String signature = signer.sign(jsonRequest.getBytes(StandardCharsets.UTF_8));

        signature = signature.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");

        PaymentApi otpService = RetrofitHelper.INSTANCE.getInstance().create(PaymentApi.class);

        otpService.paymentIsValid(AppConfig.DEFAULT.getBankId() + "-" + AppStorage.getLicense2(context),
                signature, request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    if (((PaymentIsValidResponse) response.body()).isSuccess()
                            && ((PaymentIsValidResponse) response.body()).getState().equals("valid")) {

                        Message msg = handler.obtainMessage();
                        msg.what = 6;
                        msg.obj = ((PaymentIsValidResponse) response.body()).getOrderId();

                        paymentCode = String.valueOf(((PaymentIsValidResponse) response.body()).getOrderId());
                        AppStorage.savePaymentCode(paymentCode, context);
                        String code = AppStorage.getPaymentCode(context);

                        handler.sendMessage(msg);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = 5;
                        msg.obj = response.body();
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 5;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Message msg = handler.obtainMessage();
                msg.what = 5;
                msg.obj = t.getMessage();
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Sends the in-app payment for the order id stored by the OTP request. It first signs plain
     * values in UTF-16LE, then encrypts and Base64-encodes four values, then signs the JSON. It
     * posts 3 on success and 4 with an error text otherwise.
     */
    public void payInApp(String token, String generalId, String tokenH, String userId, String amountH) {
        // The join order is token, tokenH, amountH, generalId; for example, prefix C-L with t, h,
        // 50 and g gives C-Lth50g. generalId is signed but not sent in the request, and userId is
        // sent encrypted but not signed.
        String messageForSign = AppStorage.getCustomerCode(context) + "-" + AppStorage.getLicense2(context) +
                token + tokenH + amountH + generalId;

        String signature = signer.sign(messageForSign.getBytes(StandardCharsets.UTF_16LE));

        signature = signature.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");

        // encrypt the sensitive fields with the configured key, then Base64 them
        String tokenN = CertUtils.hardBase64Encode(CertificateCodec.Companion.encrypt(token.getBytes(StandardCharsets.US_ASCII),
                CertificateCodec.Companion.decodeKey(AppConfig.DEFAULT.getEncryptionKey()))).replaceAll("\n", "");

        String tokenHN = CertUtils.hardBase64Encode(CertificateCodec.Companion.encrypt(tokenH.getBytes(StandardCharsets.US_ASCII),
                CertificateCodec.Companion.decodeKey(AppConfig.DEFAULT.getEncryptionKey()))).replaceAll("\n", "");

        String amountHN = CertUtils.hardBase64Encode(CertificateCodec.Companion.encrypt(amountH.getBytes(StandardCharsets.US_ASCII),
                CertificateCodec.Companion.decodeKey(AppConfig.DEFAULT.getEncryptionKey()))).replaceAll("\n", "");

        String userIdN = CertUtils.hardBase64Encode(CertificateCodec.Companion.encrypt(userId.getBytes(StandardCharsets.US_ASCII),
                CertificateCodec.Companion.decodeKey(AppConfig.DEFAULT.getEncryptionKey()))).replaceAll("\n", "");

        // orderId is read from the field at this point, so it must already hold the id from the
        // OTP response.
        InAppPayRequest request = new InAppPayRequest(AppConfig.DEFAULT.getBankCode(), orderId, tokenN, tokenHN,
                amountHN, userIdN, signature);

        String jsonRequest = gson.toJson(request);
        signature = signer.sign(jsonRequest.getBytes(StandardCharsets.UTF_8));

        signature = signature.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");

        PaymentApi payService = RetrofitHelper.INSTANCE.getInstance().create(PaymentApi.class);

        payService.inAppPayment(AppConfig.DEFAULT.getBankId() + "-" + AppStorage.getLicense2(context),
                signature, request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    if (((InAppPayResponse) response.body()).isSuccess()) {
                        // A successful payment overwrites orderId and paymentCode with the
                        // returned id and persists paymentCode before posting 3 with no obj.
                        orderId = ((InAppPayResponse) response.body()).getOrderId();

                        paymentCode = String.valueOf(orderId);
                        AppStorage.savePaymentCode(paymentCode, context);

                        Message msg = handler.obtainMessage();
                        msg.what = 3;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = 4;
                        msg.obj = ((InAppPayResponse) response.body()).getErrorMessage();
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 4;
                    msg.obj = "خطا در فرایند پرداخت";
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Message msg = handler.obtainMessage();
                msg.what = 4;
                msg.obj = "خطا در فرایند پرداخت";
                handler.sendMessage(msg);
            }
        });
    }
}
