package ir.co.quaberex.dastine.model.webservice.results;

/**
 * Reply to a removal from the signing queue.
 */
public class RemoveFromQueueResponse {
    private boolean isSuccess;
    private String errorMessage;

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
