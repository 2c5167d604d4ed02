/*
 * A payload whose length is the key size in bits and whose data and header are both empty, so
 * every block verification throws.
 */
package unnamed;

import java.io.IOException;

/**
 * Verifies licence blocks with the vendor's verification key. No such key is in this program, so
 * no block ever verifies.
 */
public class DefaultVerifier implements Payload
{
    /* Key size in bits, which sets the licence block length: 2048 gives 256-byte blocks. */
    private static final int KEY_BITS = 2048;

    @Override
    public int getLength()
    {
        return KEY_BITS;
    }

    /**
     * The key data: none is held.
     */
    @Override
    public byte[] getData()
    {
        // A new empty array on each call, so callers never share one instance.
        return new byte[0];
    }

    @Override
    public byte[] getHeader()
    {
        return new byte[0];
    }

    /**
     * Always fails, as there is no key to verify the block with.
     */
    public int verifyBlock(final byte[] enc, final byte[] dec) throws IOException
    {
        // The message is the same INVALID_BLOCK text that DefaultLicense uses, so both paths
        // report the same failure.
        throw new IOException(KeyedException.INVALID_BLOCK);
    }
}
