package ir.co.quaberex.dastine.model.webservice;

/**
 * A signing request in the queue: who asks, what to sign (page URL) and its token.
 */
public class NotificationItem {
    private String signingToken;
    private int id;
    private String owner;
    private String singURL;
    private String subject;
    private String imageURL;

    public String getSigningToken() {
        return signingToken;
    }

    public int getId() {
        return id;
    }

    public String getOwner() {
        return owner;
    }

    public String getSingURL() {
        return singURL;
    }

    public String getSubject() {
        return subject;
    }

    public String getImageURL() {
        return imageURL;
    }
}
