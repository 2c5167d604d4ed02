/*
 * The message is the fixed prefix followed by the code in decimal; the code itself is not kept in
 * a field.
 */
package unnamed;

/**
 * A thrown exception containing a GL error code.
 */
public class GlErrorException extends GlException
{
    public GlErrorException(final int error)
    {
        super("glGetError() returned " + error);
    }
}
