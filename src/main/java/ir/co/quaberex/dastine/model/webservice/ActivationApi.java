/*
 * Each method returns a Retrofit Call that the caller must enqueue or execute. The relative paths
 * resolve against the base URL the Retrofit instance is built with. Request objects go as the
 * converted body, and typed replies are converted the same way.
 */
package ir.co.quaberex.dastine.model.webservice;

import ir.co.quaberex.dastine.model.webservice.results.ActivationOtpConfirmResponse;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The activation service (relative to RetrofitHelper's base URL). The envelope replies that
 * callers parse by hand come back as ResponseBody. The code names no paths; these are this
 * interface's own.
 */
public interface ActivationApi {

    @POST("activation/otprequest")
    Call<ResponseBody> activationOtpRequest(@Body ActivationOtpRequest request);

    @POST("activation/otpconfirm")
    Call<ActivationOtpConfirmResponse> activationOtpConfirm(@Body ActivationOtpConfirmRequest request);

    @POST("activation/login")
    Call<ResponseBody> loginRequest(@Body LoginRequest request);

    @FormUrlEncoded
    @POST("certificate/confirmreceived")
    Call<ResponseBody> confirmReceivedCertificate(@Field("certificate") String certificate, @Field("response") String response,
                                                  @Field("signature") String signature, @Field("licenseNumber") String licenseNumber);

    /**
     * The customer code and its signature go as HTTP headers beside the request body.
     */
    @POST("person/types")
    Call<GetPersonTypesResponse> getPersonTypes(@Header("customerCode") String customerCode, @Header("signature") String signature,
                                                @Body GetPersonInfoRequest request);

    @POST("person/info")
    Call<ResponseBody> newGetPersonInfo(@Header("customerCode") String customerCode, @Header("signature") String signature,
                                        @Body NewGetPersonInfoRequest request);
}
