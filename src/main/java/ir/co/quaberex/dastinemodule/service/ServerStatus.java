package ir.co.quaberex.dastinemodule.service;

/** State of a DastineServer. */
public enum ServerStatus {
    STARTING,
    RUNNING,
    /** the server could not listen (port taken) or stopped on an error */
    FAILED;

    /** A failed server is replaced by a new one. */
    public boolean needsRestart() {
        return this == FAILED;
    }
}
