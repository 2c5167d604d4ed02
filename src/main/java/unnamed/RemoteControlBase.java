/*
 * Implements the RemoteControl entry points on top of abstract capture hooks that subclasses
 * supply. The constructor reads the default display's real size and rotation into deviceInfo. j
 * polls rotation and capture status, k creates the shared MemoryFile on its first call and starts
 * capture, q halts capture and closes the file, and release ends the object for good. After
 * release, the calls that use checkAlive throw RemoteControl.l. Most entry points synchronize on
 * this, so the hooks run under that lock, while j calls the status listener only after leaving it.
 */
package unnamed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.RemoteControl;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared base of the in-tree remote control services. It serves the RemoteControl calls of the
 * server: device info, the shared-memory framebuffer and custom requests. Return codes: 0 ok,
 * -1 not ready, 1 unlicensed, 3 failure, 6 unsupported, 7 unavailable.
 */
public abstract class RemoteControlBase extends RemoteControl {
    public final Logger log;
    public Context context;
    public RemoteControl.f statusListener;
    public RemoteControl.g callbackListener;
    public RemoteControl.DeviceInfo deviceInfo = new RemoteControl.DeviceInfo();
    /** Display size in its natural orientation. */
    public Point rawSize = new Point();
    /**
     * Null until k first creates it; while it is set, j polls the capture status and q has
     * something to close.
     */
    public MemoryFile frameBuffer;
    public int pixelFormat = PixelFormat.RGBA_8888;
    public int rotation;
    public int scaleWidth;
    public int scaleHeight;
    /**
     * Last status code seen, so j reports only changes; k sets it from the status right after
     * capture starts.
     */
    public int lastStatus;
    /**
     * Once set it never resets; checkAlive and checkPermission both consult it.
     */
    public boolean released;

    public RemoteControlBase(Logger log, Context context, RemoteControl.f statusListener,
                             RemoteControl.g callbackListener) {
        this.log = log;
        this.context = context;
        this.statusListener = statusListener;
        this.callbackListener = callbackListener;
        Display display = getDisplay();
        // getRealSize gives the full display size in the current orientation.
        display.getRealSize(rawSize);
        rotation = display.getRotation();
        // For rotation 1 or 3 the sides are swapped back, so rawSize is in the natural
        // orientation; e.g. 2340x1080 read at rotation 1 becomes 1080x2340.
        if ((rotation & 1) == 1) {
            rawSize.set(rawSize.y, rawSize.x);
        }
        deviceInfo.fbWidth = rawSize.x;
        deviceInfo.fbHeight = rawSize.y;
        deviceInfo.fbPixelFormat = pixelFormat;
        deviceInfo.displayOrientation = rotation;
    }

    public abstract int getBufferSize() throws RemoteControl.e;

    public abstract int setRotationLock(int rotation);

    public abstract int resolveRotation();

    public abstract int setScaledSize(int width, int height);

    public abstract int getStatusCode();

    public abstract void startCapture();

    public abstract void halt();

    public abstract void updateDeviceInfo();

    public String getDescription() {
        return getClass().getSimpleName();
    }

    public int setDirectCaptureSurface(Surface surface) {
        return 6;
    }

    public int setCiEnabled(boolean enable) {
        return 6;
    }

    public void onConfigChanged() {
    }

    public boolean isAllowedBy(Set<License> licenses) {
        return true;
    }

    /**
     * Capture is permitted only while not released and when the licences the server holds allow
     * it.
     */
    public boolean checkPermission() {
        // Licences are read through the callback listener on every call, so a change on the server
        // side applies at the next check.
        return !released && isAllowedBy(readLicenses());
    }

    /**
     * Asks the server for its licence texts and keeps those that parse and have not expired.
     */
    public Set<License> readLicenses() {
        Bundle texts = new Bundle();
        // The request bundle also carries the reply: the "texts" list is read from the same object
        // after the call.
        callbackListener.c("com.lantarex.get" + VncServerImpl.TERM_CAPITALIZED + "s", texts);
        Set<License> licenses = new HashSet<>();
        ArrayList<String> list = texts.getStringArrayList("texts");
        // A missing list yields an empty set, and an empty set is passed to isAllowedBy as is.
        if (list != null) {
            for (String text : list) {
                License license = new DefaultLicense();
                try {
                    // getBytes uses the platform default charset.
                    license.parse(new ByteArrayInputStream(text.getBytes()));
                    if (!license.isExpired()) {
                        licenses.add(license);
                    }
                } catch (KeyedException ex) {
                    // A KeyedException from one text is logged and that text is skipped; the
                    // remaining texts are still read.
                    log.log(Level.WARNING, "RemoteControl: licence refused", ex);
                }
            }
        }
        return licenses;
    }

    public final Display getDisplay() {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public final void checkAlive() throws RemoteControl.l {
        if (released) {
            throw new RemoteControl.l();
        }
    }

    @Override
    public RemoteControl.DeviceInfo j() throws RemoteControl.l {
        int status = 0;
        synchronized (this) {
            checkAlive();
            int current = getDisplay().getRotation();
            // A rotation change is stored and passed to onConfigChanged before the status and
            // device info are refreshed.
            if (current != rotation) {
                rotation = current;
                deviceInfo.displayOrientation = current;
                onConfigChanged();
            }
            if (frameBuffer != null) {
                // Status is polled only while a framebuffer exists; e.g. with lastStatus 0, a
                // status of 3 is reported once, and a second poll returning 3 reports nothing.
                status = getStatusCode();
                // A failure is reported once, when the capture state changes to it.
                if (status == lastStatus) {
                    status = 0;
                } else {
                    lastStatus = status;
                }
            }
            updateDeviceInfo();
        }
        // The listener is called after the lock is released, so it does not run while holding this
        // object's lock.
        if (status > 0) {
            statusListener.d(status);
        }
        return deviceInfo;
    }

    @Override
    public synchronized RemoteControl.i k(int format, boolean shared) throws RemoteControl.e, RemoteControl.l {
        checkAlive();
        try {
            if (frameBuffer == null) {
                // The buffer is made only once; later calls only refresh the device info and share
                // the same file again.
                frameBuffer = new MemoryFile("RemoteControl", getBufferSize());
                startCapture();
                // The status right after startCapture becomes lastStatus, so j does not report the
                // same failure again.
                lastStatus = getStatusCode();
                if (lastStatus > 0) {
                    log.severe("RemoteControl: capture failed with " + lastStatus);
                    // On failure, q halts capture and closes the new buffer before the caller gets
                    // RemoteControl.e, so the next k starts over.
                    q();
                    throw new RemoteControl.e();
                }
            }
            updateDeviceInfo();
            // A duplicated descriptor is handed out, so the receiver owns a separate descriptor,
            // and closing it leaves frameBuffer open.
            return new RemoteControl.i(ParcelFileDescriptor.dup(frameBuffer.getFileDescriptor()),
                    frameBuffer.length());
        } catch (IOException ex) {
            log.log(Level.SEVERE, "RemoteControl: failed to share the framebuffer", ex);
            throw new RemoteControl.e();
        }
    }

    @Override
    public void p() {
        // p ends the object for good, unlike q, which only drops the framebuffer.
        release();
    }

    @Override
    public synchronized void q() {
        if (frameBuffer != null) {
            // halt runs while the memory file is still open; the file is closed only after it.
            halt();
            frameBuffer.close();
            frameBuffer = null;
        }
    }

    @Override
    public Bundle g(String path, Bundle params) throws RemoteControl.l {
        checkAlive();
        return handleCapability(path, params);
    }

    @Override
    public Bundle h(String path, Bundle params) throws RemoteControl.l {
        // h is served exactly like g.
        return g(path, params);
    }

    public synchronized void release() {
        q();
        released = true;
    }

    /**
     * Answers the custom requests the base knows; others give null.
     */
    public synchronized Bundle handleCapability(String path, Bundle params) {
        Bundle reply = new Bundle();
        // Each handled request replies with an "err" code from its hook, except the rotation
        // notifier, which replies with "supported".
        switch (path) {
            case "com.lantarex.ciReporting":
                reply.putInt("err", setCiEnabled(params.getBoolean("enable")));
                break;
            case "com.lantarex.serversidescaling":
                int width = params.getInt("width");
                int height = params.getInt("height");
                int err = setScaledSize(width, height);
                // The scaled size is kept only when the hook accepts it with code 0.
                if (err == 0) {
                    scaleWidth = width;
                    scaleHeight = height;
                }
                reply.putInt("err", err);
                break;
            case "com.lantarex.lockFramebuffer":
                int lock = params.getInt("rotation");
                // A rotation of -1 calls resolveRotation instead of locking.
                reply.putInt("err", lock == -1 ? resolveRotation() : setRotationLock(lock));
                break;
            case "com.lantarex.setDirectCaptureSurface":
                reply.putInt("err", setDirectCaptureSurface((Surface) params.getParcelable("surface")));
                break;
            case "com.lantarex.asyncRotationNotifier":
                // Rotation is found by the server's polling of j().
                reply.putBoolean("supported", false);
                break;
            default:
                // Unknown paths give null, not an empty bundle.
                return null;
        }
        return reply;
    }
}
