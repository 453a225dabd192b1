package ir.co.quaberex.dastine.model.webservice;

import ir.co.quaberex.dastine.model.webservice.results.CreateKycJWTResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/** The e-KYC token service: the request goes as JSON and, encrypted, in a header. */
public interface KycApi {

    @POST("kyc/token")
    Call<CreateKycJWTResponse> createKycJwtToken(@Header("customerCode") String customerCode, @Header("signature") String encrypted,
                                                 @Body CreateKycJWTRequest request);
}
