/*
 * Contract that ProjectionCapturer fulfils: sizing and status queries, surface and scale settings,
 * start with the shared memory file, and stop.
 */
package unnamed;

import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.Surface;

/**
 * Screen capture behind the view RCS. Int results use the RCS return codes.
 */
public interface ScreenCapturer {
    int getStatusCode(int scaleWidth, int scaleHeight);

    int getBufferSize(RemoteControl.DeviceInfo deviceInfo);

    void updateDeviceInfo(RemoteControl.DeviceInfo deviceInfo, int scaleWidth, int scaleHeight);

    int setSurface(Surface surface);

    int setScaledSize(int width, int height);

    void setRotation(int rotation);

    void stop();

    void start(MemoryFile memoryFile, int length);
}
