package app.tls;

/**
 * Pairs an engine status with a handshake status; neither field may be null.
 */
public final class EngineState {
    public final EngineStatus status;
    public final EngineHandshakeStatus handshakeStatus;

    public EngineState(EngineStatus engineStatus, EngineHandshakeStatus engineHandshakeStatus) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(engineStatus, "status");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(engineHandshakeStatus, "handshakeStatus");
        this.status = engineStatus;
        this.handshakeStatus = engineHandshakeStatus;
    }
}
