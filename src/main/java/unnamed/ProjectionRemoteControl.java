/*
 * Provides remote-control screen capture that depends on a media projection grant and supports no
 * input injection. getRemoteControl builds an instance and calls requestProjection, which checks
 * permission and creates a capturer. If no token is stored, it launches MediaProjectionActivity.
 * The result comes back through the static handleProjectionResult to the recorded instance, and
 * finishProjectionRequest stores it and reports status 0 or 3. The static lock, pending flag and
 * current instance are shared by every instance, so only one launch is outstanding at a time. Most
 * capture methods call into the capturer that requestProjection created.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteControl;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.lantarex.android.remote.view.implementation.MediaProjectionActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectionRemoteControl extends RemoteControlBase {
    public static final Logger logger = Logger.getLogger("com.lantarex.vrcs");

    /**
     * Guards projectionPending and instance, which both requestProjection and
     * handleProjectionResult read and write.
     */
    public static Object projectionLock = new Object();
    @SuppressLint("StaticFieldLeak")
    public static ProjectionRemoteControl instance = null;
    /**
     * True from the start of the projection activity until handleProjectionResult takes the result
     * or the start fails.
     */
    public static boolean projectionPending = false;

    public ScreenCapturer capturer;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String[] readSupportedAbis() {
        // The field is read by reflection. Either lookup failure gives an empty array, which logs
        // as [].
        try {
            Field field = Build.class.getField("SUPPORTED_ABIS");
            return (String[])field.get(null);
        } catch (NoSuchFieldException ex) {
            return new String[0];
        } catch (IllegalAccessException ex) {
            return new String[0];
        }
    }
    public static String[] getSupportedAbis() { return readSupportedAbis(); }

    public static void logCaptureFailure(String cause, Exception e) {
        logger.log(Level.SEVERE, "No suitable " + cause + " found", e);
        logger.severe("SDK_INT: " + Build.VERSION.SDK_INT);
        logger.severe("RELEASE: " + Build.VERSION.RELEASE);
        logger.severe("SUPPORTED_ABIS: " + Arrays.toString(getSupportedAbis()));
    }

    public static boolean serviceAvailable(Context context) {
        // Probes by building a capturer with a fresh owner and an empty size. Null means the SDK
        // is below Lollipop or construction threw.
        return createCapturer(context, new Object(), new Point()) != null;
    }

    public static Bundle customStaticRequest(Context context, String method, Bundle args) {
        // Only this method name is answered. Any other name returns null.
        if (method.equals("com.lantarex.injectionSupport")) {
            Bundle injectionSupport = new Bundle();
            // Neither pointer nor key injection is supported
            injectionSupport.putBoolean("motion", false);
            injectionSupport.putBoolean("key", false);
            return injectionSupport;
        }
        return null;
    }

    public static void handleProjectionResult(Intent intent) {
        ProjectionRemoteControl rc;
        // Claims the pending result under the lock. The instance is captured here and used after
        // the lock is released, so finishProjectionRequest runs without holding projectionLock.
        synchronized (projectionLock) {
            if (!projectionPending) {
                logger.severe("Unexpected MediaProjection result");
                return;
            }

            // Cleared even when no instance is waiting, so a later request launches the activity
            // again.
            projectionPending = false;
            rc = instance;

            if (rc == null) {
                logger.warning("Stale MediaProjection result");
                return;
            }
        }

        rc.finishProjectionRequest(intent);
    }

    public static ScreenCapturer createCapturer(Context context, Object owner, Point rawSize) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return new ProjectionCapturer(context, owner, rawSize);
            }
        } catch (Exception e) {
            logCaptureFailure("screen capture", e);
        }

        return null;
    }

    public ProjectionRemoteControl(Context context,
                            RemoteControl.f statusListener,
                            RemoteControl.g callbackListener) {
        super(logger, context, statusListener, callbackListener);
    }

    public static RemoteControl getRemoteControl(Context context, RemoteControl.f statusListener,
                                                 RemoteControl.g callbackListener) {
        ProjectionRemoteControl rc = new ProjectionRemoteControl(context, statusListener, callbackListener);
        rc.requestProjection();
        return rc;
    }

    public final synchronized void finishProjectionRequest(Intent intent) {
        if (intent == null) {
            logger.info("MediaProjection request failed");
            // Status 3 is the code every failure path in this class reports. Status 0 marks
            // success.
            statusListener.d(3);
            return;
        }

        logger.info("MediaProjection request succeeded");
        // After the intent is stored, hasProjection decides between success and failure.
        ProjectionStore.storeResult(context, intent);

        if (ProjectionStore.hasProjection()) {
            statusListener.d(0);
        } else {
            logger.info("MediaProjection failed to start");
            statusListener.d(3);
        }
    }

    public void requestProjection() {
        if (!checkPermission()) {
            statusListener.d(3);
            return;
        }

        // This instance is the capturer's owner. The raw size comes from the base class.
        capturer = createCapturer(context, this, rawSize);
        if (capturer == null) {
            statusListener.d(3);
            return;
        }

        // A token already held in ProjectionStore is reused without launching the activity again.
        if (ProjectionStore.hasProjection()) {
            logger.info("Already have MediaProjection token, no need to request again");
            statusListener.d(0);
            return;
        }

        synchronized (projectionLock) {
            // The result is delivered to this instance through handleProjectionResult
            instance = this;

            // A request that is still pending is reused instead of starting another one
            if (projectionPending) {
                logger.warning("Another instance is obtaining a MediaProjection, reusing request");
                return;
            }

            Intent intent = new Intent(context, MediaProjectionActivity.class);
            // NEW_TASK is needed because context need not be an Activity. The second flag keeps
            // the activity out of the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            try {
                logger.info("Requesting MediaProjection token");
                // The flag is set before startActivity so the returning result is accepted by
                // handleProjectionResult. It is reset if the start fails.
                projectionPending = true;
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                logger.severe("Unable to find MediaProjectionActivity");
                projectionPending = false;
                statusListener.d(3);
            }
        }
    }

    @Override
    public String getDescription() { return "RVS"; }

    @Override
    public synchronized int getStatusCode() {
        // Status, size, device info and scaling all come from the capturer, using the scale fields
        // held by the base class.
        return capturer.getStatusCode(scaleWidth, scaleHeight);
    }

    @Override
    public int getBufferSize() throws RemoteControl.e {
        // The buffer size is only given while permission holds. Otherwise RemoteControl.e is
        // thrown.
        if (!checkPermission()) {
            throw new RemoteControl.e();
        }

        return capturer.getBufferSize(deviceInfo);
    }

    @Override
    public synchronized void updateDeviceInfo() {
        capturer.updateDeviceInfo(deviceInfo, scaleWidth, scaleHeight);
    }

    @Override
    public int setDirectCaptureSurface(Surface surface) {
        return capturer.setSurface(surface);
    }

    @Override
    public synchronized int resolveRotation() {
        // Rotation is not handled here. This method and setRotationLock return the fixed code 6
        // without touching the capturer.
        return 6;
    }

    @Override
    public synchronized int setRotationLock(int rotation) {
        return 6;
    }

    @Override
    public synchronized int setScaledSize(int width, int height) {
        return capturer.setScaledSize(width, height);
    }

    @Override
    public void onConfigChanged() {
        // Forwards the rotation held by the base class after a configuration change.
        capturer.setRotation(rotation);
    }

    @Override
    public void halt() {
        // Stop errors are logged and swallowed, so halt does not throw from the capturer.
        try {
            capturer.stop();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "RemoteControl: exception", ex);
        }
    }

    @Override
    public synchronized void release() {
        super.release();

        synchronized (projectionLock) {
            // Only the instance still recorded for the pending result clears it and the stored
            // token. Releasing an older instance therefore leaves a newer one's projection in
            // place.
            if (instance == this) {
                instance = null;
                ProjectionStore.clear();
            }
        }
    }

    @Override
    public boolean isAllowedBy(Set<License> licenses) {
        // Allowed when any license lists the SCREEN_CAPTURE key among its provides. An empty set
        // gives false.
        for (License license : licenses) {
            int[] provides = license.getProvides();
            for (int provide : provides) {
                if (provide == Frames.SCREEN_CAPTURE.getKey()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void startCapture() {
        // Hands the capturer the shared frame buffer together with its length.
        capturer.start(frameBuffer, frameBuffer.length());
    }

    @Override
    public synchronized void injectPointer(MotionEvent ev) {
        // Pointer injection is not supported
    }

    @Override
    public synchronized void injectKey(KeyEvent ev) {
        // Key injection is not supported
    }
}
