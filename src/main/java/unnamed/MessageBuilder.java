/*
 * Builds a binary message by chaining write calls that append big-endian fields to an in-memory
 * buffer. Each call returns the subclass type. The constructor that takes a message type writes it
 * first as two bytes. Every IOException is rethrown unchecked. The 4096-byte size limit is checked
 * only when build is called, so writes can grow the buffer past it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class MessageBuilder<E extends MessageBuilder<E>> {
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final DataOutputStream out = new DataOutputStream(buffer);

    public MessageBuilder() {
    }

    public MessageBuilder(short messageType) {
        writeShort(messageType);
    }

    @SuppressWarnings("unchecked")
    public final E self() {
        // Unchecked: subclasses pass their own type as E.
        return (E) this;
    }

    /**
     * The flush pushes any pending bytes through to the buffer before its size is checked.
     */
    public byte[] build() throws MessageTooLargeException {
        try {
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (buffer.size() > 4096) {
            throw new MessageTooLargeException("Attempted to create extension message of length " + buffer.size()
                    + " bytes");
        }
        return buffer.toByteArray();
    }

    public E writeShort(short value) {
        try {
            out.writeShort(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return self();
    }

    public E writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return self();
    }

    public E writeByte(byte value) {
        try {
            out.writeByte(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return self();
    }

    /**
     * Writes a 4-byte length and then the UTF-8 bytes. For example, "hé" is 3 bytes, so 7 bytes
     * are written in all.
     */
    public E writeString(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length >= 4096) {
            throw new RuntimeException("String too long: '" + s + "'");
        }
        try {
            out.writeInt(bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return self();
    }

    public E writeBytes(byte[] bytes) {
        return writeRange(bytes, 0, bytes.length);
    }

    /**
     * No bounds check here; offset and length are passed straight to the stream.
     */
    public E writeRange(byte[] bytes, int offset, int length) {
        try {
            out.write(bytes, offset, length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return self();
    }

    /**
     * Length must fit one byte (0–255). For a 200-byte string, the cast gives -56, yet writeByte
     * emits the low 8 bits, 0xC8, which a reader can take as 200.
     */
    public E writeLenEncString(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length >= 256) {
            throw new RuntimeException("String too long: '" + s + "'");
        }
        try {
            out.writeByte((byte) bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return self();
    }

    /**
     * Same one-byte length prefix as writeLenEncString; the error message decodes the bytes as
     * UTF-8 only for display.
     */
    public E writeLenEncBytes(byte[] bytes) {
        if (bytes.length >= 256) {
            throw new RuntimeException("String too long: '" + new String(bytes, StandardCharsets.UTF_8) + "'");
        }
        try {
            out.writeByte((byte) bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return self();
    }
}
