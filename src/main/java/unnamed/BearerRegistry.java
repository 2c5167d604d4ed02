/*
 * Maps short bearer names to Bearer subclasses loaded by class name and builds a fresh instance on
 * request. The constructor registers four built-in names, and registerBearer can add or replace
 * entries later. getBearer looks the name up and passes the class to createBearer, which calls its
 * public Context constructor with the registry's context. Lookup and creation failures are logged
 * and give null rather than throwing.
 */
package unnamed;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.logging.Logger;

public class BearerRegistry {
    public Context context;

    /**
     * A later registerBearer call with an existing name replaces the earlier class.
     */
    public Hashtable<String, Class<? extends Bearer> > bearers;

    public static final Logger logger
            = Logger.getLogger("com.lantarex.serversdk");

    public BearerRegistry(Context context) {
        this.context = context;
        bearers = new Hashtable<String, Class<? extends Bearer> >();

        // A class that cannot be found or is not a Bearer is only logged, so construction still
        // completes with the remaining entries.
        registerBearer("L", "unnamed.TcpListenBearer");
        registerBearer("C", "unnamed.TcpConnectBearer");
        registerBearer("USB", "unnamed.UsbTetherBearer");
        registerBearer("AAP", "unnamed.AccessoryBearer");
    }

    /**
     * Each call constructs a new instance, so callers must handle null for an unknown name or a
     * failed construction.
     */
    public Bearer getBearer(String name) {
        Class<? extends Bearer> bearerClass = bearers.get(name);
        if (bearerClass != null) {
            logger.info("Loading bearer " + name + " as " + bearerClass.getName());
            return createBearer(bearerClass);
        } else {
            logger.severe("Bearer " + name + " not found");
            return null;
        }
    }

    /**
     * Registers a new bearer class with the registry. The class must
     * extend Bearer.
     *
     * @param name A short name for the bearer type
     * @param className The full class name of the class implementing the bearer
     */
    public void registerBearer(String name, String className) {
        try {
            Class<?> bearerClass = Class.forName(className);
            // asSubclass throws ClassCastException for a non-Bearer class, which is caught below,
            // leaving the map unchanged.
            Class<? extends Bearer> bearerSubClass = bearerClass.asSubclass(Bearer.class);
            bearers.put(name, bearerSubClass);
            logger.info("bearer added: " + name + " = " + bearerClass.getName());
        } catch (ClassNotFoundException ex) {
            logger.severe("Failed to find class for bearer: " + name + " class: " + className);
        } catch (ClassCastException ex) {
            logger.severe("Class " + className + " (for bearer " + name + ") doesn't implement VncBearer");
        }
    }

    public Bearer createBearer(Class<? extends Bearer> bearerClass) {
        Bearer bearer = null;
        try {
            // Needs a public constructor taking exactly one Context; without it
            // NoSuchMethodException is logged and null returned. A constructor that throws
            // surfaces as InvocationTargetException, and the wrapper's own message is what gets
            // logged.
            Constructor<? extends Bearer> c = bearerClass.getConstructor(Context.class);
            bearer = c.newInstance(context);
            // If the instantiation succeeds, log the bearer info
            BearerInfo info = bearer.getInfo();
            logger.info("Loaded bearer name: " + info.getName() + "\nFullname: "
                    + info.getFullName() + "\nDescription: " + info.getDescription() + "\nVersion: "
                    + info.getVersion());
        } catch (InstantiationException ex) {
            logger.severe(ex.getClass().getName() + ":" + ex.getMessage());
        } catch (IllegalAccessException ex) {
            logger.severe(ex.getClass().getName() + ":" + ex.getMessage());
        } catch (ClassCastException ex) {
            logger.severe(ex.getClass().getName() + ":" + ex.getMessage());
        } catch (NoSuchMethodException ex) {
            logger.severe(ex.getClass().getName() + ":" + ex.getMessage());
        } catch (InvocationTargetException ex) {
            logger.severe(ex.getClass().getName() + ":" + ex.getMessage());
        }
        return bearer;
    }
}
