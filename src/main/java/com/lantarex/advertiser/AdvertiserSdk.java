package com.lantarex.advertiser;

import android.content.Context;

import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.Advertiser;
import unnamed.ConnectionEventListener;
import unnamed.ErrorCodeException;
import unnamed.SdkLoader;

public class AdvertiserSdk {
    /**
     * Shared by every advertiser, so the library is loaded once per process.
     */
    public static SdkLoader loader = new SdkLoader();
    public static int initError;
    public static boolean initialized = false;

    private native static int g();
    private native static void h();
    private native static int i();
    private native static int k();
    private native static int l();
    private native static String b(int code);
    private native static int j();

    public static final Logger logger = Logger.getLogger("com.lantarex.networkadvertisersdk");

    /**
     * Creates a new instance of Advertiser bound to a specified context
     * and having a specific connection event listener.
     *
     * If failed, the method throws the ErrorCodeException.
     *
     * @param context  a context used to access the application context
     * @param listener event interface subscribed to any connection events
     */
    public static Advertiser create(Context context,
                                    ConnectionEventListener listener) throws ErrorCodeException {
        // Every create checks initialization, and each call returns a new advertiser.
        ensureInitialized();
        return new NetworkAdvertiser(context, listener);
    }

    /**
     * Prepares VNC automotive network advertiser library for use without creating or starting
     * advertiser.
     *
     * Returns the result of the native call, or -1 if the SDK failed to initialize.
     */
    public static int initialize() {
        int error = 0;
        try {
            ensureInitialized();
            // The native result is returned as is. -1 means only that initialization failed.
            error = j();
        } catch (ErrorCodeException e) {
            logger.log(Level.SEVERE, "Failed to initialize SDK", e);
            error = -1;
        }

        return error;
    }

    /**
     * Provides a description for an error code, or null if the SDK failed to initialize.
     *
     * @param error error code whose description is to be obtained
     */
    public static String getErrorString(int error) {
        String errorString = null;
        try {
            ensureInitialized();
            // On initialization failure errorString stays null, and no exception escapes.
            errorString = b(error);
        } catch (ErrorCodeException e) {
            logger.log(Level.SEVERE, "Failed to initialize SDK", e);
        }

        return errorString;
    }

    /**
     * Synchronized so that loading and the init call run only once across threads. The init result
     * is cached, so a failed init is never retried. Every later call throws the same code.
     */
    public synchronized static void ensureInitialized() throws ErrorCodeException {
        if (!initialized) {
            loader.load();
            initError = g();
            initialized = true;
        }
        if (0 != initError)
            throw new ErrorCodeException(initError);
    }

    // Exception class used for SDK error codes
    private static Class<ErrorCodeException> getExceptionClass() {
        return ErrorCodeException.class;
    }

}
