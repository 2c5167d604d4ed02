package com.lantarex.vncserver.android.implementation;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports the component of the activity in front, from window-state events, to the listeners
 * registered with addListener. The system creates the service, so the listeners and the last state
 * are kept statically.
 */
public class ContextInformationAccessibilityService extends AccessibilityService {
    public interface ServiceListener {
        void onComponentChanged(ComponentName componentName);

        void onEnabledChanged(boolean enabled);
    }

    /**
     * A listener and the Handler it is called on; with a null Handler it is called directly.
     */
    public static class ListenerRegistration {
        public final ServiceListener listener;
        public final Handler handler;

        public ListenerRegistration(ServiceListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }

        public final void deliver(final boolean enabledChanged, final boolean enabled,
                                  final ComponentName component) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (enabledChanged) {
                        listener.onEnabledChanged(enabled);
                    } else {
                        listener.onComponentChanged(component);
                    }
                }
            };
            if (handler == null) {
                task.run();
            } else {
                handler.post(task);
            }
        }
    }

    /**
     * Listeners are called outside any lock, since they take their own.
     */
    public static final CopyOnWriteArrayList<ListenerRegistration> registrations =
            new CopyOnWriteArrayList<>();
    public static volatile boolean enabled;
    public static volatile ComponentName component;

    /**
     * The new listener is told the current state at once: whether the service runs and, if known,
     * the component in front.
     */
    public static void addListener(ListenerRegistration registration) {
        registrations.add(registration);
        ComponentName current = component;
        registration.deliver(true, enabled, null);
        if (current != null) {
            registration.deliver(false, false, current);
        }
    }

    public static void removeListener(ListenerRegistration registration) {
        registrations.remove(registration);
    }

    public static void setEnabled(boolean enable) {
        synchronized (registrations) {
            if (enabled == enable) {
                return;
            }
            enabled = enable;
            component = null;
        }
        for (ListenerRegistration registration : registrations) {
            registration.deliver(true, enable, null);
        }
    }

    @Override
    protected void onServiceConnected() {
        setEnabled(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        setEnabled(false);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        setEnabled(false);
        super.onDestroy();
    }

    /**
     * Only windows that belong to an activity count; dialogs, menus and toasts also raise
     * window-state events but leave the component in front unchanged.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getPackageName() == null || event.getClassName() == null) {
            return;
        }
        ComponentName name = new ComponentName(event.getPackageName().toString(),
                event.getClassName().toString());
        try {
            getPackageManager().getActivityInfo(name, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        synchronized (registrations) {
            if (name.equals(component)) {
                return;
            }
            component = name;
        }
        for (ListenerRegistration registration : registrations) {
            registration.deliver(false, false, name);
        }
    }

    @Override
    public void onInterrupt() {
    }
}
