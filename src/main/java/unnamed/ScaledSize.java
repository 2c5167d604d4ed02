/*
 * Immutable width and height pair with getters; the values are not checked.
 */
package unnamed;

public class ScaledSize {
    public final int width;
    public final int height;

    public ScaledSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
