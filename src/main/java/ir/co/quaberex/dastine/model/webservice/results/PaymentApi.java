/*
 * Retrofit interface for five POST calls to the payment web service. Retrofit builds the
 * implementation, and each method returns an unsent Call. The caller runs it with execute or
 * enqueue, and the response body is converted into the declared result type. Each path starts with
 * a slash, so it resolves from the root of the base URL's host.
 */
package ir.co.quaberex.dastine.model.webservice.results;

import ir.co.quaberex.dastine.model.webservice.GetPaymentTokenRequest;
import ir.co.quaberex.dastine.model.webservice.InAppPayRequest;
import ir.co.quaberex.dastine.model.webservice.InAppPaymentOtpRequest;
import ir.co.quaberex.dastine.model.webservice.PaymentConfirmRequest;
import ir.co.quaberex.dastine.model.webservice.PaymentIsValidRequest;
import ir.co.quaberex.dastine.model.webservice.PaymentIsValidResponse;

import java.util.Map;

import retrofit2.Call;

import retrofit2.http.POST;
import retrofit2.http.Headers;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.Header;

public interface PaymentApi {

    /**
     * Only this call sets the JSON content type and UTF-8 charset explicitly. Entries in the
     * caller's header map are sent alongside it.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/payment/PaymentConfirm")
    Call<PaymentConfirmResult> paymentConfirmation(@HeaderMap Map<String, String> headers, @Body PaymentConfirmRequest paymentConfirmRequest);

    @POST("/payment/GetPaymentToken")
    Call<GetPaymentTokenResult> getPaymentToken(@HeaderMap Map<String, String> headers, @Body GetPaymentTokenRequest request);

    /**
     * Here the customer code and signature go out as two named headers instead of a caller-built
     * map. Retrofit leaves out a header whose argument is null.
     */
    @POST("/payment/InAppPaymentOtp")
    Call<InAppPaymentOtpResponse> getInAppPaymentOtp(@Header("customerCode") String customerCode, @Header("signature") String signature, @Body InAppPaymentOtpRequest request);

    @POST("/payment/PaymentIsValid")
    Call<PaymentIsValidResponse> paymentIsValid(@Header("customerCode") String customerCode, @Header("signature") String signature, @Body PaymentIsValidRequest request);

    @POST("/payment/InAppPayment")
    Call<InAppPayResponse> inAppPayment(@Header("customerCode") String customerCode, @Header("signature") String signature, @Body InAppPayRequest request);
}
