/*
 * A checked exception carrying a numeric error code, which also appears in its message.
 */
package unnamed;

public class ErrorCodeException extends Exception {
    public final int errorCode;

    public ErrorCodeException(int errorCode) {
        super("Error " + errorCode);
        this.errorCode = errorCode;
    }
}
