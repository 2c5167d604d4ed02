package unnamed;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.logging.Logger;

/**
 * Converts between Java strings and ISO-8859-1 bytes, capped at 16384 characters. Every failure is
 * logged or swallowed and returns null, never an exception.
 */
public class Latin1Converter implements TextCodec {

    public static final Logger LOGGER
        = Logger.getLogger("com.lantarex.serversdk");

    public Latin1Converter()
    {

    }

    public byte[] encode(String unicodeString)
    {
        byte[] resultArray = null;
        try
        {
            // Truncation happens before encoding, and Latin-1 uses one byte per character, so the
            // result is at most 16384 bytes.
            if (unicodeString.length() > 16384)
            {
                unicodeString = unicodeString.substring(0, 16384);
            }

            CharBuffer inputCharBuffer = CharBuffer.wrap(unicodeString);
            // Create the encoder for the latin 1 encoding.
            Charset charset = Charset.forName("ISO-8859-1");
            // A fresh encoder per call, so calls do not share coding state.
            CharsetEncoder encoder = charset.newEncoder();

            // By default, unmappable characters result in a
            // CharacterCodingException being thrown.  Change our encoder to simply
            // use '?' characters instead.
            encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            encoder.onMalformedInput(CodingErrorAction.REPLACE);
            // Characters outside Latin-1, such as '€', become a single '?' byte rather than
            // failing the whole string.
            encoder.replaceWith(new byte[] {'?'});

            ByteBuffer outputByteBuffer = encoder.encode(inputCharBuffer);

            // Copy the output buffer over to our byte array.
            byte[] outputByteArray = new byte[outputByteBuffer.limit()];
            outputByteBuffer.get(outputByteArray);

            resultArray = outputByteArray;

        }
        catch (IllegalStateException e)
        {
            // Thrown if an encoding operation is already in progress
        }
        catch (MalformedInputException e)
        {
            LOGGER.severe("Malformed input in convert() encoding, ignoring");
        }
        catch (UnmappableCharacterException e)
        {
            LOGGER.severe("Unmappable character in covert() encoding, ignoring");
        }
        catch (CharacterCodingException e)
        {
            LOGGER.severe("convert(): encoding failed, ignoring");
        }
        catch (NullPointerException e)
        {
            // A null input string ends up here; return null.
            resultArray = null;
        }
        
        return resultArray;
    }
    
    public String decode(byte[] bytePattern)
    {
        String outputString = null;
        try
        {
            ByteBuffer inputByteBuffer = ByteBuffer.wrap(bytePattern);
            // Create the decoder for the latin 1 encoding.
            Charset charset = Charset.forName("ISO-8859-1");
            // A fresh decoder per call, as in encode.
            CharsetDecoder decoder = charset.newDecoder();

            // By default, unmappable characters result in a
            // CharacterCodingException being thrown.  Change our decoder to simply
            // use '?' characters instead.
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            decoder.replaceWith("?");

            // Every byte value has a Latin-1 character, so the output has exactly one character
            // per input byte.
            CharBuffer outputCharBuffer = decoder.decode(inputByteBuffer);

            // Turn the output character buffer into a string
            outputString = outputCharBuffer.toString();

            // The cap is applied after decoding, so a 20000-byte input still decodes fully and is
            // then cut to 16384 characters.
            if (outputString.length() > 16384)
            {
                outputString = outputString.substring(0, 16384);
            }
        }
        catch (IllegalStateException e)
        {
            // Thrown if a decoding operation is already in progress
        }
        catch (MalformedInputException e)
        {
            LOGGER.severe("Malformed input in convert(), ignoring");
        }
        catch (UnmappableCharacterException e)
        {
            LOGGER.severe("Unmappable character in covert(), ignoring");
        }
        catch (CharacterCodingException e)
        {
            LOGGER.severe("convert(): decoding failed, ignoring");
        }
        catch (NullPointerException e)
        {
            // A null input array ends up here; return null.
            outputString = null;
        }

        return outputString;

    }   

}
