/*
 * Tracks which app component is in the foreground and forwards it to registered request listeners
 * as a list of items plus a flag word. Three sources can supply it: bundles pushed through the
 * remote control, an activity monitor combined with screen-state events, and an accessibility
 * service. startReporting tries them in that order and uses the first that enables. Every source
 * ends in updateItems, which notifies listeners only when the list or flags differ from the last
 * report and caches them for listeners that join later. Registration, source callbacks and
 * start/stop hold the host lock; reporting runs while there is at least one listener and a
 * RemoteControl.
 */
package unnamed;

import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteControl;

import com.lantarex.vncserver.android.implementation.ContextInformationAccessibilityService;
import com.lantarex.vncserver.android.implementation.VncCoreServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContextInfoReporter
        extends ComponentWatcher
        implements ContextReporter
{
    // Only the component is kept; the area and flags are accepted but not stored.
    public static class ContextItem
            implements ComponentSource
    {
        /**
         * The only state of an item, so equality and hashing of item lists depend on components
         * alone.
         */
        public final ComponentName component;

        public ContextItem(ComponentName componentName, Rect rect, int flagSettings) {
            component = componentName;
        }

        @Override
        public ComponentName getComponent() {
            return component;
        }

        // Equal components make equal items, so updateItems can skip a repeated list.
        @Override
        public boolean equals(Object o) {
            return o instanceof ContextItem && component.equals(((ContextItem) o).component);
        }

        @Override
        public int hashCode() {
            return component.hashCode();
        }
    }

    /**
     * Used as the lock for listener registration, remote-control changes and the screen and
     * accessibility callbacks, so they all serialize on the server object.
     */
    public final VncCoreServer host;
    /**
     * Supplies the visible rectangle that each source copies into the items it builds.
     */
    public final VncServerImpl service;

    public static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    /* The set of registered listeners. */
    public final KeyValueStore<Priority, RequestListener> listeners
            = new SetMultimap<Priority, RequestListener>();
    /* The set of registered change observers. */
    public final HashSet<ChangeListener> observers = new HashSet<ChangeListener>();

    /**
     * Last list passed to updateItems; null after stopReporting, which forces the next update to
     * reach the listeners even if it matches the old one.
     */
    public ArrayList<ComponentSource> contextItems;
    /**
     * Bit flags of the last report: the RCS source sets 1, 2 and 4 from its polled, synchronous
     * and estimated fields, the accessibility source always sends 4, and the activity monitor
     * source sends 5.
     */
    public int reportFlags;

    public RemoteControl remoteControl;
    public AccessibilityContextSource accessibilitySource;
    public ActivityMonitorContextSource activityMonitorSource;
    public RcsContextSource rcsSource;

    /**
     * Reported instead of the real component by both monitor-driven sources while the screen is
     * off or locked.
     */
    public static final ComponentName keyguardComponent =
            new ComponentName("android.uid.system", "com.android.internal.KeyguardView");

    /**
     * Activity-monitor callbacks are re-posted here, so their state changes run on the main looper
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set to true only through the accessibility source's onEnabledChanged and reset by
     * stopReporting via setEnabled(false).
     */
    public boolean enabled;

    public ContextInfoReporter(VncServerImpl service,
                        ScreenStateMonitor screenStateMonitor,
                        ActivityMonitor activityMonitor,
                        VncCoreServer server,
                        Handler handler) {
        this.service = service;
        this.host = server;
        this.rcsSource = new RcsContextSource();
        this.activityMonitorSource = new ActivityMonitorContextSource(screenStateMonitor, activityMonitor);
        this.accessibilitySource = new AccessibilityContextSource(handler, screenStateMonitor);
    }

    @Override
    public void addChangeListener(ChangeListener observer) {
        synchronized (host) {
            observers.add(observer);
            // An observer registered after reporting was enabled is told at once, because
            // setEnabled only notifies on the false-to-true transition it would otherwise have
            // missed.
            if (enabled) {
                observer.onChange();
            }
        }
    }

    @Override
    public void removeChangeListener(ChangeListener observer) {
        synchronized (host) {
            observers.remove(observer);
        }
    }

    /**
     * Drops listeners and observers without stopping reporting or clearing the cached items.
     */
    public void clearRegistrations() {
        synchronized (host) {
            listeners.clear();
            observers.clear();
        }
    }

    @Override
    public void onRemoteControlAvailable(RemoteControl rcs) {
        synchronized (host) {
            // The control is kept even with no listeners, so a later first registerListener can
            // start reporting without waiting for another callback.
            remoteControl = rcs;
            if (! listeners.isEmpty()) {
                startReporting();
            }
        }
    }

    public void release() {
        onRemoteControlReleased();
    }

    @Override
    public void onRemoteControlReleased() {
        synchronized (host) {
            // Stopping comes before clearing the field, because RcsContextSource.disable sends its
            // disable request through remoteControl.
            stopReporting();
            remoteControl = null;
        }
    }

    @Override
    public void addRequestListener(RequestListener listener) {
        registerListener(listener, Priority.NORMAL);
    }

    @Override
    public void removeRequestListener(RequestListener listener) {
        synchronized (host) {
            // Removes the listener whichever priority it was registered under.
            listeners.removeValue(listener);
            // If there are no more listeners and we are monitoring, stop that.
            if (listeners.isEmpty()) {
                stopReporting();
            }
        }
    }

    public void registerListener(RequestListener listener, Priority priority) {
        synchronized (host) {
            // Measured before the old mapping is removed: re-registering the only listener with a
            // new priority leaves wasEmpty false, so reporting is not restarted and the cached
            // items are just re-sent to it.
            boolean wasEmpty = listeners.isEmpty();
            listeners.removeValue(listener); // remove old key mapping, if it exists
            listeners.addValue(priority, listener);
            // With no RemoteControl yet, a first listener starts nothing until
            // onRemoteControlAvailable is called.
            if (wasEmpty && remoteControl != null) {
                startReporting();
            } else if (contextItems != null && remoteControl != null) {
                // immediately dispatch existing items to the new context listener
                listener.onRequest(contextItems, reportFlags);
            }
        }
    }

    public List<ContextSource> getContextSources() {
        // Exposes only the activity monitor source as a ContextSource.
        return Arrays.asList(activityMonitorSource);
    }

    public List<RemoteControl.g> getCiReporters() {
        // Exposes only the RCS source as a RemoteControl.g callback.
        return Arrays.asList(rcsSource);
    }

    public final void updateItems(ArrayList<ComponentSource> items, int flags) {
        // Only notify the listeners if the context information has changed.
        // This catches dupes from multiple sources.
        if (contextItems == null || ! items.equals(contextItems) || flags != reportFlags) {
            for (Set<RequestListener> set : listeners.values()) {
                for (RequestListener listener : set) {
                    listener.onRequest(items, flags);
                }
            }
        }
        // The cache is replaced even when nothing was sent, so later comparisons are against the
        // newest list.
        contextItems = items;
        reportFlags = flags;
    }

    public final void setEnabled(boolean enable) {
        // Observers run before the field is assigned, so enabled still reads false inside their
        // onChange; turning it off notifies no one.
        if (!enabled && enable) {
            for (ChangeListener listener : observers) {
                listener.onChange();
            }
        }
        enabled = enable;
    }

    public final void startReporting() {
        logger.info("Starting context information reporting");
        // Each enable or start registers its source only on success, so at most one of the three
        // becomes active per call.
        if (rcsSource.enable()) {
            logger.info("Using context information from the RCS");
        } else if (activityMonitorSource.enable()) {
            logger.info("Using context information from the activity monitor");
        } else if (accessibilitySource.start()) {
            logger.info("Using context information from the accessibility service");
        } else {
            logger.warning("No context information source available");
        }
    }

    public final void stopReporting()
    {
        // All three are shut down whatever was started; each call checks its own active or
        // reporting flag, so idle sources do nothing.
        accessibilitySource.stop();
        activityMonitorSource.disable();
        rcsSource.disable();
        contextItems = null;
        reportFlags = 0;
        setEnabled(false);
    }

    public class RcsContextSource
            implements RemoteControl.g
    {
        /**
         * Set only after the RCS accepts an enable request; while false, incoming items are
         * ignored.
         */
        public boolean reporting = false;

        /**
         * Sends a request to the RCS to enable or disable context information reporting.
         */
        public final Bundle requestBundle(boolean enable) {
            // The field is read once into a local. The method returns null when there is no
            // control, when the RCS has exited or when the call throws.
            RemoteControl rcs = remoteControl;
            Bundle response = null;
            if (rcs == null) {
                logger.severe("Ignoring CI request for RCS due to null pointer");
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("v", 1);
                bundle.putBoolean("enable", enable);
                try {
                    response = rcs.g("com.lantarex.ciReporting", bundle);
                } catch (RemoteControl.l e) {
                    logger.info("RCS appears to have exited");
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Unexpected exception from RCS", e);
                }
            }
            return response;
        }

        public boolean enable() {
            Bundle response = requestBundle(true);
            // Bundle.getInt returns 0 for a missing key, so a response without "err" also counts
            // as success.
            if (response != null && response.getInt("err") == 0) {
                reporting = true;
                return true;
            } else {
                logger.info("RCS failed to enable context information reporting");
                return false;
            }
        }

        @Override
        public void c(String match, Bundle bundle) {
            // Bundles for any other key are ignored.
            if (match.equals("com.lantarex.ciReporting")) {
                if (reporting) {
                    ArrayList<ComponentSource> items = new ArrayList<ComponentSource>();
                    for (Parcelable parcelable : bundle.getParcelableArrayList("items")) {
                        Bundle item = (Bundle)parcelable;
                        Rect area = item.getParcelable("area");
                        ComponentName componentName = new ComponentName(item.getString("package"), item.getString("class"));
                        // The item flag is 1 for a system item and 0 otherwise.
                        boolean system = item.getBoolean("system");
                        items.add(new ContextItem(componentName, area, system ? 1 : 0));
                    }
                    // Example: polled and estimated set with synchronous clear gives 1 | 4 = 5.
                    int flags = 0;
                    if (bundle.getBoolean("polled")) {
                        flags = 1;
                    }
                    if (bundle.getBoolean("synchronous")) {
                        flags |= 2;
                    }
                    if (bundle.getBoolean("estimated")) {
                        flags |= 4;
                    }
                    updateItems(items, flags);
                } else {
                    logger.fine("RCS sent ci without being asked, ignoring");
                }
            }
        }

        public void disable() {
            if (reporting) {
                // The disable request is sent while reporting is still true; its response is
                // ignored and reporting is cleared either way.
                requestBundle(false);
                reporting = false;
            }
        }
    }

    public class AccessibilityContextSource
            implements ContextInformationAccessibilityService.ServiceListener,
            ScreenStateMonitor.Listener
    {
        /**
         * Set by start and cleared by stop; dispatchCurrentState does nothing while it is false.
         */
        public boolean active = false;
        public final ContextInformationAccessibilityService.ListenerRegistration registration;
        public final ScreenStateMonitor screenStateMonitor;

        public ComponentName component;
        public boolean offOrLocked;

        public AccessibilityContextSource(Handler handler,
                                   ScreenStateMonitor screenStateMonitor) {
            this.registration = new ContextInformationAccessibilityService.ListenerRegistration(this, handler);
            this.screenStateMonitor = screenStateMonitor;
        }

        @Override
        public void onComponentChanged(ComponentName componentName) {
            synchronized (host) {
                // The component is stored even while inactive, but nothing is dispatched then, and
                // stop clears it.
                component = componentName;
                dispatchCurrentState();
            }
        }

        @Override
        public void onEnabledChanged(boolean enabled) {
            synchronized (host) {
                if (active) {
                    setEnabled(enabled);
                    // When the service goes away the component is cleared, so the next dispatch
                    // sends an empty list, or the keyguard item if the screen is off or locked.
                    if (!enabled) {
                        component = null;
                        dispatchCurrentState();
                    }
                }
            }
        }

        @Override
        public void onScreenStateChanged(boolean offOrLocked) {
            synchronized (host) {
                this.offOrLocked = offOrLocked;
                dispatchCurrentState();
            }
        }

        /**
         * Unlike the other two sources this always succeeds, which makes it the last fallback in
         * startReporting.
         */
        public boolean start() {
            active = true;
            ContextInformationAccessibilityService.addListener(registration);
            screenStateMonitor.addListener(this);
            return true;
        }

        public void stop() {
            if (active) {
                screenStateMonitor.removeListener(this);
                ContextInformationAccessibilityService.removeListener(registration);
                component = null;
                active = false;
            }
        }

        public final void dispatchCurrentState() {
            if (!active) {
                return;
            }

            // offOrLocked takes precedence: while it is true the keyguard component is reported with
            // item flag 1, whatever component is stored.
            int flags;
            ComponentName name;
            if (offOrLocked) {
                flags = 1;
                name = keyguardComponent;
            } else if (component != null) {
                flags = 0;
                name = component;
            } else {
                // With no component and an unlocked screen an empty list with flags 4 is still
                // sent, which clears what listeners saw before.
                updateItems(new ArrayList<ComponentSource>(), 4);
                return;
            }
            Rect rect = new Rect(service.getVisibleRect());
            ContextItem activity = new ContextItem(name, rect, flags);
            ArrayList<ComponentSource> list = new ArrayList<ComponentSource>(1);
            list.add(activity);
            updateItems(list, 4);
        }
    }

    public class ActivityMonitorContextSource
            implements ActivityMonitor.TopActivityListener,
            ContextSource,
            ScreenStateMonitor.Listener
    {
        public boolean active = false;
        public final ScreenStateMonitor screenStateMonitor;
        public final ActivityMonitor activityMonitor;

        public ComponentName component;
        public boolean offOrLocked;

        public ActivityMonitorContextSource(ScreenStateMonitor screenStateMonitor,
                                     ActivityMonitor activityMonitor) {
            this.screenStateMonitor = screenStateMonitor;
            this.activityMonitor = activityMonitor;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            synchronized (host) {
                dispatchCurrentState();
            }
        }

        @Override
        public void onTopActivityChanged(final ComponentName componentName) {
            // componentName is captured and applied later on the main thread under the host lock,
            // so the order of updates follows the order of posts.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (host) {
                        component = componentName;
                        dispatchCurrentState();
                    }
                }
            });
        }

        @Override
        public void onScreenStateChanged(boolean offOrLocked) {
            synchronized (host) {
                this.offOrLocked = offOrLocked;
                dispatchCurrentState();
            }
        }

        public boolean enable() {
            // Without the monitor's permission nothing is registered and false is returned, so
            // startReporting falls through to the accessibility source.
            if (activityMonitor.hasPermission()) {
                active = true;
                activityMonitor.addListener(this);
                screenStateMonitor.addListener(this);
                return true;
            } else {
                logger.info("Activity monitor not available");
                return false;
            }
        }

        public void disable() {
            if (active) {
                activityMonitor.removeListener(this);
                screenStateMonitor.removeListener(this);
                active = false;
            }
        }

        public final void dispatchCurrentState() {
            if (!active) {
                return;
            }

            int flags;
            ComponentName name;
            if (offOrLocked) {
                flags = 1;
                name = keyguardComponent;
            } else if (component != null) {
                flags = 0;
                name = component;
            } else {
                // No component yet: nothing is sent, so listeners keep the previous
                // list.
                return;
            }
            Rect rect = new Rect(service.getVisibleRect());
            ContextItem activity = new ContextItem(name, rect, flags);
            ArrayList<ComponentSource> list = new ArrayList<ComponentSource>(1);
            list.add(activity);
            // Flag value 5 is bits 1 and 4 together, the same bits the RCS source sets for polled
            // and estimated.
            updateItems(list, 5);
        }
    }
}
