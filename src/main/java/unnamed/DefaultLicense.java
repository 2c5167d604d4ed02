/*
 * Passes each licence block to the verifier when that verifier is a DefaultVerifier; any other
 * verifier, or none, fails.
 */
package unnamed;

import java.io.IOException;

/**
 * The licence the server and the view remote control read. Each block goes to the verifier that
 * getVerifier set up; a DefaultVerifier holds no key, so every licence is refused.
 */
public class DefaultLicense extends License
{
    @Override
    public int decryptBlock(final byte[] enc, final byte[] dec) throws IOException
    {
        if (verifier instanceof DefaultVerifier)
        {
            return ((DefaultVerifier) verifier).verifyBlock(enc, dec);
        }
        // Any other verifier type, including null, leads to this same invalid-block IOException.
        throw new IOException(KeyedException.INVALID_BLOCK);
    }
}
