package unnamed;

import android.graphics.Rect;

import java.util.Map;

/**
 * Callbacks for server-side events, on top of the session callbacks.
 */
public interface ServerListener extends SessionListener {
    public void applySize(int width, int height);
    /**
     * Receives both the previous and the new status.
     */
    public void applyPair(DeviceStatus statusBefore, DeviceStatus statusAfter);
    public void applyRect(Rect rect, FramebufferBlockingNotification updates);
    public void applyInput(ClientDisplayConfiguration source, ServerEventConfiguration event);
    public void applyConfig(VncDisplayConfiguration newConfiguration);
    public void applyNotification(VncAudioBlockingNotification newClipboard);
    public void applyMap(ClientEventConfiguration settings, Map<Integer, Integer> specialParams);
}
