/*
 * Carries one of the fixed message strings, so failures are told apart by comparing getMessage()
 * with these constants. It also carries an optional ErrorDetail, which the one-argument
 * constructor leaves null.
 */
package unnamed;

/**
 * A licence that cannot be read or is not valid. The message is one of the constants below or
 * the message of the read failure; detail is the licence serial when it was already read.
 */
public class KeyedException extends Exception
{
    /**
     * Messages are plain strings, so changing a constant's text changes every match made against
     * it.
     */
    public static final String UNKNOWN_FEATURE = "Unknown feature";

    public static final String INVALID_VERSION = "Invalid version";

    public static final String TRAILING_DATA = "Trailing data";

    public static final String MISSING_START_MARKER = "Missing start marker";

    public static final String MISSING_END_MARKER = "Missing end marker";

    public static final String TRUNCATED_BLOCK = "Truncated block";

    public static final String INVALID_BLOCK = "Invalid block";

    public static final String INVALID_DATE = "Invalid date";

    public final ErrorDetail detail;

    public KeyedException(final String message)
    {
        this(message, null);
    }

    public KeyedException(final String message, final ErrorDetail detail)
    {
        super(message);
        this.detail = detail;
    }
}
