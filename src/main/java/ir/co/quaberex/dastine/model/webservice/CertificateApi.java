package ir.co.quaberex.dastine.model.webservice;

import ir.co.quaberex.dastine.model.webservice.results.IssueCertificateResult;
import ir.co.quaberex.dastine.model.webservice.results.RevokeCertificateResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The certificate service. issueCertificate is the step that sends the CSR of a registration
 * (its caller, the issuing fragment, is not in the project).
 */
public interface CertificateApi {

    @POST("certificate/confirmreceived")
    Call<Void> confirmReceivedCertificate(@Body ConfirmReceivedCertRequest request);

    @POST("certificate/revoke")
    Call<RevokeCertificateResult> revokeCertificate(@Body RevokeCertificateRequest request);

    @POST("certificate/issue")
    Call<IssueCertificateResult> issueCertificate(@Body IssueCertificateRequest request);
}
