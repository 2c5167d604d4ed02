package unnamed;

import java.math.BigInteger;

public abstract class KeyAgreement {

    public BigInteger modulus = null;

    public BigInteger generator = null;

    // Raises the remote value to the secret modulo the modulus, sized to the remote value's length.
    public byte[] compute(BigInteger secret, byte[] remote) {
        BigInteger remoteInt = new BigInteger(1, remote);
        BigInteger value = remoteInt.modPow(secret, this.modulus);
        byte[] valueBytes = value.toByteArray();
        // toByteArray can add a leading sign byte or come out shorter; either way the value is
        // right-aligned in a zero-filled array of the remote length.
        if (valueBytes.length != remote.length) {
            byte[] padded = new byte[remote.length];
            int offs = valueBytes[0] == 0 ? 1 : 0;
            System.arraycopy(valueBytes, offs, padded, remote.length
                    - (valueBytes.length - offs), valueBytes.length - offs);
            valueBytes = padded;
        }

        return valueBytes;
    }
}
