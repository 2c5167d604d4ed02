/*
 * Sets up an EGL14 display, a recordable GLES 2 context and a window surface on a Surface the
 * caller supplies. The constructor either completes or releases whatever it created. Callers call
 * makeCurrent on the rendering thread and draw, then call swapBuffers to submit each frame. close
 * tears everything down in reverse order and resets the three handles, so a second call does
 * nothing.
 */
package unnamed;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL14 GLES 2 context with a window surface on a given Surface, such as an encoder's input
 * surface.
 */
public class EglWindowSurface
{
    /* EGL_RECORDABLE_ANDROID, so the surface can feed a video encoder. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Set back to EGL_NO_DISPLAY by close; close checks this handle to decide whether there is
     * anything to tear down.
     */
    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;

    public EGLContext context = EGL14.EGL_NO_CONTEXT;

    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * On failure everything created so far is released before the exception is thrown.
     */
    public EglWindowSurface(final Surface surface) throws EglException
    {
        // The handles start as EGL_NO_* values, so close can undo whatever stage failed.
        try
        {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            // eglInitialize writes the major version into index 0 and the minor version into index
            // 1.
            final int[] version = new int[2];
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1))
            {
                throw new EglErrorException(EGL14.eglGetError());
            }

            final int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
            };
            // Only the first matching config is asked for, and it serves both the context and the
            // surface.
            final EGLConfig[] configs = new EGLConfig[1];
            final int[] numConfigs = new int[1];
            // A call that succeeds but matches zero configs is also a failure.
            if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] < 1)
            {
                throw new EglException("No recordable GLES 2 config");
            }

            final int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
            // No shared context is used, and the client version is 2 to match the GLES 2 config.
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT)
            {
                throw new EglErrorException(EGL14.eglGetError());
            }

            final int[] surfaceAttribs = { EGL14.EGL_NONE };
            // The surface is bound to the caller's Surface, which has to remain valid while this
            // object is in use.
            eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, surfaceAttribs, 0);
            if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE)
            {
                throw new EglErrorException(EGL14.eglGetError());
            }
        }
        catch (final EglException e)
        {
            // Whatever was created before the failure is released before the exception is
            // rethrown.
            close();
            throw e;
        }
    }

    public void makeCurrent() throws EglException
    {
        // Draw and read both use the one window surface; this must be called on the thread that
        // renders.
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context))
        {
            throw new EglErrorException(EGL14.eglGetError());
        }
    }

    /**
     * Submits the drawn frame to the surface.
     */
    public void swapBuffers() throws EglException
    {
        if (!EGL14.eglSwapBuffers(display, eglSurface))
        {
            throw new EglErrorException(EGL14.eglGetError());
        }
    }

    public void close()
    {
        if (display != EGL14.EGL_NO_DISPLAY)
        {
            // The context is unbound first so that the surface and context can actually be
            // destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE)
            {
                EGL14.eglDestroySurface(display, eglSurface);
            }
            if (context != null && context != EGL14.EGL_NO_CONTEXT)
            {
                EGL14.eglDestroyContext(display, context);
            }
            // This releases the calling thread's EGL state before the display is terminated.
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // The resets let close run again, or after a partial construction, without touching freed
        // handles.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
