package ir.co.quaberex.dastine.model.webservice;

/**
 * Removes one signing request from the queue; status 0 means the user dismissed it.
 */
public class RemoveFromQueueRequest {
    private String signingToken;
    private int status;

    public RemoveFromQueueRequest(String signingToken, int status) {
        this.signingToken = signingToken;
        this.status = status;
    }
}
