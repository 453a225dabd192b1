package vkeyone;

/** How a computer reaches the token. */
public enum ConnectionType {
    NETWORK
}
