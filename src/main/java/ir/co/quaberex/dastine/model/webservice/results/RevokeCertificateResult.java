package ir.co.quaberex.dastine.model.webservice.results;

/**
 * Reply to a revocation; errorCode 1114 means the certificate was already revoked.
 */
public class RevokeCertificateResult {
    private boolean isSuccess;
    private Integer errorCode;
    private String errorMessage;

    public boolean isSuccess() {
        return isSuccess;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
