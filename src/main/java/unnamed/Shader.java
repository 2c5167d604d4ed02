/*
 * Creates a GL shader object of the given type, compiles the source into it and keeps its id. A
 * failed compile reads the info log, deletes the shader and throws GlException, so a constructed
 * Shader always holds a compiled shader.
 */
package unnamed;

import android.opengl.GLES20;

/**
 * One compiled GLES2 shader. Needs the thread holding the current GL context.
 */
public class Shader
{
    public final int id;

    public Shader(final int type, final String source) throws GlException
    {
        id = GLES20.glCreateShader(type);
        GlUtil.checkGlError();
        GLES20.glShaderSource(id, source);
        GLES20.glCompileShader(id);
        final int[] status = new int[1];
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE)
        {
            // The log is read before delete(), because the id no longer names a shader afterwards.
            final String log = GLES20.glGetShaderInfoLog(id);
            delete();
            throw new GlException("Failed to compile shader: " + log);
        }
    }

    public int getId()
    {
        return id;
    }

    public void delete()
    {
        GLES20.glDeleteShader(id);
    }
}
