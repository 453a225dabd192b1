package ir.co.quaberex.dastinemodule.service;

/** Told each time a DastineServer's status changes. */
public interface OnServerStatusChangedListener {
    void onServerStatusChanged(DastineServer srv, ServerStatus status);
}
