package vkeyone;

/**
 * An error answer of the card (applet): a missing file or key, or a security status that is not
 * satisfied. The status word is in the message.
 */
public class CardException extends Exception {
    public CardException(String message) {
        super(message);
    }

    public CardException(String message, Throwable cause) {
        super(message, cause);
    }
}
