package unnamed;

/**
 * A thrown exception containing an EGL error code.
 */
public class EglErrorException extends EglException
{
    /**
     * The code goes into the message as a plain decimal number.
     */
    public EglErrorException(final int error)
    {
        super("eglGetError() returned " + error);
    }
}
