package unnamed;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.util.Pair;
import android.view.IRotationWatcher;
import android.view.IWindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WindowManagerProxy {

    /**
     * Set once in the constructor; the reflective rotation calls run against this instance.
     */
    public final IWindowManager windowManager;

    /**
     * On API 28+ this is the runtime class of the object returned by asInterface; below that it is
     * the IWindowManager interface. Methods are looked up on it by name in either case.
     */
    public final Class<?> windowManagerClass;

    public WindowManagerProxy() {

        // Any reflection failure becomes an IllegalStateException, so a constructed proxy always
        // has both fields set.
        try {
            Pair<IWindowManager, Class<?>> pair
                    = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? getWindowManagerPair()
                    : getLegacyWindowManagerPair();

            windowManager = pair.first;
            windowManagerClass = pair.second;

        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("ClassNotFoundException when trying to initialise WindowManager", e);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("NoSuchMethodException when trying to initialise WindowManager", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("IllegalAccessException when trying to initialise WindowManager", e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("InvocationTargetException when trying to initialise WindowManager", e);
        }
    }

    /**
     * Returns the Window Manager via requesting the Window Manager service binder
     * through reflection, followed by casting the binder as the stub to an interface.
     *
     * This is used for API 28 and above.
     */
    public static Pair<IWindowManager, Class<?>> getWindowManagerPair() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        // Look up the ServiceManager class using reflection.
        Class<?> serviceManagerClass
                = Class.forName("android.os.ServiceManager");

        // Get the window manager service
        Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
        // getService is static, so the receiver passed to invoke plays no part in the call.
        IBinder windowBinder = (IBinder) getServiceMethod.invoke(serviceManagerClass, "window");

        // Find the 'asInterface' method in the stub.
        Class<?> windowManagerStubClass
                = Class.forName("android.view.IWindowManager$Stub");

        Method asInterfaceMethod
                = windowManagerStubClass.getMethod("asInterface", IBinder.class);

        // Invoke the 'asInterface()' via reflection
        Object windowManagerObj
                = asInterfaceMethod.invoke(windowManagerStubClass, windowBinder);

        // The public interface class, since methods of the concrete private proxy class fail the
        // access check when invoked reflectively.
        Class<?> windowManagerClass
                = Class.forName("android.view.IWindowManager");

        // The object implements the interface, so methods found on the class can be invoked on it.
        return new Pair<>((IWindowManager)windowManagerObj, windowManagerClass);
    }

    /**
     * Returns the Window Manager by calling <code>IWindowManager.Stub.asInterface</code>
     * directly.
     *
     * This is used for API 27 and below.
     */
    public static Pair<IWindowManager, Class<?>> getLegacyWindowManagerPair() throws ClassNotFoundException {

        // Get window manager service binder
        @SuppressLint("PrivateApi")
                IBinder windowBinder
                = ServiceManager.getService("window");

        // Get class of IWindowManager
        Class<?> windowManagerClass = Class.forName("android.view.IWindowManager");

        // Return the Window Manager interface for the binder together with its class
        return new Pair<>(IWindowManager.Stub.asInterface(windowBinder), windowManagerClass);
    }

    /**
     * Registers a rotation watcher with a listening method.
     *
     * Verbose error handling is included for reporting errors to a developer console.
     * @param listener where to call <code>onRotationChanged</code> when the rotation changes.
     * @param displayId id of the display to watch rotation for. It is only used from API 26
     *                  and is ignored for older versions.
     * @return the current rotation.
     */
    public int watchRotation(IRotationWatcher listener, int displayId) throws RemoteException {

        try {
            // API 26+ uses the overload that takes a display id; older releases use the
            // one-argument form and ignore displayId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return watchRotationForDisplay(listener, displayId);
            }
            else { // assume android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O
                return watchRotationLegacy(listener);
            }
        } catch (NoSuchMethodException e) {
            Log.e("WindowManager", "NoSuchMethodException when trying to watch the rotation");
        } catch (IllegalAccessException e) {
            Log.e("WindowManager", "IllegalAccessException when trying to watch rotation: " + e.getMessage());
        } catch (InvocationTargetException e) {
            // A RemoteException wrapped by the reflective call is rethrown as it is.
            Throwable innerException = e.getCause();
            if (innerException != null) {
                if (innerException instanceof RemoteException) {
                    // Unwrapped so callers see the binder failure as the declared RemoteException,
                    // not a reflection wrapper.
                    throw (RemoteException) innerException;
                } else {
                    Log.e("WindowManager", "Unexpected exception when trying to watch rotation: "
                            + innerException.getMessage());
                }
            }
            else {
                Log.e("WindowManager", "InvocationTargetException when trying to watch rotation: "
                        + e.getMessage());
            }
        }

        // Reached only after a reflection failure was logged; this method never returns without a
        // rotation value.
        throw new IllegalStateException("Failed to start watching the rotation");
    }

    /**
     * Removes a rotation watcher that was registered by a previous call.
     */
    @SuppressLint("ObsoleteSdkInt")
    public void unwatchRotation(IRotationWatcher listener) {

        // Removal only runs from API 18 through API 28 inclusive; on any other level the watcher
        // stays registered and this returns after logging.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Log.i("WindowManager", "Skipping removal of rotation watcher as no API available for this platform");
            return;
        }

        try {

            Method removeRotationWatcherMethod
                    = windowManagerClass.getMethod("removeRotationWatcher", IRotationWatcher.class);

            // Every failure is logged and swallowed, so callers never see an exception from this
            // method.
            removeRotationWatcherMethod.invoke(windowManager, listener);

        } catch (NoSuchMethodException e) {
            Log.e("WindowManager", "NoSuchMethodException when trying to remove rotation watcher", e);
        } catch (IllegalAccessException e) {
            Log.e("WindowManager", "IllegalAccessException when trying to remove rotation watcher", e);
        } catch (InvocationTargetException e) {
            Log.e("WindowManager", "InvocationTargetException when trying to remove rotation watcher", e);
        } catch (IllegalArgumentException e) {
            Log.e("WindowManager", "IllegalArgumentException when trying to remove rotation watcher", e);
        } catch (RuntimeException e) {
            Log.e("WindowManager", "Exception when trying to remove rotation watcher", e);
        }
    }

    /**
     * Registers the rotation watcher using legacy build methods.
     * This accepts no selected display so is used for API 25 and below.
     */
    public final int watchRotationLegacy(IRotationWatcher listener)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        Method watchRotationMethod
                = windowManagerClass.getMethod("watchRotation", IRotationWatcher.class);

        // invoke returns a boxed Integer, which the cast unboxes.
        return (int) watchRotationMethod.invoke(windowManager, listener);
    }

    /**
     * Registers the rotation watcher for API 26 and above. This uses display-specific
     * rotation so accepts the display id to watch.
     */
    public final int watchRotationForDisplay(IRotationWatcher listener, int displayId)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        Method watchRotationMethodForDisplay
                = windowManagerClass.getMethod("watchRotation", IRotationWatcher.class, int.class);

        // displayId is passed as the int argument matching the int.class parameter in the lookup.
        return (int) watchRotationMethodForDisplay.invoke(windowManager, listener, displayId);
    }
}
