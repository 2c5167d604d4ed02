/*
 * Each reason holds a fixed readable message, e.g. SERVER_ERROR gives "Server error".
 */
package unnamed;

/**
 * Why an online licence check failed.
 */
public enum OlcFailureReason {
    LICENSE_REVOKED("Licence revoked"),
    SERVER_UNREACHABLE("Server unreachable"),
    SERVER_ERROR("Server error"),
    INVALID_REQUEST("Invalid request"),
    INTERRUPTED("Interrupted");

    public final String message;

    OlcFailureReason(String message) {
        this.message = message;
    }
}
