package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.Log;

import java.util.Locale;
import java.util.Optional;

/**
 * Requests that Android joins a Wi-Fi network described by the parameters in the passed
 * WifiNetworkInfo.
 *
 * Compatible with API 29 and up.
 */
public class WifiNetworkJoiner
{
    /** Implement this interface to be notified about
     * the results of a network join operation.
     *
     * The system callbacks are delivered through the main thread handler,
     * and the methods of this interface are called from there.
    */
    public interface JoinListener
    {
        /** System signalled it was able to join the network. */
        void onJoined();

        /** The request to join a network was not fulfilled,
         * or it was cancelled. */
        void onUnavailable();

        /** The network had been joined previously but has now been lost. */
        void onLost();

        /** System rejected the join request as invalid. */
        void onFailed();
    }

    /**
     * Present while a join is outstanding. Only release() clears it, so at most one join exists
     * per instance.
     */
    public Optional<JoinListener> pendingRequest = Optional.empty();
    /**
     * The callback registered with the system. It is emptied by release() or by onUnavailable.
     */
    public Optional<NetworkCallback> networkCallbackHandle = Optional.empty();
    /**
     * True between onAvailable and onLost. Used to drop repeated or unmatched system signals.
     */
    public boolean available = false;
    public final ConnectivityManager connectivityManager;

    /** @return TRUE if the device supports the WifiNetworkJoiner API. */
    public static boolean isSupported()
    {
        // Q is API 29, the level that introduced WifiNetworkSpecifier.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Creates a new WifiNetworkJoiner instance that can request a network join.
     * @param context Context used to access operating system services.
     */
    public WifiNetworkJoiner(final Context context)
    {
        // All state in this class is read and written only on the main thread, so no locking is
        // used.
        ThreadUtils.checkMainThread();

        if (isSupported())
        {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a ConnectivityManager nothing can work, so construction fails rather than
            // leaving a null field.
            if (cm != null)
                connectivityManager = cm;
            else
                throw new RuntimeException("Could not get ConnectivityManager");
        }
        else
        {
            throw new IllegalStateException(
                    "WifiNetworkJoiner not supported on this OS: (API level "
                            + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * @return TRUE if the specified network is currently available, FALSE otherwise.
     */
    public boolean isAvailable()
    {
        return available;
    }

    /**
     * Cancels any pending network join operation
     * and unregisters from the Android networking subsystem.
     *
     * Multiple calls do no harm.
     */
    public void release()
    {
        ThreadUtils.checkMainThread();

        // Unregister only when a callback is held. Emptying it afterwards turns repeated calls
        // into no-ops.
        if (networkCallbackHandle.isPresent())
        {
            Log.i("WifiNetworkJoiner", "Unregistering system network request");
            connectivityManager.unregisterNetworkCallback(networkCallbackHandle.get());
            networkCallbackHandle = Optional.empty();
        }
        // Cleared even when nothing was registered, so a join that failed early can be retried.
        pendingRequest = Optional.empty();
    }

    /**
     * Requests that the device joins the network described by the supplied details.
     *
     * This starts an asynchronous operation, and the result is reported via
     * the JoinListener argument.
     *
     * @param wifiNetworkInfo A WifiNetworkInfo instance that describe the network.
     * @param joinListener Receives the result of the operation.
     */

    public void join(final WifiNetworkInfo wifiNetworkInfo, final JoinListener joinListener)
    {
        joinWithTimeout(wifiNetworkInfo, joinListener, Optional.empty());
    }

    /**
     * See {@link WifiNetworkJoiner#join(WifiNetworkInfo, JoinListener)} for full documentation.
     *
     * Also accepts an optional timeout which will cause the operation to fail
     * if a timeout occurs before the underlying system operation succeeds.
     *
     * @param wifiNetworkInfo A WifiNetworkInfo instance that describe the network.
     * @param joinListener Receives the result of the operation.
     * @param timeout The maximum time to wait until the operation fails.
     *                If the operation has not succeeded by this amount of time,
     *                the operation fails with
     *                JoinListener#onUnavailable() result.
     */

    public void joinWithTimeout(
            final WifiNetworkInfo wifiNetworkInfo,
            final JoinListener joinListener,
            final Optional<Integer> timeout)
    {
        ThreadUtils.checkMainThread();

        // A second join throws even when the first already finished or failed. Callers must call
        // release() in between.
        if (pendingRequest.isPresent())
        {
            throw new IllegalStateException(
                    "Already have a network request, "
                    + "remove previous request before making another"
            );
        }

        // Set before the specifier is built, so a rejected specifier still blocks further joins
        // until release().
        pendingRequest = Optional.of(joinListener);

        WifiNetworkSpecifier wifiNetworkSpecifier;
        try {
            wifiNetworkSpecifier = wifiNetworkInfo.toNetworkSpecifier();
        }
        catch (final IllegalArgumentException e)
        {
            Log.w("WifiNetworkJoiner", "System rejected Wi-Fi details", e);
            // The failure is reported through ThreadUtils.post instead of a direct call, keeping
            // the result asynchronous as documented.
            ThreadUtils.post(new Runnable() {
                public void run() { joinListener.onFailed(); }
            });
            return;
        }
        catch (final IllegalStateException e)
        {
            Log.w("WifiNetworkJoiner", "System rejected Wi-Fi details", e);
            ThreadUtils.post(new Runnable() {
                public void run() { joinListener.onFailed(); }
            });
            return;
        }

        // Removing INTERNET lets a Wi-Fi network without internet access satisfy the request. The
        // specifier limits it to the described network.
        NetworkRequest request =
                new NetworkRequest
                        .Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(wifiNetworkSpecifier)
                        .build();

        Log.i("WifiNetworkJoiner",
                String.format(Locale.US,
                        "Starting network request. SSID = '%s' | Timeout = %s",
                        wifiNetworkInfo.ssid,
                        timeout.isEmpty() ? "<None>" : (timeout.get().toString() + " ms")));

        // Stored before requestNetwork so that release() can always unregister it.
        networkCallbackHandle = Optional.of(new NetworkAvailabilityCallback());
        /** Initiate system-level network request, with or without a timeout. */
        if (timeout.isPresent())
        {
            // Callbacks arrive on ThreadUtils.handler, which checkMainThread in the callback
            // expects.
            connectivityManager.requestNetwork(
                    request,
                    networkCallbackHandle.get(),
                    ThreadUtils.handler,
                    /** Specify that Android should call onUnavailable() if
                     * the request could not be fulfilled before a timeout */
                    timeout.get()
            );
        }
        else
        {
            connectivityManager.requestNetwork(
                    request,
                    networkCallbackHandle.get(),
                    ThreadUtils.handler
            );
        }
    }

    public class NetworkAvailabilityCallback extends NetworkCallback
    {
        @Override
        public void onAvailable(Network network)
        {
            ThreadUtils.checkMainThread();

            // A repeated onAvailable without an onLost is ignored, so the listener sees one
            // onJoined per connection.
            if (available)
            {
                Log.w("WifiNetworkJoiner",
                        "Network availability signalled again without having been lost. Ignoring.");
                return;
            }
            available = true;

            Log.i("WifiNetworkJoiner", "Got network satisfying request");
            // If no listener remains, nobody wants the network, so the system request is torn
            // down.
            if (pendingRequest.isEmpty())
            {
                Log.e("WifiNetworkJoiner",
                        "No client callback when network signalled available; "
                                + "releasing request");
                release();
            }
            else
            {
                pendingRequest.get().onJoined();
            }
        }

        @Override
        public void onLost(Network network)
        {
            ThreadUtils.checkMainThread();

            Log.w("WifiNetworkJoiner", "Network lost");

            // onLost without a prior onAvailable is ignored, which keeps onJoined and
            // JoinListener.onLost paired.
            if (!available)
            {
                Log.w("WifiNetworkJoiner",
                        "Network lost without availability having been signalled previously");
                return;
            }
            available = false;

            if (pendingRequest.isPresent())
                pendingRequest.get().onLost();
        }

        @Override
        public void onUnavailable()
        {
            ThreadUtils.checkMainThread();

            // The handle is dropped so release() does not unregister this callback. pendingRequest
            // stays set until release().
            networkCallbackHandle = Optional.empty();

            if (pendingRequest.isPresent())
            {
                /** Android has given up on the request, or it was cancelled. */
                Log.w("WifiNetworkJoiner", "Network unavailable or request cancelled");
                pendingRequest.get().onUnavailable();
            }
        }
    }
}
