/*
 * Drives the H.264 frame encoder registered by VncServerService the way a NativeDisplay caller
 * does, and checks each blit's 16-byte header and payload. FeedingEncoder wraps
 * ExternalH264Encoder and, on every start, queues fixed payloads into the shadow codec, which
 * copies them straight to its output. The next blit then finds that output waiting. RecordingEGL14
 * and FeedingEncoder write into the shared static events list, which shows whether a frame was
 * drawn after the latest start. The main test depends on the order of calls: the first frame, a
 * plain frame, a key frame request and then a size change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.view.Surface;

import com.lantarex.vncserver.android.implementation.NativeDisplay;
import com.renvetro.mmlink.service.VncServerService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The encoder as the service registers it, driven as the native core drives a NativeDisplay.
 * Robolectric's MediaCodec takes no frames through its input Surface (EGL and GL calls reach no
 * driver), so FeedingEncoder queues the encoder's output into the shadow codec at each start.
 */
@RunWith(RobolectricTestRunner.class)
public class H264FrameEncoderTest {
    /**
     * Passed to isSupported, setRotation and setMode; isSupported accepts it and refuses an
     * unrelated 5.
     */
    private static final int H264 = 1211250228;
    /**
     * Payloads FeedingEncoder queues at each start, and their lengths set the expected payload
     * sizes: a key frame carries 13 + 7 = 20 bytes, a following plain frame 6.
     */
    private static final byte[] PARAMETER_SETS = {0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, 4, 5};
    private static final byte[] P_SLICE = {0, 0, 0, 1, 0x41, 6};

    /** Encoder starts and frames drawn into an encoder's surface, in order. */
    static final List<String> events = new ArrayList<>();

    /** Records each frame swapped into the encoder's input surface. */
    @Implements(EGL14.class)
    public static class RecordingEGL14 extends ShadowEGL14 {
        /**
         * Adds "frame" to events and reports success, so a swap into the encoder's surface
         * succeeds without a GL driver and is recorded in order.
         */
        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            events.add("frame");
            return true;
        }
    }

    /**
     * Records the width of every start and queues the three payloads right after the real start,
     * before any blit pulls output.
     */
    public static class FeedingEncoder extends ExternalH264Encoder {
        public final List<Integer> startWidths = new ArrayList<>();

        @Override
        public Surface start(int width, int height, int level, int profile) {
            Surface surface = super.start(width, height, level, profile);
            startWidths.add(width);
            events.add("start");
            // Queued in this order with these flags, so the configuration data comes back first,
            // then the key frame, then the plain frame.
            queue(PARAMETER_SETS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            queue(IDR, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            queue(P_SLICE, 0);
            return surface;
        }

        private void queue(byte[] data, int flags) {
            // A timeout of 0 takes an input buffer without waiting; the 1024-byte buffers set up
            // in setUp hold each payload.
            int index = codec.dequeueInputBuffer(0);
            codec.getInputBuffer(index).put(data);
            codec.queueInputBuffer(index, 0, data.length, 0, flags);
        }
    }

    private VncServerService service;

    @Before
    public void setUp() {
        // An AVC encoder whose input and output buffers are 1024 bytes and whose codec step copies
        // each input buffer unchanged to its output, so whatever FeedingEncoder queues is returned
        // as encoded output.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // 0x20000 is OpenGL ES 2.0 in reqGlEsVersion's major<<16 form; it is set before create()
        // runs on the service.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles2);
        service = Robolectric.buildService(VncServerService.class).create().get();
    }

    /** Blits one frame as the core does and checks the 16-byte header. */
    private static ByteBuffer frame(NativeDisplay display, int w, int h, int type, int payload) {
        assertEquals(16 + payload, display.blit(w, h, 0, 0, 0, 0));
        ByteBuffer buffer = display.getBuffer();
        display.flush();
        assertEquals(payload, buffer.getInt(buffer.position()));
        assertEquals(type, buffer.getInt(buffer.position() + 4));
        assertEquals(w, buffer.getInt(buffer.position() + 8));
        assertEquals(h, buffer.getInt(buffer.position() + 12));
        return buffer;
    }

    @Test
    public void serviceRegistersEncoderForH264() {
        // The service registers its encoder during create(); h264Encoder holds it.
        H264FrameEncoder encoder = service.server.h264Encoder.get();
        assertNotNull(encoder);
        assertTrue(encoder.isSupported(H264));
        assertFalse(encoder.isSupported(5));
    }

    @Test
    @Config(shadows = RecordingEGL14.class)
    public void framesAreEncodedWithHeaderAndRestartForKeyFrameAndSize() throws Exception {
        // events is static and shared between tests, so it is cleared first.
        events.clear();
        FeedingEncoder encoder = new FeedingEncoder();
        service.server.registerH264Encoder(encoder, true);
        H264FrameEncoder display = service.server.h264Encoder.get();
        display.setRotation(H264);
        display.setOffset(640, 480);

        ByteBuffer first = frame(display, 640, 480, 2, PARAMETER_SETS.length + IDR.length);
        // Byte 4 of the payload is the fifth byte of PARAMETER_SETS, which shows the key frame
        // payload starts with the parameter sets and the IDR follows.
        assertEquals(0x67, first.get(first.position() + 16 + 4));
        // With no request, the next frame is the plain slice alone, type 0 and 6 bytes, and the
        // encoder does not restart.
        frame(display, 640, 480, 0, P_SLICE.length);

        // requestKeyFrame restarts the encoder, so startWidths gains a second 640 and the next
        // frame is type 2 again.
        display.requestKeyFrame();
        frame(display, 640, 480, 2, PARAMETER_SETS.length + IDR.length);
        // The restarted encoder gets a frame drawn into its own surface.
        assertEquals(List.of("start", "frame"), events.subList(events.size() - 2, events.size()));
        // A new size also restarts the encoder: the third start gets width 320 and the header
        // reports 320x240.
        display.setOffset(320, 240);
        frame(display, 320, 240, 2, PARAMETER_SETS.length + IDR.length);
        assertEquals(List.of(640, 640, 320), encoder.startWidths);
    }

    @Test
    public void sizeBeyondTheLevelGetsTheLargestItAllows() {
        CodecProfileLevel baseline = new CodecProfileLevel();
        baseline.profile = CodecProfileLevel.AVCProfileBaseline;
        baseline.level = CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new CodecProfileLevel[] {baseline}).build()).build());
        H264FrameEncoder encoder = service.server.h264Encoder.get();
        // Level 3.1 allows 3600 macroblocks; 1920x1080 needs 8160.
        assertFalse(encoder.setMode(H264, 1920, 1080));
        // Checking the returned size: 1200/16 = 75 columns, and 674/16 rounds up to 43 rows, so
        // 75*43 = 3225 macroblocks, under 3600; 1200:674 stays close to 1920:1080.
        ScaledSize size = encoder.createEncoderConfig(1920, 1080, 31, 1);
        assertEquals(1200, size.getWidth());
        assertEquals(674, size.getHeight());
    }

    @Test
    public void encoderWithoutOutputGivesBlankFrameAndReset() {
        H264FrameEncoder display = service.server.h264Encoder.get();
        display.setRotation(H264);
        display.setOffset(64, 64);
        // Idling first runs work that is already posted, so the isIdle check below sees only what
        // blit posts.
        shadowOf(Looper.getMainLooper()).idle();
        // With no encoder output, blit returns a bare 16-byte header: payload 0, type 2, width and
        // height 0, read at absolute offsets from 0.
        assertEquals(16, display.blit(64, 64, 0, 0, 0, 0));
        ByteBuffer blank = display.getBuffer();
        assertEquals(0, blank.getInt(0));
        assertEquals(2, blank.getInt(4));
        assertEquals(0, blank.getInt(8));
        assertEquals(0, blank.getInt(12));
        // The connection reset is posted.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
