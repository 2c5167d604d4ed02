/*
 * Reads exactly 16 bytes from a DataInput and compares them by content. hashCode agrees with
 * equals, so the object works as a map key. toString formats the bytes through
 * VncServerImpl.formatSerial.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A licence serial number: 16 bytes.
 */
public class ErrorDetail
{
    public final byte[] bytes = new byte[16];

    public ErrorDetail(final DataInput input) throws IOException
    {
        // readFully blocks until all 16 bytes are read and throws EOFException if the input ends
        // first.
        input.readFully(bytes);
    }

    @Override
    public boolean equals(final Object other)
    {
        return other instanceof ErrorDetail && Arrays.equals(bytes, ((ErrorDetail) other).bytes);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString()
    {
        return VncServerImpl.formatSerial(bytes);
    }
}
