/*
 * Checks with Robolectric that a BluetoothStateReceiver registered on the application context
 * passes only the settled on and off adapter states to its listener, skipping the turning states,
 * and that isBluetoothEnabled reports false on a device without Bluetooth.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateReceiverTest {
    /**
     * Each listener call appends one word and a space, so the order of the calls can be checked as
     * a single string.
     */
    private final StringBuilder events = new StringBuilder();

    private void broadcast(Context context, int state) {
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // The broadcast is only queued on the main looper; without idling it the receiver never
        // runs before the assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reportsOnlyTheSettledAdapterStates() {
        Context context = RuntimeEnvironment.getApplication();
        new BluetoothStateReceiver(new BluetoothStateReceiver.StateListener() {
            @Override
            public void onBluetoothOff() {
                events.append("off ");
            }

            @Override
            public void onBluetoothOn() {
                events.append("on ");
            }
        }).register(context);

        broadcast(context, BluetoothAdapter.STATE_TURNING_ON);
        broadcast(context, BluetoothAdapter.STATE_ON);
        broadcast(context, BluetoothAdapter.STATE_TURNING_OFF);
        broadcast(context, BluetoothAdapter.STATE_OFF);

        // Of the four states sent, the two turning ones produce nothing, leaving on from STATE_ON
        // and off from STATE_OFF.
        assertEquals("on off ", events.toString());
    }

    @Test
    public void aDeviceWithoutBluetoothHasItOff() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(BluetoothStateReceiver.isBluetoothEnabled());
    }
}
