/*
 * Exception carrying an integer code that getMessage always appends: the message "disk full" with
 * code 7 reads "disk full (Code 7)". When no message is given, the cause's message is used, and
 * with no message at all getMessage yields just "Code 7".
 */
package unnamed;

public class CodedException
        extends Exception {
    public CodedException(int code) {
        this.code = code;
    }

    public CodedException(int code, String strMessage) {
        this(code, strMessage, null);
    }

    public CodedException(int code, String strMessage, Exception ex) {
        // A null message falls back to the cause's message.
        super(strMessage == null ? ex.getMessage() : strMessage, ex);
        this.code = code;
    }

    public CodedException(int code, Exception ex) {
        this(code, null, ex);
    }

    public CodedException(int code, String strMessage, Throwable th) {
        super(strMessage == null ? th.getMessage() : strMessage, th);
        this.code = code;
    }

    public CodedException(int code, Throwable th) {
        this(code, null, th);
    }

    @Override
    public String getMessage() {
        String strExceptionMessage = super.getMessage();
        if (strExceptionMessage == null) {
            strExceptionMessage = "Code " + code;
        } else {
            strExceptionMessage += " (Code " + code + ")";
        }

        return strExceptionMessage;
    }

    public int code;
}
