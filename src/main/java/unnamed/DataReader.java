/*
 * Reads big-endian unsigned values and length-prefixed UTF-8 strings from a stream through one
 * DataInputStream.
 */
package unnamed;

import android.annotation.TargetApi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DataReader {
    public final DataInputStream input;

    public DataReader(InputStream inputStream) {
        this.input = new DataInputStream(inputStream);
    }

    @TargetApi(19)
    public String readString() throws IOException {
        // The length prefix is a single unsigned byte, so a string holds at most 255 bytes;
        // readFully throws EOFException if the stream ends first.
        byte[] bytes = new byte[readUByte()];
        this.input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public int readUShort() throws IOException {
        return this.input.readUnsignedShort();
    }

    public long readUInt() throws IOException {
        // Masking the sign-extended int keeps all 32 bits unsigned, e.g. a raw -1 becomes
        // 4294967295.
        return ((long) this.input.readInt()) & 4294967295L;
    }

    public int readUByte() throws IOException {
        return this.input.readUnsignedByte();
    }
}
