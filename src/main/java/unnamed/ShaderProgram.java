/*
 * Builds and links an OpenGL ES 2.0 program from vertex and fragment source, then offers attribute
 * and uniform lookup, binding and vertex data setup. The constructor compiles both shaders through
 * Shader, attaches them to a new ProgramHandle and links it. It deletes both shader objects
 * whatever the outcome. Lookups throw GlException for names with no location, while per-draw calls
 * use the unchecked error check. release() deletes the program.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class ShaderProgram {
    /**
     * GL program object owned by this instance; after release() its id no longer names a program.
     */
    public final ProgramHandle handle;

    public ShaderProgram(String vertexSource, String fragmentSource) throws GlException {
        Shader vertexShader = new Shader(GLES20.GL_VERTEX_SHADER, vertexSource);
        try {
            // The nested try blocks unwind in reverse creation order, so a failure creating the
            // fragment shader still deletes the vertex shader.
            Shader fragmentShader = new Shader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            try {
                this.handle = new ProgramHandle();
                try {
                    GLES20.glAttachShader(handle.getId(), vertexShader.getId());
                    GlUtil.checkGlError();
                    GLES20.glAttachShader(handle.getId(), fragmentShader.getId());
                    GlUtil.checkGlError();

                    GLES20.glLinkProgram(handle.getId());
                    GlUtil.checkGlError();

                    int[] linkStatus = new int[1];
                    GLES20.glGetProgramiv(handle.getId(), GLES20.GL_LINK_STATUS, linkStatus, 0);
                    // Both shaders compiled, but linking can still fail; the program info log is
                    // added to the message.
                    if (linkStatus[0] != GLES20.GL_TRUE) {
                        throw new GlException("Failed to link program: " + GLES20.glGetProgramInfoLog(handle.getId()));
                    }
                } catch (GlException e) {
                    // Delete the program right away instead of leaking it
                    release();
                    throw e;
                } catch (RuntimeException e) {
                    // See above
                    release();
                    throw e;
                }
            } finally {
                // Deleting after a successful link is harmless: GL only flags attached shaders for
                // deletion until they are detached or the program is deleted.
                fragmentShader.delete();
            }
        } finally {
            vertexShader.delete();
        }
    }

    public int getAttribLocation(String name) throws GlException {
        int location = GLES20.glGetAttribLocation(handle.getId(), name);
        GlUtil.checkGlError();
        // -1 means the name is not an active attribute, which includes one the shader compiler
        // dropped as unused.
        if (location < 0) {
            throw new GlException("glGetAttribLocation returned " + location);
        }
        return location;
    }

    public void use() {
        GLES20.glUseProgram(handle.getId());
        // The unchecked variant lets draw-time callers go without a throws clause.
        GlUtil.checkGlErrorUnchecked();
    }

    /**
     * componentsPerVertex is the component count per vertex. The buffer is rewound so GL reads from
     * the first vertex.
     */
    public void setVertexAttrib(int location, FloatBuffer vecBuffer, int componentsPerVertex) {
        ((Buffer) vecBuffer).position(0);
        // A stride of 4 * componentsPerVertex bytes means tightly packed floats: 2 components give
        // 8 bytes per vertex.
        GLES20.glVertexAttribPointer(location, componentsPerVertex, GLES20.GL_FLOAT, false, 4 * componentsPerVertex, vecBuffer);
        GLES20.glEnableVertexAttribArray(location);
        GlUtil.checkGlErrorUnchecked();
    }

    public void setUniformMatrix(int location, float[] matrix) {
        // Uploads one 4x4 matrix in the given array order, without transposing.
        GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
        GlUtil.checkGlErrorUnchecked();
    }

    public int getUniformLocation(String name) throws GlException {
        int location = GLES20.glGetUniformLocation(handle.getId(), name);
        GlUtil.checkGlError();
        if (location < 0) {
            throw new GlException("glGetUniformLocation returned " + location);
        }
        return location;
    }

    public void release() {
        handle.delete();
    }

    public static class ProgramHandle {
        public final int id;

        /**
         * If an error is pending after creation, the id is deleted before rethrowing, so a failed
         * constructor leaves no program behind.
         */
        public ProgramHandle() throws GlErrorException {
            id = GLES20.glCreateProgram();
            try {
                GlUtil.checkGlError();
            } catch (GlErrorException e) {
                GLES20.glDeleteProgram(id);
                throw e;
            }
        }

        public int getId() {
            return id;
        }

        public void delete() {
            GLES20.glDeleteProgram(id);
        }
    }
}
