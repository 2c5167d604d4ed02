/*
 * Immutable value holding six integers of a display configuration: the server's major and minor
 * protocol version, the framebuffer configuration, the relative pixel width and height, and the
 * pixel format support. All six are set once in the constructor and read through getters. The
 * class gives the values no meaning of its own and checks no ranges, so whoever builds an instance
 * is responsible for valid numbers.
 */
package unnamed;

/**
 * A display configuration: the viewer's as the core hands it over, and the server's answer.
 */
public class VncDisplayConfiguration {
    public final int serverMajorVersion;
    public final int serverMinorVersion;
    public final int framebufferConfiguration;
    public final int relativePixelWidth;
    public final int relativePixelHeight;
    public final int pixelFormatSupport;

    public VncDisplayConfiguration(int serverMajorVersion, int serverMinorVersion, int framebufferConfiguration,
                                   int relativePixelWidth, int relativePixelHeight, int pixelFormatSupport) {
        this.serverMajorVersion = serverMajorVersion;
        this.serverMinorVersion = serverMinorVersion;
        this.framebufferConfiguration = framebufferConfiguration;
        this.relativePixelWidth = relativePixelWidth;
        this.relativePixelHeight = relativePixelHeight;
        this.pixelFormatSupport = pixelFormatSupport;
    }

    public int getServerMajorVersion() {
        return serverMajorVersion;
    }

    public int getServerMinorVersion() {
        return serverMinorVersion;
    }

    public int getFramebufferConfiguration() {
        return framebufferConfiguration;
    }

    public int getRelativePixelWidth() {
        return relativePixelWidth;
    }

    public int getRelativePixelHeight() {
        return relativePixelHeight;
    }

    public int getPixelFormatSupport() {
        return pixelFormatSupport;
    }
}
