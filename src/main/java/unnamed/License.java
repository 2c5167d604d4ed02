/*
 * Reads a text-armored license and keeps its parsed fields. parse chains four streams:
 * ArmorInputStream buffers the text between a start and an end marker and records the version, a
 * Base64InputStream wraps it, DecryptingInputStream reads fixed-size blocks, decrypts each through
 * the subclass's decryptBlock and checks each block's header, and a DataInputStream reads expiry,
 * features, requires, provides and properties in that order. The armor is read in full while its
 * stream is being built, which sets the version before the decrypting stream asks getVerifier for
 * the block size. Features must be read before requires and provides, since both check their keys
 * with hasFeature.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Subclasses supply only decryptBlock; the parsing, checks and fields are shared.
 */
public abstract class License
{
    /**
     * Set by the armor reader: -1 while the start marker is being searched for, then the number
     * written right after the marker.
     */
    public int version;

    /**
     * Taken from the header of block 0; the header of every later block must carry an equal value.
     */
    public ErrorDetail serial;

    /**
     * Filled by readFeatures; each entry pairs a 4-byte key with 16 bytes of data.
     */
    public Feature[] features;

    /**
     * Groups of feature keys that this license requires.
     */
    public int[][] requires;

    /**
     * Each key here has passed hasFeature when it was read.
     */
    public int[] provides;

    /**
     * Parallel to propertyValues: the key at index i belongs to the value at the same index.
     */
    public int[] propertyKeys;

    public int[] propertyValues;

    /**
     * The first value read from the decrypted data.
     */
    public CalendarDate expiry;

    /**
     * Created or checked by getVerifier; its length sets the block size of the decrypting stream.
     */
    public Payload verifier;

    /**
     * Both markers come from decodeString and are compared byte by byte against the raw input.
     */
    public static final byte[] startMarker = decodeString(0, 168).getBytes();

    public static final byte[] endMarker = decodeString(1, 27).getBytes();

    /**
     * Filled once by the static block at the end of the class; hasFeature also accepts the keys of
     * these entries.
     */
    public static final Feature[] builtinFeatures = new Feature[37];

    /**
     * Builds a short string from one of two fixed tables; index 0 or 1 selects the table, and the
     * key unmasks every entry.
     */
    public static String decodeString(int index, int key)
    {
        // The tables are rebuilt on every call, so sorting them below changes no state shared
        // between calls.
        int[][] tables = new int[2][];

        tables[0] = new int[] { 3353, 533, 2322, 2843, 786, 4882, 4628, 4382, 6007, 1040, 1310, 5380, 4123, 3959,
            1911, 2053, 3073, 1561, 2582, 6145, 5650, 3604, 5145 };
        tables[1] = new int[] { 938, 3752, 2738, 4263, 1718, 4513, 1184, 673, 2213, 4013, 5281, 3239, 5047, 2472,
            2986, 5810, 1953, 4778, 3524, 5572, 1476 };

        // Table 0 gives 23 bytes and table 1 gives 21.
        int length = tables[index].length;
        byte[] bytes = new byte[length];

        // The characters are stored in sorted order, each masked with the key.
        Arrays.sort(tables[index]);

        for (int i = 0; i < length; i ++)
        {
            // Only the low 8 bits survive the cast: entry 5 with key 3 gives 5 ^ 3 = 6, ~6 = -7,
            // and (byte) -7 is 0xF9.
            bytes[i] = (byte) ~(tables[index][i] ^ key);
        }

        try
        {
            return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            return "";
        }
    }

    /**
     * Returns the source format version of this license.
     */
    public int getVersion()
    {
        return this.version;
    }

    /**
     * The count is an unsigned short, 0 to 65535; readFully throws EOFException on short data,
     * which parse turns into a KeyedException.
     */
    public void readFeatures(DataInput stream) throws IOException
    {
        int count = stream.readUnsignedShort();
        this.features = new Feature[count];

        for (int i = 0; i < count; i ++)
        {
            int key = stream.readInt();
            byte[] data = new byte[16];
            stream.readFully(data);
            this.features[i] = new Feature(key, data);
        }
    }

    /**
     * Each group has its own unsigned-short length; the whole read stops at the first key unknown
     * to hasFeature, leaving the rest of the groups unset.
     */
    public void readRequires(DataInput stream) throws IOException, KeyedException
    {
        int count = stream.readUnsignedShort();
        this.requires = new int[count][];

        for (int i = 0; i < count; i ++)
        {
            int require = stream.readUnsignedShort();
            this.requires[i] = new int[require];

            for (int k = 0; k < require; k ++)
            {
                int feat = stream.readInt();

                if (this.hasFeature(feat))
                {
                    this.requires[i][k] = feat;
                }
                else
                {
                    throw new KeyedException(KeyedException.UNKNOWN_FEATURE);
                }
            }
        }
    }

    /**
     * Searches the license's own features first, then the built-in ones; readFeatures must have
     * run first, because features is dereferenced here.
     */
    public final boolean hasFeature(int key)
    {
        for (int i = 0; i < this.features.length; i ++)
        {
            if (this.features[i].getKey() == key)
            {
                return true;
            }
        }

        for (int i = 0; i < builtinFeatures.length; i ++)
        {
            if (builtinFeatures[i].getKey() == key)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Same rule as readRequires: one unknown key rejects the license.
     */
    public void readProvides(DataInput stream) throws IOException, KeyedException
    {
        int count = stream.readUnsignedShort();
        this.provides = new int[count];

        for (int i = 0; i < count; i ++)
        {
            int key = stream.readInt();

            if (this.hasFeature(key))
            {
                this.provides[i] = key;
            }
            else
            {
                throw new KeyedException(KeyedException.UNKNOWN_FEATURE);
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored keys.
     */
    public int[] getProvides()
    {
        int[] provides = new int[this.provides.length];
        System.arraycopy(this.provides, 0, provides, 0, this.provides.length);
        return provides;
    }

    /**
     * Version 1 lazily gets a DefaultVerifier, which is kept afterwards. A verifier already set
     * is returned for any version; without one, any other version is rejected.
     */
    public Payload getVerifier() throws KeyedException
    {
        if (this.verifier == null)
        {
            if (this.version == 1)
            {
                this.verifier = new DefaultVerifier();
            }
            else
            {
                throw new KeyedException(KeyedException.INVALID_VERSION);
            }
        }

        return this.verifier;
    }

    /**
     * Keys are not checked against the features, and a repeated key is kept as a separate entry.
     */
    public void readProperties(DataInput input) throws IOException
    {
        int count = input.readUnsignedShort();

        this.propertyKeys = new int[count];
        this.propertyValues = new int[count];

        for (int i = 0; i < count; i ++)
        {
            this.propertyKeys[i] = input.readInt();
            this.propertyValues[i] = input.readInt();
        }
    }

    public void parse(InputStream in) throws KeyedException
    {
        try
        {
            // This constructor consumes the whole armor and sets version, which the
            // DecryptingInputStream constructor needs two lines below.
            ArmorInputStream armor = new ArmorInputStream(in);
            Base64InputStream b64 = new Base64InputStream(armor);
            // getVerifier throws here when the version is not 1 and no verifier has been set.
            DecryptingInputStream enc = new DecryptingInputStream(b64);
            DataInputStream data = new DataInputStream(enc);

            // The order of these reads is the order of the fields in the decrypted data, and
            // features must come before requires and provides.
            this.expiry = new CalendarDate(data);

            this.readFeatures(data);
            this.readRequires(data);
            this.readProvides(data);
            this.readProperties(data);

            // Reads from the decrypting stream itself; any byte left after the properties, even
            // one in a further block, is trailing data.
            int next = enc.read();

            if (next != - 1)
            {
                throw new KeyedException(KeyedException.TRAILING_DATA);
            }
        }
        catch (IOException ioe)
        {
            // Truncated or malformed blocks surface here as IOException; serial is still null when
            // the failure comes before the header of block 0.
            throw new KeyedException(ioe.getMessage(), this.serial);
        }
    }

    /**
     * Checks if this license is expired.
     */
    public boolean isExpired()
    {
        return this.expiry.isBeforeToday();
    }

    /**
     * The returned value becomes the read position within dec; bytes from there up to the block
     * length are read as the block header and then the payload.
     */
    public abstract int decryptBlock(byte[] enc, byte[] dec) throws IOException;

    @Override
    public String toString()
    {
        // Every array must be non-null, so this is meant to be called after a successful parse.
        StringBuffer out = new StringBuffer("License v" + this.getVersion() + "\n");
        out.append("serial-number: " + this.serial + "\n");
        out.append("not-valid-after: " + this.expiry + "\n");

        out.append("features:\n");
        {
            for (int i = 0; i < this.features.length; i ++)
            {
                out.append("  - " + this.features[i] + "\n");
            }
        }

        out.append("requires:\n");
        {
            for (int i = 0; i < this.requires.length; i ++)
            {
                StringBuffer line = new StringBuffer();

                for (int k = 0; k < this.requires[i].length; k ++)
                {
                    line.append("0x" + Integer.toHexString(requires[i][k]) + " ");
                }

                out.append("  - " + line + "\n");
            }
        }

        out.append("provides:\n");
        {
            for (int i = 0; i < this.provides.length; i ++)
            {
                out.append("  - 0x" + Integer.toHexString(this.provides[i]) + "\n");
            }
        }

        out.append("properties:\n");
        {
            for (int i = 0; i < this.propertyKeys.length; i ++)
            {
                out.append("  - 0x" + Integer.toHexString(this.propertyKeys[i]) + ":0x" + Integer.toHexString(this.propertyValues[i]) + "\n");
            }
        }

        return out.toString();
    }

    /**
     * Reads the armor as a state machine: 0 searches for the start marker, 2 buffers content
     * lines, 3 serves the buffered bytes, 4 is exhausted.
     */
    public class ArmorInputStream extends InputStream
    {
        public InputStream in;

        public byte[] buffer = new byte[1024];

        public int length = 0;

        public int position = 0;

        public int state;

        public ArmorInputStream(InputStream in) throws IOException, KeyedException
        {
            this.in = in;
            this.state = 0;

            // Each call handles one input line; findStartMarker repeats while the state stays 0,
            // and readContent repeats while it stays 2.
            while (true)
            {
                switch (this.state)
                {
                    case 0:
                        this.findStartMarker();
                    break;

                    case 2:
                        this.readContent();
                    break;

                    default:
                        // Armor fully read.
                        return;
                }
            }
        }

        /**
         * Skips the stream until it finds a
         * license start marker, then reads the
         * version that follows it.
         */
        public final void findStartMarker() throws IOException, KeyedException
        {
            // -1 marks the version as not yet read, which is how the loop below knows to collect
            // digits.
            License.this.version = - 1;

            int number = 0;
            int matched = 0;
            int ch = 0;

            while (true)
            {
                ch = this.in.read();

                // Digits are collected only on the characters after the marker completes; with the
                // marker followed by "2 " the space ends the number and sets version 2, and the
                // rest of the line is then ignored.
                if (this.state == 2 && License.this.version == - 1)
                {
                    // The digits following the start marker
                    // are the version of this license.
                    if (this.isWhitespace((char) ch) || this.isSeparator((char) ch) || ch == - 1)
                    {
                        // We have found the version.

                        License.this.version = number;
                    }
                    else if (ch >= 48 && ch <= 57)
                    {
                        // I think we are still
                        // encountering digits.

                        number *= 10;
                        number += (ch - 48);
                    }
                    else
                    {
                        throw new KeyedException(KeyedException.INVALID_VERSION);
                    }
                }

                // End of input on the start-marker line fails here even right after the version
                // digits.
                if (ch == - 1)
                {
                    throw new KeyedException(KeyedException.MISSING_START_MARKER);
                }

                if (this.state == 0)
                {
                    // matched counts consecutive marker bytes; a mismatch restarts the count at
                    // zero.
                    if (License.startMarker[matched] == (byte) ch)
                    {
                        matched ++;
                    }
                    else
                    {
                        // Reset the chain, this is not
                        // what we are looking for.

                        matched = 0;
                    }

                    if (matched == License.startMarker.length)
                    {
                        this.state = 2;
                    }
                }

                // Stops at each newline, so one call consumes at most one line, including whatever
                // follows the marker on it.
                if (ch == (byte) '\n')
                {
                    break;
                }
            }
        }

        /**
         * Buffers the content lines until it finds the
         * end marker and checks the version that follows it.
         */
        public final void readContent() throws IOException, KeyedException
        {
            // saved is the buffer length at the start of this line; if the line holds the end
            // marker, the buffer is cut back to it.
            int saved = this.length;
            int number = 0;
            int matched = 0;
            int ch = 0;

            while (true)
            {
                ch = this.in.read();

                // After the end marker, the digits must repeat the version read after the start
                // marker.
                if (this.state == 3)
                {
                    if (this.isWhitespace((char) ch) || this.isSeparator((char) ch) || ch == - 1)
                    {
                        // We have found the version.

                        if (number != License.this.version)
                        {
                            throw new KeyedException(KeyedException.INVALID_VERSION);
                        }

                        // Drop the end marker line from
                        // the buffered content.

                        this.length = saved;
                        return;
                    }
                    else if (ch >= 48 && ch <= 57)
                    {
                        // I think we are still
                        // encountering digits.

                        number *= 10;
                        number += (ch - 48);
                    }
                    else
                    {
                        throw new KeyedException(KeyedException.INVALID_VERSION);
                    }
                }

                if (ch == - 1)
                {
                    throw new KeyedException(KeyedException.MISSING_END_MARKER);
                }

                // Whitespace, newlines included, is never buffered, so the content lines are
                // joined into one run of bytes.
                if (this.isWhitespace((char) ch))
                {
                    // drop any whitespace.
                }
                else
                {
                    // The buffer doubles when full: 1024, then 2048, then 4096 bytes.
                    if (this.length == this.buffer.length)
                    {
                        byte[] old = this.buffer;
                        this.buffer = new byte[old.length * 2];
                        System.arraycopy(old, 0, this.buffer, 0, old.length);
                    }

                    this.buffer[this.length ++] = (byte) ch;
                }

                // Whitespace is still compared here, so a space inside the marker resets the
                // count.
                if (this.state == 2)
                {
                    if (License.endMarker[matched] == (byte) ch)
                    {
                        matched ++;
                    }
                    else
                    {
                        // Reset the chain, this is not
                        // what we are looking for.
                        
                        matched = 0;
                    }

                    if (matched == License.endMarker.length)
                    {
                        this.state = 3;
                    }
                }

                if (ch == (byte) '\n')
                {
                    break;
                }
            }
        }

        /**
         * Ends a version number, like whitespace does.
         */
        public final boolean isSeparator(char ch)
        {
            return (ch == '-' || ch == '_');
        }

        /**
         * Accepts space, codes 9 to 13 and codes 28 to 31; (char) -1 is 0xFFFF and matches none,
         * so callers test for -1 on their own.
         */
        public final boolean isWhitespace(char ch)
        {
            return (ch == ' ' ||
                (ch >= 9 && ch <= 13) ||
                (ch >= 28 && ch <= 31));
        }

        /**
         * Returns the buffered content once
         * the end marker has been read.
         */
        @Override
        public int read()
        {
            // Before the end marker has been read, and after the buffer is used up, only -1 is
            // returned; state 4 keeps later calls at -1.
            if (this.state == 3)
            {
                if (this.position < this.length)
                {
                    return this.buffer[this.position ++] & 0xff;
                }

                this.state = 4;
            }

            return - 1;
        }

    }

    /**
     * Delivers the decrypted payload of fixed-size blocks; each block starts, at the position
     * decryptBlock returns, with a header of magic number, version, serial and block index, which
     * read checks and skips.
     */
    public class DecryptingInputStream extends InputStream
    {
        public InputStream in;

        public byte[] encrypted, decrypted;

        /**
         * What is the index of the next block?
         */
        public int blockIndex = 0;

        /**
         * What's the next byte we should return?
         */
        public int position = 0;

        /**
         * How many bytes did we read last time?
         */
        public int count = 0;

        public DecryptingInputStream(InputStream in) throws KeyedException
        {
            this.in = in;

            // The block size in bytes is the verifier's length divided by 8: a length of 1024
            // gives 128-byte blocks.
            int blockLength = License.this.getVerifier().getLength() / 8;

            this.encrypted = new byte[blockLength];
            this.decrypted = new byte[blockLength];
        }

        /**
         * Reads the next block and decrypts it.
         */
        public final void readBlock() throws IOException
        {
            // Reset the amount we've read
            this.count = 0;

            do
            {
                // A single read may return fewer bytes than asked, so the loop runs until the
                // block is full.
                int n = this.in.read(this.encrypted, this.count, this.encrypted.length - this.count);

                if (n == - 1)
                {
                    // End of input is clean only on a block boundary; a partly read block is an
                    // error.
                    if (this.count == 0)
                    {
                        // this block is empty
                        return;
                    }
                    else
                    {
                        // this block is broken.
                        // maybe it was truncated.
                        throw new EOFException(KeyedException.TRUNCATED_BLOCK);
                    }
                }

                this.count += n;
            }
            while (this.count < this.encrypted.length);

            // We have a good block,
            // decrypt and parse.
            this.position = License.this.decryptBlock(this.encrypted, this.decrypted);
        }

        @Override
        public int read() throws IOException
        {
            // A new block is read only once every byte of the previous one has been returned.
            if (this.position >= this.count)
            {
                this.readBlock();

                if (this.count == 0)
                {
                    // We've reached the end
                    // of the stream. We're done.

                    return - 1;
                }

                // The header needs more than 25 bytes after position: with 128-byte blocks,
                // position 102 passes and position 103 is rejected.
                if (this.position + 25 >= this.count)
                {
                    throw new EOFException(KeyedException.INVALID_BLOCK);
                }

                // The header is read through this same stream: position is now below count, so
                // these reads take decrypted bytes and leave position at the start of the payload.
                DataInput stream = new DataInputStream(this);

                int magic = stream.readInt();

                if (magic != 0x564E4324)
                {
                    throw new IOException(KeyedException.INVALID_BLOCK);
                }

                int version = stream.readInt();

                if (version != License.this.version)
                {
                    throw new IOException(KeyedException.INVALID_BLOCK);
                }

                ErrorDetail serial = new ErrorDetail(stream);

                // Block 0 sets the license serial; every later block must carry an equal one.
                if (this.blockIndex == 0)
                {
                    License.this.serial = serial;
                }
                else if (serial.equals(License.this.serial) == false)
                {
                    throw new IOException(KeyedException.INVALID_BLOCK);
                }

                // The index is a signed byte, so a block numbered 128 or more can never match
                // blockIndex.
                byte index = stream.readByte();

                if (index != this.blockIndex)
                {
                    throw new IOException(KeyedException.INVALID_BLOCK);
                }

                this.blockIndex ++;
            }

            // mask out 1111 1111
            return this.decrypted[this.position ++] & 0xff;
        }
    }

    /**
     * Fills all 37 entries of builtinFeatures, in the array's index order.
     */
    static
    {
        builtinFeatures[0] = Frames.FrameKind0;
        builtinFeatures[1] = Frames.FrameKind1;
        builtinFeatures[2] = Frames.FrameKind2;
        builtinFeatures[3] = Frames.FrameKind3;
        builtinFeatures[4] = Frames.FrameKind4;
        builtinFeatures[5] = Frames.FrameKind5;
        builtinFeatures[6] = Frames.FrameKind6;
        builtinFeatures[7] = Frames.FrameKind7;
        builtinFeatures[8] = Frames.FrameKind8;
        builtinFeatures[9] = Frames.FrameKind9;
        builtinFeatures[10] = Frames.FrameKind10;
        builtinFeatures[11] = Frames.FrameKind11;
        builtinFeatures[12] = Frames.FrameKind12;
        builtinFeatures[13] = Frames.FrameKind13;
        builtinFeatures[14] = Frames.FrameKind14;
        builtinFeatures[15] = Frames.FrameKind15;
        builtinFeatures[16] = Frames.FrameKind16;
        builtinFeatures[17] = Frames.FrameKind17;
        builtinFeatures[18] = Frames.FrameKind18;
        builtinFeatures[19] = Frames.FrameKind356;
        builtinFeatures[20] = Frames.FrameKind19;
        builtinFeatures[21] = Frames.FrameKind20;
        builtinFeatures[22] = Frames.FrameKind21;
        builtinFeatures[23] = Frames.FrameKind22;
        builtinFeatures[24] = Frames.FrameKind448;
        builtinFeatures[25] = Frames.FrameKind23;
        builtinFeatures[26] = Frames.FrameKind24;
        builtinFeatures[27] = Frames.FrameKind25;
        builtinFeatures[28] = Frames.FrameKind26;
        builtinFeatures[29] = Frames.FrameKind27;
        builtinFeatures[30] = Frames.FrameKind34;
        builtinFeatures[31] = Frames.FrameKind250;
        builtinFeatures[32] = Frames.FrameKind284;
        builtinFeatures[33] = Frames.FrameKind285;
        builtinFeatures[34] = Frames.FrameKind28;
        builtinFeatures[35] = Frames.FrameKind29;
        builtinFeatures[36] = Frames.FrameKind30;

    }
}
