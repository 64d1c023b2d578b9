package app.tls;

/**
 * Reduced result statuses; BUFFER_OVERFLOW has no separate value here.
 */
public enum EngineStatus {
    BUFFER_UNDERFLOW,
    OK,
    CLOSED
}
