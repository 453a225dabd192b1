package vkeyone;

/** Kind of token a certificate lives on. */
public enum TokenType {
    /** the app's own soft token */
    MKEYONE,
    /** the national ID card, read over NFC by dastinelib.Crypto */
    ID_CARD
}
