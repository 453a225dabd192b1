package vkeyone;

/**
 * Events of a token connection to a computer; the code is the Message.what the connection sends
 * to the screen's Handler (10 is taken by the screens for "port in use").
 */
public enum ConnectionEvent {
    SUCCESS(1),
    FAILD(2),
    CARD_REMOVED(3),
    FILE_DOWNLOADED(4),
    APDU_SENT(5),
    APDU_RECIEVED(6);

    private final int code;

    ConnectionEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** Same as getCode. */
    public int getValue() {
        return code;
    }
}
