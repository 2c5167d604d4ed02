/*
 * Only one error flag is read per check, so any further flags stay set for the next call.
 */
package unnamed;

import android.opengl.GLES20;

/**
 * glGetError wrappers.
 */
public class GlUtil
{
    public static void checkGlError() throws GlErrorException
    {
        final int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR)
        {
            throw new GlErrorException(error);
        }
    }

    public static void checkGlErrorUnchecked()
    {
        try
        {
            checkGlError();
        }
        catch (final GlErrorException e)
        {
            // For callers that cannot declare the checked exception; the original is kept as the
            // cause.
            throw new RuntimeException(e);
        }
    }
}
