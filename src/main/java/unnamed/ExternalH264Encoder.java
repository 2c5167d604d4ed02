/*
 * Drives a MediaCodec H.264 encoder. start configures it and returns its input Surface; the caller
 * renders a frame into that Surface and calls encodeFrame. encodeFrame drains output, keeps the
 * SPS and PPS from config buffers or format changes, and writes each frame into a reused direct
 * buffer behind reserved bytes. A key frame has the parameter sets prepended.
 * isConfigurationSupported and createEncoderConfig check sizes against level limits and the first
 * AVC encoder's capabilities. stop releases the codec.
 */
package unnamed;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * The H.264 encoder registered with the server: a MediaCodec encoder fed through its input
 * Surface. Levels are given as 31 or 41 (3.1, 4.1), profiles as MediaCodec profile values.
 */
@TargetApi(21)
public class ExternalH264Encoder
{
    public static final Logger LOG = Logger.getLogger("ExternalH264Encoder");

    private static final String MIME_TYPE = "video/avc";

    /* Longest wait for encoded output, in microseconds. */
    private static final long DEQUEUE_TIMEOUT_USEC = 100000;

    /* Frames drawn at most while the encoder gives no output, before encodeFrame gives up. */
    private static final int MAX_EXTRA_FRAMES = 5;

    private static final int FRAME_RATE = 30;

    private static final int I_FRAME_INTERVAL_SEC = 10;

    public enum FrameType
    {
        FRAME_TYPE_IFRAME_AND_PS,
        FRAME_TYPE_PFRAME
    }

    /**
     * Draws one more frame into the encoder's input surface.
     */
    public interface FramebufferListener
    {
        boolean grabExtraFrame();
    }

    /**
     * Receives each encoded frame, preceded by the reserved bytes.
     */
    public interface EncoderCallbacks
    {
        void setOutputBuffer(ByteBuffer buffer);
    }

    public MediaCodec codec;

    public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    /* SPS and PPS, put ahead of every key frame. */
    public byte[] parameterSets = new byte[0];

    public ByteBuffer output;

    /* Frames drawn into the input surface that have not come out encoded yet. */
    public int pendingFrames;

    public Surface start(final int width, final int height, final int level, final int profile)
    {
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatSurface);
        // The bit rate is four bits per pixel: 1280x720 gives 3,686,400 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SEC);
        format.setInteger(MediaFormat.KEY_PROFILE, profile);
        format.setInteger(MediaFormat.KEY_LEVEL, avcLevel(level));

        try
        {
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
        }
        catch (final IOException e)
        {
            // A failure to create the encoder is rethrown unchecked, so callers get no
            // IOException.
            throw new RuntimeException(e);
        }
        // Clearing the parameter sets stops stale SPS and PPS from an earlier session from being
        // put ahead of new key frames.
        parameterSets = new byte[0];
        pendingFrames = 0;
        try
        {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            final Surface surface = codec.createInputSurface();
            codec.start();
            return surface;
        }
        catch (final RuntimeException e)
        {
            // If configure, createInputSurface or start fails, the codec is released and nulled
            // before the exception is rethrown.
            codec.release();
            codec = null;
            throw e;
        }
    }

    public void stop()
    {
        if (codec != null)
        {
            try
            {
                codec.stop();
            }
            finally
            {
                // The release runs even when stop throws, and nulling the codec makes a second
                // stop do nothing.
                codec.release();
                codec = null;
            }
        }
    }

    /**
     * MediaCodec is not told when a key frame is needed, so the caller restarts the encoder.
     */
    public boolean canRequestKeyFrame()
    {
        return false;
    }

    /**
     * Collects the encoded form of the frame just drawn into the input surface and hands it to
     * callbacks after reserve bytes. A key frame gets the parameter sets ahead of it. Returns null
     * when the encoder gives no frame.
     */
    public FrameType encodeFrame(final FramebufferListener listener, final EncoderCallbacks callbacks, final int reserve)
    {
        // This counts the frame the caller has just drawn; each extra frame drawn below adds one
        // more.
        pendingFrames++;
        int extraFrames = 0;

        while (true)
        {
            final int index = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                // The encoder may hold frames back until more input arrives.
                if (extraFrames++ >= MAX_EXTRA_FRAMES || !listener.grabExtraFrame())
                {
                    LOG.warning("No output from encoder");
                    return null;
                }
                pendingFrames++;
            }
            else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                final MediaFormat format = codec.getOutputFormat();
                // Both buffers must be present; their bytes are then joined in order as SPS
                // followed by PPS.
                if (format.containsKey("csd-0") && format.containsKey("csd-1"))
                {
                    parameterSets = concat(format.getByteBuffer("csd-0"), format.getByteBuffer("csd-1"));
                }
            }
            else if (index >= 0)
            {
                final ByteBuffer data = codec.getOutputBuffer(index);
                try
                {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    {
                        parameterSets = concat(data);
                        // Any other negative index skips all branches and the loop dequeues again;
                        // this continue still runs the finally, which returns the buffer.
                        continue;
                    }
                    // One pending frame has been delivered; the count is kept at zero or above.
                    pendingFrames = Math.max(0, pendingFrames - 1);

                    final boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    // Example: reserve 16, a 30-byte parameter set on a key frame and a 5000-byte
                    // frame need 5046 bytes.
                    final int size = reserve + (keyFrame ? parameterSets.length : 0) + info.size;
                    if (output == null || output.capacity() < size)
                    {
                        // The buffer is only replaced when it is too small, so the same object is
                        // overwritten on each call and must be used before the next one.
                        output = ByteBuffer.allocateDirect(size);
                    }
                    output.clear();
                    // The first reserve bytes are left for the caller to fill; flip then exposes
                    // them along with the frame data.
                    output.position(reserve);
                    if (keyFrame)
                    {
                        output.put(parameterSets);
                    }
                    output.put(data);
                    output.flip();
                    callbacks.setOutputBuffer(output);
                    return keyFrame ? FrameType.FRAME_TYPE_IFRAME_AND_PS : FrameType.FRAME_TYPE_PFRAME;
                }
                finally
                {
                    // The data has already been copied by this point, so the codec can reuse the
                    // buffer at once.
                    codec.releaseOutputBuffer(index, false);
                }
            }
        }
    }

    public int getAvailableFrames()
    {
        // This is the count of frames drawn into the input surface whose encoded output has not
        // yet come out.
        return pendingFrames;
    }

    /**
     * The frame must fit the level's macroblock limit and an H.264 encoder that offers the
     * profile at that level and the size.
     */
    public boolean isConfigurationSupported(final int width, final int height, final int level, final int profile)
    {
        // The size is rounded up to 16-pixel macroblocks. At level 41 the limit is 8192, and
        // 1920x1080 gives 120*68=8160, which passes; any other level uses 3600, which 1280x720
        // meets exactly at 80*45.
        if (((width + 15) / 16) * ((height + 15) / 16) > (level == 41 ? 8192 : 3600))
        {
            return false;
        }
        final CodecCapabilities capabilities = findCapabilities();
        if (capabilities == null || !capabilities.getVideoCapabilities().isSizeSupported(width, height))
        {
            return false;
        }
        for (final CodecProfileLevel profileLevel : capabilities.profileLevels)
        {
            // The AVCLevel constants rise with the level, so >= accepts any level at or above the
            // one required.
            if (profileLevel.profile == profile && profileLevel.level >= avcLevel(level))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Proposes the largest even size, in steps of 1/16 of the given size, that the encoder
     * supports, or null.
     */
    public ScaledSize createEncoderConfig(final int width, final int height, final int level, final int profile)
    {
        // Example: 1920x1200 at level 31 fails at steps 16 to 11; step 10 gives 1200x750, which is
        // 75*47=3525 macroblocks and passes if the encoder supports the size.
        for (int step = 16; step > 0; step--)
        {
            // Clearing the low bit rounds each dimension down to an even number, and zero results
            // are skipped.
            final int w = (width * step / 16) & ~1;
            final int h = (height * step / 16) & ~1;
            if (w > 0 && h > 0 && isConfigurationSupported(w, h, level, profile))
            {
                return new ScaledSize(w, h);
            }
        }
        return null;
    }

    private static int avcLevel(final int level)
    {
        // Any value other than 41 is treated as level 3.1.
        return level == 41 ? CodecProfileLevel.AVCLevel41 : CodecProfileLevel.AVCLevel31;
    }

    private static CodecCapabilities findCapabilities()
    {
        // Only the first encoder that lists video/avc is consulted.
        for (final MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos())
        {
            if (codecInfo.isEncoder())
            {
                for (final String type : codecInfo.getSupportedTypes())
                {
                    if (type.equalsIgnoreCase(MIME_TYPE))
                    {
                        return codecInfo.getCapabilitiesForType(MIME_TYPE);
                    }
                }
            }
        }
        return null;
    }

    private static byte[] concat(final ByteBuffer... buffers)
    {
        int length = 0;
        for (final ByteBuffer buffer : buffers)
        {
            length += buffer.remaining();
        }
        final byte[] bytes = new byte[length];
        int offset = 0;
        for (final ByteBuffer buffer : buffers)
        {
            final int n = buffer.remaining();
            // duplicate leaves the source buffer's position unchanged, so the same buffer can be
            // read again.
            buffer.duplicate().get(bytes, offset, n);
            offset += n;
        }
        return bytes;
    }
}
