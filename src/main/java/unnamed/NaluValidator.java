/*
 * Walks the encoded payload one NAL unit at a time. At each start code it reads the one-byte
 * header, rejects a set forbidden bit, and notes whether the unit is a non-IDR slice, an IDR
 * slice, an SPS or a PPS, then scans forward to the next start code. Once the walk ends, the
 * collected flags are checked against the expected frame type.
 */
package unnamed;

import unnamed.ExternalH264Encoder.FrameType;

import java.nio.ByteBuffer;

/**
 * Checks the Annex B NAL units of an encoded frame. The data starts after the 16 bytes reserved
 * for the frame header at the buffer position and ends at the limit.
 */
public class NaluValidator
{
    private static final int RESERVED = 16;

    /**
     * Every unit must follow a start code and have its forbidden bit clear. An I-frame needs an
     * SPS, a PPS and an IDR slice; a P-frame needs a non-IDR slice and no IDR slice.
     */
    public static boolean validate(final ByteBuffer buffer, final FrameType type)
    {
        final int end = buffer.limit();
        int pos = buffer.position() + RESERVED;
        boolean sps = false;
        boolean pps = false;
        boolean idr = false;
        boolean slice = false;

        while (pos < end)
        {
            final int startCode = startCodeLength(buffer, pos, end);
            // Fails when the data does not open with a start code, and when a start code ends at
            // the limit with no header byte after it.
            if (startCode == 0 || pos + startCode >= end)
            {
                return false;
            }
            pos += startCode;
            final int header = buffer.get(pos) & 0xff;
            if ((header & 0x80) != 0)
            {
                return false;
            }
            // The low five bits give the unit type, e.g. header 0x65 gives 0x65 & 0x1f = 5, an IDR
            // slice.
            switch (header & 0x1f)
            {
                case 1: slice = true; break;
                case 5: idr = true; break;
                case 7: sps = true; break;
                case 8: pps = true; break;
                default: break;
            }
            pos++;
            // A 4-byte start code is caught at its first zero, but one extra zero before it stays
            // on the previous unit, since only the last four bytes match.
            while (pos < end && startCodeLength(buffer, pos, end) == 0)
            {
                pos++;
            }
        }

        // If position + 16 already reaches the limit, every flag stays false and the check fails
        // for either type; any type other than the I-frame one is checked as a P-frame.
        if (type == FrameType.FRAME_TYPE_IFRAME_AND_PS)
        {
            return sps && pps && idr;
        }
        return slice && !idr;
    }

    /* 3 or 4 for a start code at pos, else 0. */
    private static int startCodeLength(final ByteBuffer buffer, final int pos, final int end)
    {
        if (pos + 3 <= end && buffer.get(pos) == 0 && buffer.get(pos + 1) == 0)
        {
            if (buffer.get(pos + 2) == 1)
            {
                return 3;
            }
            if (pos + 4 <= end && buffer.get(pos + 2) == 0 && buffer.get(pos + 3) == 1)
            {
                return 4;
            }
        }
        return 0;
    }
}
