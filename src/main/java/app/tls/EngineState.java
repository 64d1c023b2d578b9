package app.tls;

/**
 * Pairs an engine status with a handshake status; neither field may be null.
 */
public final class EngineState {
    public final EngineStatus status;
    public final EngineHandshakeStatus handshakeStatus;

    public EngineState(EngineStatus engineStatus, EngineHandshakeStatus engineHandshakeStatus) {
        f.j.c.i.d(engineStatus, "status");
        f.j.c.i.d(engineHandshakeStatus, "handshakeStatus");
        this.status = engineStatus;
        this.handshakeStatus = engineHandshakeStatus;
    }
}
