/*
 * Converts between text and bytes in the platform default charset; null passes through as null.
 */
package unnamed;

/**
 * Text in the platform's default charset, used before any connection.
 */
public class DefaultTextCodec implements TextCodec {
    public byte[] encode(String text) {
        return text == null ? null : text.getBytes();
    }

    public String decode(byte[] bytes) {
        return bytes == null ? null : new String(bytes);
    }
}
