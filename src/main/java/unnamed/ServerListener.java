/*
 * Server-side session callbacks for viewer requests: event mapping, device status, display and
 * event configuration. It also receives notices that framebuffer regions or audio were blocked.
 */
package unnamed;

import android.graphics.Rect;

import java.util.Map;

public interface ServerListener extends SessionListener {
    public void onEventMappingRequest(int sourceType, int keyCode);
    /**
     * Receives both the viewer's request and the proposed reply.
     */
    public void onDeviceStatusRequest(DeviceStatus request, DeviceStatus reply);
    public void onFramebufferBlocked(Rect rect, FramebufferBlockingNotification notification);
    /**
     * The client display configuration arrives paired with a server event configuration in a
     * single call.
     */
    public void onClientDisplayConfig(ClientDisplayConfiguration clientConfig, ServerEventConfiguration eventConfig);
    public void onServerDisplayConfig(VncDisplayConfiguration config);
    public void onAudioBlocked(VncAudioBlockingNotification notification);
    public void onClientEventConfig(ClientEventConfiguration config, Map<Integer, Integer> mappings);
}
