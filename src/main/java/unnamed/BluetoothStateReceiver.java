package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Registers for Bluetooth State changes by adding a Broadcast Receiver.
 * The listener then gets called when the Bluetooth adapter has turned off or on.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    /**
     * Log tag shared by every message from this receiver.
     */
    private static final String TAG = "BluetoothMonitor";

    public interface StateListener {
        /**
         * Called when the BT adapter has turned off.
         */
        void onBluetoothOff();

        /**
         * Called when the BT adapter has turned on.
         */
        void onBluetoothOn();
    }

    /**
     * Called on every completed on/off transition; a null listener would make those transitions
     * throw in onReceive.
     */
    public final StateListener listener;

    /**
     * Creates a Bluetooth Broadcast Receiver
     * @param listener the listener to notify about BT state changes
     */
    public BluetoothStateReceiver(StateListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true if the Bluetooth adapter is on; false on a device without one.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Register the Bluetooth Receiver for a Context passed.
     *
     * It can only be unregistered by calling <code>unregister</code> with the
     * same Context passed to this method.
     *
     * @param context a Context to receive the Broadcast Receiver
     */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Without a Handler argument, onReceive runs on the main thread of the process, so the
        // listener callbacks do too.
        context.registerReceiver(this, filter);
    }


    /**
     * Un-register the Bluetooth Receiver for a Context.
     *
     * This must be called with the same context that <code>register</code> was called.
     *
     *
     * @param context a Context to receive the Broadcast Receiver.
     */
    public void unregister(Context context) {
        // Throws IllegalArgumentException if this receiver is not currently registered with the
        // context.
        context.unregisterReceiver(this);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Only BluetoothAdaptor intents are relevant to this receiver.
        String action = intent.getAction();
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            return;
        }

        // A missing EXTRA_STATE yields BluetoothAdapter.ERROR and lands in the ERROR case.
        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            case BluetoothAdapter.STATE_ON:
                Log.i(TAG, "BT adapter turned ON");
                // Only the settled ON and OFF states reach the listener; the TURNING_ states are
                // only logged.
                listener.onBluetoothOn();
                break;
            case BluetoothAdapter.STATE_OFF:
                Log.i(TAG, "BT adapter turned OFF");
                listener.onBluetoothOff();
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                Log.i(TAG, "BT adapter turning ON");
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Log.i(TAG, "BT adapter turning OFF");
                break;
            case BluetoothAdapter.ERROR:
                Log.e(TAG, "Error receiving BT Adapter state");
                break;
            default:
                // The extra is read again with the same default, so this logs the value that fell
                // through to here.
                Log.e(TAG, "Unknown BT adapter state received: " + intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        }
    }
}
