/*
 * Converts between strings and UTF-8 bytes for the TextCodec interface, passing a null string or
 * null array through as null in both directions.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 text, used once a session other than RFB 3 is set up.
 */
public class SessionTextCodec implements TextCodec {
    public byte[] encode(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    public String decode(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
