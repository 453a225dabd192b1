package ir.co.quaberex.dastine.model.webservice.results;

import ir.co.quaberex.dastine.model.webservice.Code;

/**
 * Reply to the SMS code confirmation.
 */
public class ActivationOtpConfirmResponse {
    private Code code;

    public Code getCode() {
        return code;
    }
}
