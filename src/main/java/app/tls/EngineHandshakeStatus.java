package app.tls;

/**
 * Reduced handshake states; NOT_HANDSHAKING has no separate value here.
 */
public enum EngineHandshakeStatus {
    FINISHED,
    NEED_TASK,
    NEED_UNWRAP,
    NEED_WRAP
}
