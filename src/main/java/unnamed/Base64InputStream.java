package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads base64-encoded binary data and provides the decoded data.
 */
public class Base64InputStream extends InputStream {
    /**
     * Maps each of the 64 alphabet bytes to its 6-bit value, 0 to 63. Every other byte maps to
     * INVALID_ENTRY.
     */
    public static final byte[] DECODE_TABLE = new byte[0x100];
    private static final byte INVALID_ENTRY = -2;
    static {
        byte[] base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

        for (int i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = INVALID_ENTRY;
        }

        // A byte counter is enough, since 64 entries stay below the byte maximum of 127.
        for (byte i = 0; i < base64Chars.length; i++) {
            DECODE_TABLE[base64Chars[i]] = i;
        }
    }

    public InputStream input;

    public int accumulator = 0;
    public int bitsInAccumulator = 0;
    public int charCount = 0;
    public boolean paddingSeen = false;

    public Base64InputStream(InputStream input) {
        this.input = input;
    }

    /**
     * Reads the next byte of decoded data from the input.
     * @return the next byte of data, or -1 if the end of the stream is reached.
     * @throws IOException if an I/O error occurs, or if the input contained invalid base-64 data.
     */
    @Override
    public int read() throws IOException {
        // Loops until a whole byte is ready, so one call may consume several input characters.
        while (true) {
            int inputVal = input.read();

            // EOF
            if (inputVal == -1) {
                // Ensure that the input had a multiple-of-4 byte length, as required by base64
                if ((charCount % 4) != 0) {
                    throw new IOException("Invalid padding in base-64 stream");
                }
                else {
                    return -1;
                }
            }

            // Padding
            if (inputVal == '=') {
                if ((charCount % 4) < 2) { // There must be at least 2 bytes before padding
                    throw new IOException("Invalid padding in base-64 stream");
                }

                // After the first '=', only further '=' may follow. No more data bits are taken,
                // so bits left in the accumulator are dropped.
                paddingSeen = true;
            }
            else {
                // Once we see padding, no other characters must follow
                if (paddingSeen) {
                    throw new IOException("Invalid padding in base-64 stream");
                }
            }

            // Count every character read, padding included.
            charCount++;

            // Decode the incoming character
            if (!paddingSeen) {
                int decodedByte = inputVal;
                if (inputVal >= 0 && inputVal < DECODE_TABLE.length) {
                    decodedByte = DECODE_TABLE[inputVal];
                }
                if (decodedByte == INVALID_ENTRY) {
                    throw new IOException("Invalid character in base-64 stream");
                }

                // Got a new value, shift it into our accumulator
                accumulator = (accumulator << 6) | decodedByte;
                bitsInAccumulator += 6;
                // Four characters give 6 bits, then 12 (emit, 4 left), then 10 (emit, 2 left),
                // then 8 (emit, 0 left): three bytes in all.
                if (bitsInAccumulator >= 8) {
                    // Only the low bits are read, so overflow in the accumulator's high bits does
                    // not affect the result.
                    int result = (accumulator >> (bitsInAccumulator - 8)) & 0xff;
                    bitsInAccumulator -= 8;
                    return result;
                }
            }
        }
    }

    /**
     * Reads a series of decoded bytes of data from the input.
     * @param b the buffer to use to store the read data.
     * @param off the position to start storing data within the buffer.
     * @param len the number of bytes to read into the buffer.
     * @return the number of bytes actually read into the buffer, or -1 if the end of the stream
     *      was reached before any byte was read.
     * @throws IOException if an I/O error occurs, or if the data in the stream were invalid
     *      base-64 data.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int numRead = 0;
        int pos = off;
        while (numRead < len) {
            int val = read();
            if (val == -1) {
                // Returns a short count at end of input. A len of 0 returns 0 without reading.
                return (numRead > 0) ? numRead : -1;
            }
            b[pos++] = (byte)val;
            numRead++;
        }

        return numRead;
    }
}
