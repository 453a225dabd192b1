package vkeyone;

/**
 * Results of PIN operations. Besides these codes, a wrong PIN gives 90 + the tries left (91..99);
 * after the last try the PIN is blocked and E_PIN_BLOCKED is returned.
 */
public enum PinResult {
    SUCCESSFUL(0),
    /** 83 as in status word 6983, "authentication method blocked" */
    E_PIN_BLOCKED(83);

    /** the tens digit of a wrong-PIN result */
    static final int WRONG_PIN = 90;

    private final int code;

    PinResult(int code) {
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
