package unnamed;

/**
 * The viewer's display configuration, as the core hands it over.
 */
public class ClientDisplayConfiguration {
    public final int width;
    public final int height;
    public final int capabilities;
    public final int resizeFactor;
    /**
     * A raw bit field as received; nothing in this class decodes it.
     */
    public final int pixelFormats;

    public ClientDisplayConfiguration(int width, int height, int capabilities, int resizeFactor, int pixelFormats) {
        this.width = width;
        this.height = height;
        this.capabilities = capabilities;
        this.resizeFactor = resizeFactor;
        this.pixelFormats = pixelFormats;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getCapabilities() {
        return capabilities;
    }

    public int getResizeFactor() {
        return resizeFactor;
    }

    public int getPixelFormats() {
        return pixelFormats;
    }
}
