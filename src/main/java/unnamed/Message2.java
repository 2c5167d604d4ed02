package unnamed;

/**
 * <p>
 * A typed message that can be serialized into a byte array.
 * </p>
 */
public final class Message2
        extends MessageBuilder<Message2> {
    /**
     * Creates an empty message that can be added elements.
     */
    public Message2() {

    }

    /**
     * Creates a message of specified type. Message can be added elements.
     */
    public Message2(short type) {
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
