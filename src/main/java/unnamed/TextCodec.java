package unnamed;

/**
 * Converts between byte[] and String representations.
 */
public interface TextCodec
{
    /**
     * The character encoding is left to each implementation.
     */
    byte[] encode(final String text);

    String decode(final byte[] bytes);
}
