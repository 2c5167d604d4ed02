/*
 * Holds the three integers of a blocking notification: request id, application id and reason bits.
 * The request id is what an answer echoes back to the core.
 */
package unnamed;

/**
 * A framebuffer blocking notification: the viewer blocked (part of) the framebuffer for an
 * application, with reason bits. The core hands it over with its request id, which the answer
 * carries back.
 */
public class FramebufferBlockingNotification {
    public final int requestId;
    public final int applicationId;
    public final int blockingReason;

    public FramebufferBlockingNotification(int applicationId, int blockingReason) {
        // Notifications built without a request id get 0 for it.
        this(0, applicationId, blockingReason);
    }

    /**
     * The values are stored as given; nothing here checks the ids or the reason bits.
     */
    public FramebufferBlockingNotification(int requestId, int applicationId, int blockingReason) {
        this.requestId = requestId;
        this.applicationId = applicationId;
        this.blockingReason = blockingReason;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getApplicationId() {
        return applicationId;
    }

    public int getBlockingReason() {
        return blockingReason;
    }
}
