package vkeyone;

/**
 * A token operation that could not be done: the token is not initialized, the PIN is not
 * verified, or the token answered with an error status word.
 */
public class TokenException extends Exception {
    public TokenException(String message) {
        super(message);
    }
}
