/*
 * Builds one shader program whose fragment stage matches the texture target chosen at
 * construction. Each draw binds that texture on unit 0, feeds a fixed four-vertex strip and the
 * current texMatrix, and issues a single glDrawArrays. drawPixels uploads a new image and sets
 * texMatrix for orientation, while drawSurfaceTexture copies the SurfaceTexture's own transform
 * instead. texMatrix is shared state, written by those two calls just before draw reads it. Every
 * call, release included, must run on the thread where the GL context is current.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws one full-screen textured quad with GLES 2 into the current EGL surface: either the
 * framebuffer pixels (RGBA, 4 bytes per pixel, rows from the top) or a SurfaceTexture filled by
 * direct capture. Needs the thread holding the current GL context.
 */
public class GlRenderer
{
    /**
     * aTexCoord gets only two components per vertex, and GL fills the missing z and w with 0 and
     * 1, so the translation part of uTexMatrix takes effect.
     */
    private static final String VERTEX_SHADER =
        "uniform mat4 uTexMatrix;\n" +
        "attribute vec4 aPosition;\n" +
        "attribute vec4 aTexCoord;\n" +
        "varying vec2 vTexCoord;\n" +
        "void main() {\n" +
        "    gl_Position = aPosition;\n" +
        "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
        "}\n";

    /* %s: extension line, then sampler type. */
    private static final String FRAGMENT_SHADER =
        "%s" +
        "precision mediump float;\n" +
        "varying vec2 vTexCoord;\n" +
        "uniform %s sTexture;\n" +
        "uniform float uGrey;\n" +
        "void main() {\n" +
        "    vec4 c = texture2D(sTexture, vTexCoord);\n" +
        "    float y = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n" +
        "    gl_FragColor = vec4(mix(c.rgb, vec3(y), uGrey), 1.0);\n" +
        "}\n";

    /* Triangle strip over the whole viewport, with matching texture coordinates. */
    private static final float[] POSITIONS = { -1, -1, 1, -1, -1, 1, 1, 1 };

    /**
     * Texture coordinate (0,0) pairs with the bottom-left corner (-1,-1) and (1,1) with the
     * top-right; orientation is left to texMatrix.
     */
    private static final float[] TEX_COORDS = { 0, 0, 1, 0, 0, 1, 1, 1 };

    public final ShaderProgram program;

    public final Texture texture;

    /**
     * GL_TEXTURE_EXTERNAL_OES for direct capture, the target a SurfaceTexture's image must be
     * sampled through; GL_TEXTURE_2D for uploaded pixels.
     */
    public final int target;

    public final int positionLocation;

    public final int texCoordLocation;

    public final int texMatrixLocation;

    public final int greyLocation;

    /**
     * Column-major 4x4 texture transform, overwritten by each public draw call before draw reads
     * it.
     */
    public final float[] texMatrix = new float[16];

    public GlRenderer(final boolean directCapture) throws GlException
    {
        target = directCapture ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        // The extension directive has to come first in the shader source, ahead of the precision
        // line, which is why it fills the first %s.
        program = new ShaderProgram(VERTEX_SHADER, String.format(FRAGMENT_SHADER,
            directCapture ? "#extension GL_OES_EGL_image_external : require\n" : "",
            directCapture ? "samplerExternalOES" : "sampler2D"));
        // If a lookup or the texture creation fails, the program is released before the rethrow so
        // it does not leak.
        try
        {
            positionLocation = program.getAttribLocation("aPosition");
            texCoordLocation = program.getAttribLocation("aTexCoord");
            texMatrixLocation = program.getUniformLocation("uTexMatrix");
            greyLocation = program.getUniformLocation("uGrey");
            texture = new Texture(target);
        }
        catch (final GlException e)
        {
            program.release();
            throw e;
        }
    }

    public Texture getTexture()
    {
        return texture;
    }

    /**
     * Draws the latest image latched into the SurfaceTexture, using its transform.
     */
    public void drawSurfaceTexture(final SurfaceTexture surfaceTexture) throws GlException
    {
        surfaceTexture.getTransformMatrix(texMatrix);
        draw(false);
    }

    /**
     * Uploads width x height RGBA pixels, whose first row is the top of the picture, and draws
     * them, optionally in greyscale and flipped.
     */
    public void drawPixels(final ByteBuffer pixels, final int width, final int height,
        final boolean greyscale, final boolean flipV, final boolean flipH) throws GlException
    {
        GLES20.glBindTexture(target, texture.getId());
        // The buffer must hold width * height * 4 bytes, e.g. 1,228,800 for 640 x 480; the texture
        // storage is specified again on every call.
        GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE, pixels);
        GlUtil.checkGlError();

        // GL takes the first row as the bottom, so rows are turned over unless flipV asks for
        // the picture upside down.
        Matrix.setIdentityM(texMatrix, 0);
        // With this flip, y maps to 1 - y: the bottom vertex (texture y 0) samples y 1, the last
        // uploaded row, which is the bottom of the picture.
        if (!flipV)
        {
            Matrix.translateM(texMatrix, 0, 0, 1, 0);
            Matrix.scaleM(texMatrix, 0, 1, -1, 1);
        }
        // Likewise x maps to 1 - x; with flipV false and flipH true, texture corner (0,0) samples
        // (1,1).
        if (flipH)
        {
            Matrix.translateM(texMatrix, 0, 1, 0, 0);
            Matrix.scaleM(texMatrix, 0, -1, 1, 1);
        }
        draw(greyscale);
    }

    public void clear(final float red, final float green, final float blue) throws GlException
    {
        GLES20.glClearColor(red, green, blue, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GlUtil.checkGlError();
    }

    /**
     * Deletes the GL objects, so the same context must be current; the renderer cannot draw
     * afterwards.
     */
    public void release()
    {
        texture.delete();
        program.release();
    }

    private void draw(final boolean greyscale) throws GlException
    {
        program.use();
        // The sampler uniform is never set, so it keeps its default of 0 and samples unit 0, the
        // unit bound here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture.getId());
        program.setVertexAttrib(positionLocation, floatBuffer(POSITIONS), 2);
        program.setVertexAttrib(texCoordLocation, floatBuffer(TEX_COORDS), 2);
        program.setUniformMatrix(texMatrixLocation, texMatrix);
        // uGrey 1 replaces the colour with its luma, e.g. pure red (1,0,0) becomes grey 0.299; 0
        // keeps the colour. Alpha is always 1.
        GLES20.glUniform1f(greyLocation, greyscale ? 1f : 0f);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError();
    }

    private static FloatBuffer floatBuffer(final float[] values)
    {
        // Direct and in native byte order because GL reads the floats straight from memory; 4
        // bytes per float.
        final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        return buffer;
    }

    /**
     * A GL texture with linear filtering, clamped at the edges.
     */
    public static class Texture
    {
        public final int id;

        /**
         * Clamp-to-edge is the only wrap mode external textures allow, and GLES 2 needs it, with
         * no mipmaps, for sizes that are not powers of two.
         */
        public Texture(final int target) throws GlErrorException
        {
            final int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            id = ids[0];
            GLES20.glBindTexture(target, id);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GlUtil.checkGlError();
        }

        public int getId()
        {
            return id;
        }

        public void delete()
        {
            GLES20.glDeleteTextures(1, new int[] { id }, 0);
        }
    }

    /**
     * directCapture defaults to false, which gives a GL_TEXTURE_2D renderer.
     */
    public static class Builder
    {
        public boolean directCapture;

        public Builder setDirectCapture(final boolean directCapture)
        {
            this.directCapture = directCapture;
            return this;
        }

        public GlRenderer build() throws GlException
        {
            return new GlRenderer(directCapture);
        }
    }
}
