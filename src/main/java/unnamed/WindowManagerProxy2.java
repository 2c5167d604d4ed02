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

/**
 * Reaches the hidden IWindowManager service. The stored class is the one used for all later
 * reflective method lookups.
 */
public class WindowManagerProxy2 {

    public final IWindowManager windowManager;
    public final Class<?> windowManagerClass;

    public WindowManagerProxy2() {
        try {
            Pair<IWindowManager, Class<?>> windowManagerAndClass;
            // From P onward the service is obtained entirely by reflection. Before P the hidden
            // classes are called directly. Either way the interface class is kept for lookups.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                windowManagerAndClass = pairFromServiceManager();
            } else {
                windowManagerAndClass = pairFromStub();
            }
            windowManager = windowManagerAndClass.first;
            windowManagerClass = windowManagerAndClass.second;
        } catch (ClassNotFoundException e) {
            // Every reflective failure is turned into IllegalStateException, so a constructed
            // instance always has both fields set.
            throw new IllegalStateException("ClassNotFoundException when trying to initialise WindowManager", e);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("NoSuchMethodException when trying to initialise WindowManager", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("IllegalAccessException when trying to initialise WindowManager", e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("InvocationTargetException when trying to initialise WindowManager", e);
        }
    }

    public static Pair<IWindowManager, Class<?>> pairFromServiceManager() throws
            ClassNotFoundException,
            IllegalAccessException,
            NoSuchMethodException,
            InvocationTargetException {
        Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
        Method getService = serviceManagerClass.getMethod("getService", String.class);
        // getService is static, so the receiver argument is ignored. "window" is the service name.
        IBinder windowManagerBinder = (IBinder) getService.invoke(serviceManagerClass, "window");
        Class<?> windowManagerStubClass = Class.forName("android.view.IWindowManager$Stub");
        Method asInterface = windowManagerStubClass.getMethod("asInterface", IBinder.class);
        Object windowManager = asInterface.invoke(windowManagerStubClass, windowManagerBinder);
        // The public interface class, since methods of the concrete private proxy class fail the
        // access check when invoked reflectively.
        Class<?> windowManagerClass = Class.forName("android.view.IWindowManager");
        return new Pair<>((IWindowManager) windowManager, windowManagerClass);
    }

    public static Pair<IWindowManager, Class<?>> pairFromStub() throws ClassNotFoundException {
        IWindowManager windowManager = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        Class<?> windowManagerClass = Class.forName("android.view.IWindowManager");
        return new Pair<>(windowManager, windowManagerClass);
    }

    public int watchRotation(IRotationWatcher watcher, int displayId) throws RemoteException {
        String errorString;
        try {
            // From O onward watchRotation takes a display id. Earlier versions take only the
            // watcher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return watchRotationForDisplay(watcher, displayId);
            } else {
                return watchRotationLegacy(watcher);
            }
        } catch (IllegalAccessException e) {
            errorString = "IllegalAccessException when trying to watch rotation: " + e.getMessage();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause != null) {
                if (cause instanceof RemoteException) {
                    // A binder failure is rethrown unwrapped, so callers see the RemoteException
                    // this method declares.
                    throw (RemoteException) cause;
                }
                errorString = "Unexpected exception when trying to watch rotation: " + cause.getMessage();
            } else {
                errorString = "InvocationTargetException when trying to watch rotation: " + e.getMessage();
            }
        } catch (NoSuchMethodException e) {
            errorString = "NoSuchMethodException when trying to watch the rotation";
        }
        // All other failures are logged and then reported as IllegalStateException.
        Log.e("WindowManager", errorString);
        throw new IllegalStateException("Failed to start watching the rotation");
    }

    @SuppressLint("ObsoleteSdkInt")
    public void removeRotationWatcher(IRotationWatcher watcher) {
        // Removal is attempted only from JELLY_BEAN_MR2 through P inclusive. Errors are logged and
        // never thrown, so teardown always continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                Method mRemoveRotationWatcher = windowManagerClass.getMethod("removeRotationWatcher", IRotationWatcher.class);
                mRemoveRotationWatcher.invoke(windowManager, watcher);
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
        } else {
            Log.i("WindowManager", "Skipping removal of rotation watcher as no API available for this platform");
        }
    }

    public final int watchRotationLegacy(IRotationWatcher watcher) throws IllegalAccessException,
            NoSuchMethodException,
            InvocationTargetException {
        Method watchRotation = windowManagerClass.getMethod("watchRotation", IRotationWatcher.class);
        // Unboxes the Integer returned by the reflective call. That value is the rotation at the
        // time of registration.
        return (int) watchRotation.invoke(windowManager, watcher);
    }

    public final int watchRotationForDisplay(IRotationWatcher watcher, int displayId) throws IllegalAccessException,
            NoSuchMethodException,
            InvocationTargetException {
        Method watchRotation = windowManagerClass.getMethod("watchRotation",
                IRotationWatcher.class, int.class);
        return (int) watchRotation.invoke(windowManager, watcher, displayId);
    }
}
