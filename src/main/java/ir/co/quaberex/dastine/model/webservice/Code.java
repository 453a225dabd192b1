package ir.co.quaberex.dastine.model.webservice;

/**
 * Result of a service envelope: id 0 is success, any other id comes with a message to show.
 */
public class Code {
    private int id;
    private String message;

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
