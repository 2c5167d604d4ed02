/*
 * Holds only one rectangle's encoding, as a plain mutable int.
 */
package unnamed;

/**
 * Framebuffer update values; only the rect description is used.
 */
public class FramebufferUpdate {
    public static class RectInfo {
        public int encoding;
    }
}
