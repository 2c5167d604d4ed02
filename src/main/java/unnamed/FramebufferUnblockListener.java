/*
 * FramebufferUnblockedTask calls this, passing the VncServerImpl itself as the session.
 */
package unnamed;

/**
 * Told when the viewer unblocks the framebuffer.
 */
public interface FramebufferUnblockListener {
    public void onFramebufferUnblocked(RemoteSession session);
}
