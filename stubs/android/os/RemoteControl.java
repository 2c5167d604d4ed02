/*
 * No service connection or event injection exists here; the abstract methods only fix the
 * signatures that in-tree subclasses implement.
 */
package android.os;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Stand-in for the remote-control client API that a vendor's Android build carries and this one
 * lacks. No external remote-control service exists here: serviceAvailable answers false,
 * getRemoteControl and customStaticRequest answer null. The in-tree services extend this class.
 */
public abstract class RemoteControl {
    public static boolean serviceAvailable(Context context) {
        return false;
    }

    public static boolean serviceAvailable(Context context, String component) {
        return false;
    }

    public static RemoteControl getRemoteControl(Context context, f status, g callback) {
        return null;
    }

    public static RemoteControl getRemoteControl(Context context, f status, g callback, String component) {
        return null;
    }

    public static Bundle customStaticRequest(Context context, String path, Bundle params) {
        return null;
    }

    /** Device and framebuffer description. */
    public abstract DeviceInfo j() throws l;

    /** Maps the framebuffer in the given pixel format. */
    public abstract i k(int pixelFormat, boolean shared) throws e, l;

    /** Disconnects. */
    public abstract void p() throws l;

    /** Releases the mapped framebuffer. */
    public abstract void q() throws l;

    /** Custom request. */
    public abstract Bundle g(String path, Bundle params) throws l;

    /** Custom request, answered as g. */
    public abstract Bundle h(String path, Bundle params) throws l;

    public abstract void injectKey(KeyEvent event) throws l;

    public abstract void injectPointer(MotionEvent event) throws l;

    public static class DeviceInfo {
        public int fbWidth;
        public int fbHeight;
        public int fbPixelFormat;
        public int displayOrientation;
        // -1 (format: 0) means unset; the fb* fields apply then.
        public int frameBufferWidth = -1;
        public int frameBufferHeight = -1;
        public int frameBufferSize = -1;
        public int frameBufferRotation = -1;
        public int frameBufferFormat = 0;
        public int frameBufferStride = -1;
        public boolean deviceHandlesPointerTransformation;
    }

    /** Mapped framebuffer: descriptor and mapped size. */
    public static class i {
        private final ParcelFileDescriptor fd;
        private final int size;

        public i(ParcelFileDescriptor fd, int size) {
            this.fd = fd;
            this.size = size;
        }

        public ParcelFileDescriptor a() {
            return fd;
        }

        public int b() {
            return size;
        }
    }

    /** Thrown when the service refuses a request. */
    public static class e extends Exception {
    }

    /** Thrown when the service has exited. */
    public static class l extends Exception {
        public l() {
            super("RCS exited");
        }
    }

    /** Connection status listener. */
    public interface f {
        void d(int status);
    }

    /** Custom callback listener. */
    public interface g {
        void c(String path, Bundle data);
    }
}
