/*
 * ISO-8859-1 maps each byte 0 to 255 to the char of the same value, so decoding then encoding
 * returns the same bytes, and null passes through both ways.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Passes each byte through as one character and back, with no conversion; used from the viewer's
 * connection until the session is set up.
 */
public class PassthroughCodec implements TextCodec {
    public byte[] encode(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.ISO_8859_1);
    }

    public String decode(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
