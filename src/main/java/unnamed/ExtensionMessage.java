/*
 * A final MessageBuilder typed to itself, so chained builder calls keep the concrete type;
 * serialize simply delegates to build.
 */
package unnamed;

/**
 * <p>
 * A typed message that can be serialized into a byte array.
 * </p>
 */
public final class ExtensionMessage
        extends MessageBuilder<ExtensionMessage> {
    /**
     * Creates an empty message that can be added elements.
     */
    public ExtensionMessage() {

    }

    /**
     * Creates a message of specified type. Message can be added elements.
     */
    public ExtensionMessage(short type) {
        // The type is passed to MessageBuilder and sets the message type before any elements are
        // added.
        super(type);
    }

    /**
     * <p>
     * Serialize Message into byte array.
     * </p>
     *
     * @return Serialized data.
     */
    public byte[] serialize() throws MessageTooLargeException {
        // Returns exactly what build() returns and throws MessageTooLargeException whenever
        // build() does.
        return build();
    }
}
