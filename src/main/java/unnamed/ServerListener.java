package unnamed;

import android.graphics.Rect;

import java.util.Map;

/**
 * Callbacks for server-side events, on top of the session callbacks.
 */
public interface ServerListener extends SessionListener {
    public void onResize(int width, int height);
    /**
     * Receives both the previous and the new status.
     */
    public void onDeviceStatusChanged(DeviceStatus statusBefore, DeviceStatus statusAfter);
    public void onRectUpdated(Rect rect, RectUpdateInfo updates);
    public void onInputEvent(VncInputSource source, VncInputEvent event);
    public void onFeatureChanged(VncDisplayConfiguration newConfiguration);
    public void onClipboardChanged(VncAudioBlockingNotification newClipboard);
    public void onSettingsChanged(ParamsRecord settings, Map<Integer, Integer> specialParams);
}
