/*
 * Pairs an integer key with a data array, which is kept exactly as passed and not copied. toString
 * gives the key and data as hex: key 0x1A with bytes {0x01, 0xff} prints "0x1a:01ff".
 */
package unnamed;

/**
 * A licence feature: a key and 16 bytes of data.
 */
public class Feature
{
    public final int key;

    public final byte[] data;

    public Feature(final int key, final byte[] data)
    {
        this.key = key;
        this.data = data;
    }

    public int getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        final StringBuilder out = new StringBuilder("0x" + Integer.toHexString(key) + ":");
        for (final byte b : data)
        {
            // Masking with 0xff turns negative bytes into two hex digits, so -1 prints as "ff".
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }
}
