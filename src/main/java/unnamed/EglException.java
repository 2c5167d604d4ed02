/*
 * An EGL failure, reported under the label "EGLException" with its text.
 */
package unnamed;

/**
 * A failure in EGL setup or use.
 */
public class EglException extends DetailedException
{
    public EglException(final String errorText)
    {
        super("EGLException", errorText);
    }
}
