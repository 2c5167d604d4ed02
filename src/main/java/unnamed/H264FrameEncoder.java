package unnamed;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.os.Bundle;
import android.view.Surface;

import com.lantarex.vncserver.android.implementation.NativeDisplay;

import unnamed.ComponentWatcher.Priority;
import unnamed.ExternalH264Encoder.FrameType;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Feeds the framebuffer, or a directly captured display, to the H.264 encoder. Per frame,
 * setOutputBuffer supplies the buffer, blit fills it, and getBuffer hands it back and clears it.
 * Every failure path still returns a 16-byte blank frame.
 */
@TargetApi(21)
public class H264FrameEncoder
    implements ExternalH264Encoder.FramebufferListener, ExternalH264Encoder.EncoderCallbacks, NativeDisplay
{
    public static final Logger LOG
    = Logger.getLogger("H264ExternalEncoder");

    /* Added to the available frame count to give the number of missed waits
       beyond which the long timeout is used.
     */
    private static final int LONG_WAIT_MISS_MARGIN = 5;

    /* Number of missed waits for which the short timeout is used. */
    private static final int SHORT_WAIT_MISSES = 3;

    /* Long frame wait timeout, in milliseconds. */
    private static final int LONG_WAIT_MSEC = 1000;

    /* Short frame wait timeout, in milliseconds. */
    private static final int SHORT_WAIT_MSEC = 20;

    /**
     * Copied from the encoder after each frame; updateFrameTiming reads it from its own thread of
     * calls.
     */
    public final AtomicInteger availableFrames = new AtomicInteger();
    
    public final VncServerImpl host;

    public final ExternalH264Encoder encoder;

    public final ByteBuffer blankBuffer;

    public ByteBuffer pixelBuffer;

    /* The buffer that the encoder is currently populating with data */
    public ByteBuffer outputBuffer;

    /* Texture that receives the directly captured frames. */
    public SurfaceTexture surfaceTexture;

    /* Surface created from surfaceTexture. */
    public Surface surface;


    /* Render context used for rendering framebuffer to encoder input
     * surface.
     */
    public GlRenderer renderer;

    /* EGL-derived target for renderer, connected to the encoder
     * input surface.
     */
    public EglWindowSurface eglSurface;

    public boolean encoderRunning = false;

    public int framebufferWidth;

    public int framebufferHeight;

    /* Frame size the encoder was started with. */
    public int frameWidth;

    public int frameHeight;

    /**
     * Set only at construction; when true, every encoded frame is checked by NaluValidator before
     * it is sent.
     */
    public final boolean validateNalus;

    /* Number of consecutive frame waits that got no frame. */
    public long missedFrameWaits;

    /* Whether we've been asked to send a key frame (I-frame) */
    public boolean keyFrameNeeded = true;

    /* Whether we've been asked to restart. */
    public boolean restartPending;

    /* Whether the encoder has been started and has not yet delivered a frame. */
    public boolean frameRequested;

    /* Whether this encoder is currently selected. */
    public boolean selected;

    /* Gets frame signals when direct capture is active.
     * The counter counts up each time a frame is available from the virtual
     * display.
     */
    public final AtomicReference<AtomicInteger> frameSignal = new AtomicReference<>();

    public boolean directCapture;

    public final AtomicBoolean running = new AtomicBoolean(false);

    /* Whether framebuffer blanking is enabled. */
    public boolean blanked = false;

    /* Framebuffer transformation flags, passed on to the renderer. */
    public int transform = 0;

    public H264FrameEncoder(final VncServerImpl host, final ExternalH264Encoder encoder, final boolean validateNalus)
    {
        this.host = host;
        this.encoder = encoder;
        blankBuffer = ByteBuffer.allocateDirect(16);
        this.validateNalus = validateNalus;
    }

    @Override
    public int blit(final long w, final long h, final long i, final long j, final int format, final int flags)
    {
        try {
            // getBuffer is the only thing that clears outputBuffer, so a non-null value here means
            // the previous frame was never collected.
            if (outputBuffer != null) {
                throw new RuntimeException("Got duplicate rectangle start");
            }

            // Check that the new frame matches the current framebuffer size.
            if (w != framebufferWidth || h != framebufferHeight) {
                LOG.severe(String.format(
                    Locale.US,
                    "Rectangle size %dx%d doesn't match framebuffer size %dx%d",
                    w,
                    h,
                    framebufferWidth,
                    framebufferHeight));
                // A size mismatch only sends a blank frame; the encoder keeps its current size
                // until setOffset brings the framebuffer size into line.
                return sendBlankFrame();
            }

            final int frameWidth = (int)w;
            final int frameHeight = (int)h;
            // This restarts on a size change or a pending restart. startEncoder catches its own
            // failures, so encoderRunning is the only sign of success.
            restartIfChanged(frameWidth, frameHeight);

            if (!encoderRunning) {
                // This means startEncoder() failed.
                LOG.severe("Encoder failed to start. Ending connection.");
                host.postResetConnection();
                return sendBlankFrame();
            }
            {
                // outputBuffer has been set by the SDK and now encoder is also running, copy the frame in
                try {
                    grabFrame();
                } catch (final DetailedException e) {
                    LOG.log(Level.SEVERE, "Got exception when grabbing frame");
                    host.postResetConnection();
                    return sendBlankFrame();
                }
            }

            final FrameType thisFrame;
            try {
                // If the encoder cannot be asked for a key frame, a restart forces one.
                // frameRequested skips this when a fresh start has not yet produced its first
                // frame, such as one just made by restartIfChanged.
                if (keyFrameNeeded && !encoder.canRequestKeyFrame() && !frameRequested) {
                    LOG.info("Restart the H.264 encoder to generate an I-Frame.");
                    stopEncoder();
                    startEncoder(frameWidth, frameHeight);
                    grabExtraFrame();
                }

                thisFrame = encoder.encodeFrame(this, this, 16);

                // Kept for updateFrameTiming, which uses it to widen the no-wait window.
                availableFrames.set(encoder.getAvailableFrames());
            } catch (final RuntimeException e) {
                LOG.log(Level.SEVERE, "Got exception from H.264 encoder", e);
                host.postResetConnection();
                return sendBlankFrame();
            }

            // Read only after encodeFrame, because setOutputBuffer fills the field during
            // encoding.
            final ByteBuffer outputBuffer = this.outputBuffer;
            if (outputBuffer == null) {
                LOG.severe("Encoder provided no data buffer");
                host.postResetConnection();
                return sendBlankFrame();
            } else if (keyFrameNeeded && thisFrame != FrameType.FRAME_TYPE_IFRAME_AND_PS) {
                LOG.severe("Encoder did not provide an I-frame when requested");
                host.postResetConnection();
                return sendBlankFrame();
            } else if (
                thisFrame != FrameType.FRAME_TYPE_IFRAME_AND_PS && thisFrame != FrameType.FRAME_TYPE_PFRAME) {
                LOG.severe("Got unknown frame type from encoder: " +
                    (thisFrame == null ? "NULL" : thisFrame));
                host.postResetConnection();
                return sendBlankFrame();
            } else if (validateNalus && !NaluValidator.validate(outputBuffer, thisFrame)) {
                LOG.severe("NALUs from encoder failed check. Ending connection.");
                host.postResetConnection();
                return sendBlankFrame();
            } else {
                // Both flags are cleared only once a frame has passed every check.
                keyFrameNeeded = false;
                frameRequested = false;

                // 0: P-frame, 2: I-frame
                final int encodedFrameType = thisFrame == FrameType.FRAME_TYPE_PFRAME
                ? 0
                : 2;

                // The return value counts the 16-byte header plus the payload.
                return writeFrameHeader(encodedFrameType, frameWidth, frameHeight);
            }

        } catch (final RuntimeException e) {
            // Logged here and then rethrown so the native caller still sees the failure.
            LOG.log(Level.SEVERE, "Throwing exception into JNI layer", e);
            throw e;
        }
    }

    @Override
    public void flush()
    {
        // Called by the SDK to signify the end of a frame
        if (outputBuffer != null)
        {
            LOG.severe("Rectangle still pending at end");
            throw new RuntimeException("Rectangle still pending at end");
        }
    }

    @Override
    public int getHandle()
    {
        return 0;
    }

    @Override
    public void setOffset(final long width, final long height)
    {
        LOG.info(String.format(Locale.US, "Framebuffer resized: %dx%d", width, height));
        // blit compares each incoming rectangle against these values. The long sizes are narrowed
        // to int.
        framebufferWidth = (int) width;
        framebufferHeight = (int) height;
    }

    @Override
    public void setOutputBuffer(final ByteBuffer byteBuffer)
    {
        // Called by the SDK to signify the start of a frame and provide the byte buffer for the encoder to write that frame into
        if (!byteBuffer.isDirect())
        {
            LOG.severe("Non-direct ByteBuffer provided to SDK");
            throw new RuntimeException("Non-direct ByteBuffer provided to SDK");
        }
        if (byteBuffer.limit() - byteBuffer.position() < 16)
        {
            LOG.severe("The provided buffer is smaller than the required number of reserved bytes");
            throw new RuntimeException("The provided buffer is smaller than the required number of reserved bytes");
        }

        outputBuffer = byteBuffer;
    }

    @Override
    public void setEnabled(final boolean enabled)
    {
        // Called when framebuffer blanking changes
        LOG.info("Framebuffer blanking changed: " + enabled);
        blanked = enabled;
    }

    @Override
    public boolean isSupported(final int encoding)
    {
        // H.264 encoding ('H264')
        return encoding == 1211250228;
    }

    @Override
    public boolean setMode(final int encoding, final int width, final int height)
    {
        LOG.info(String.format(Locale.US,
                                "Querying support for encoding %d, resolution %dx%d",
                                encoding,
                                width,
                                height));

        if (!isSupported(encoding))
        {
            return false;
        }

        try
        {
            // This must pick the same level as startEncoder, or a supported mode could fail to
            // start.
            final int level = host.isLargeResolution() ? 41 : 31;

            return encoder.isConfigurationSupported(width, height, level, CodecProfileLevel.AVCProfileBaseline);
        }
        catch (final RuntimeException e)
        {
            LOG.log(Level.SEVERE, "Resolution query caused exception", e);
            throw e;
        }
        
    }

    @Override
    public Priority getPriority(int encoding)
    {
        return Priority.HIGHEST;
    }

    public ScaledSize createEncoderConfig(int w, int h, int level, int profile)
    {
        return encoder.createEncoderConfig(w, h, level, profile);
    }

    @Override
    public void release()
    {
        // Called by the SDK when it is deselecting this encoder
        
        LOG.info("Encoder deselected");
        // Order: blank the screen, deselect, then tear down the encoder.
        host.reblankScreen();
        selected = false;
        stopEncoder();
    }

    @Override
    public ScalingMode getScalingMode(int encoding) {
        return ScalingMode.FULLSCREEN;
    }

    @Override
    public ByteBuffer getBuffer() {
        // Returns null when no frame is pending. Clearing the field lets the next blit and flush
        // see that the frame was collected.
        ByteBuffer result = null;

        if (outputBuffer != null) {

            // The host blank state is refreshed only while blanking is on.
            if (blanked) {
                host.countBlankedFrame();
            }

            try {
                result = outputBuffer;
            } finally {
                outputBuffer = null;
            }

        }

        return result;

    }

    /**
     * Precondition: the encoder is stopped, otherwise this throws. On failure the error is logged
     * and cleanUp runs, which also clears selection, blanking and the transform.
     */
    public final void startEncoder(int width, int height) {
        if (encoderRunning) {
            throw new RuntimeException("Encoder already running");
        }

        LOG.info(String.format(Locale.US, "Starting encoder: %dx%d", width, height));

        keyFrameNeeded = true;
        pixelBuffer = host.getFramebufferBuffer();

        // Passing null clears any earlier surface. The reply decides whether this session uses
        // direct capture or the pixel buffer.
        directCapture = setDirectCaptureSurface(null);
        LOG.info("Direct capture status: " + directCapture);

        final int level = host.isLargeResolution() ? 41 : 31;

        try  {
            final Surface surface = encoder.start(width, height, level, CodecProfileLevel.AVCProfileBaseline);

            // Set straight after start, so if a later step fails, cleanUp's stopEncoder still
            // calls encoder.stop.
            encoderRunning = true;
            eglSurface = new EglWindowSurface(surface);
            eglSurface.makeCurrent();

            final GlRenderer.Builder glRendererBuilder = new GlRenderer.Builder();
            glRendererBuilder.setDirectCapture(directCapture);
            renderer = glRendererBuilder.build();

            if (directCapture) {
                // Set up the surface texture that receives the directly captured frames.
                surfaceTexture = new SurfaceTexture(renderer.getTexture().getId(), false);
                this.surface = new Surface(surfaceTexture);
                AtomicInteger counter = new AtomicInteger(0);

                // Atomically update frameSignal, starting from a fresh counter.
                frameSignal.set(counter);

                surfaceTexture.setDefaultBufferSize(width, height);

                // The listener only uses its local reference to the counter.
                surfaceTexture.setOnFrameAvailableListener(
                    new SurfaceTexture.OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(final SurfaceTexture st) {
                            // Locks the same monitor waitForFrame waits on, so the increment and
                            // the wake-up are seen together.
                            synchronized (counter) {
                                counter.incrementAndGet();
                                counter.notifyAll();
                            }
                        }
                    }
                );

                // The surface is handed over only after the listener is installed, so no captured
                // frame goes uncounted.
                setDirectCaptureSurface(this.surface);
            }

            // These are set only once setup is complete. A failure above leaves running and
            // frameRequested as stopEncoder left them.
            running.set(true);
            frameRequested = true;
            restartPending = false;

            // Recorded for restartIfChanged to compare against.
            frameWidth = width;
            frameHeight = height;
        } catch (DetailedException e) {
            LOG.log(Level.SEVERE, "Got exception while starting encoder", e);
            cleanUp();
        }
        catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Got exception while starting encoder", e);
            cleanUp();
        }

    }

    @Override
    public void setRotation(int encoding)
    {
        LOG.info("Encoder selected (encoding " + encoding + ")");
        // release clears this flag again.
        selected = true;
    }

    /**
     * Passes the direct capture surface to the server.
     *
     * @param surface The surface to capture into, or null.
     * @return Whether the server accepted the surface.
     */
    public final boolean setDirectCaptureSurface(final Surface surface)
    {
        final Bundle args = new Bundle();
        // A null surface tells the server to stop capturing into a surface.
        args.putParcelable("surface", surface);

        try
        {
            final Bundle reply = host.customRequest("com.lantarex.setDirectCaptureSurface", args);
            if (reply == null)
            {
                LOG.log(Level.WARNING, "Set direct capture failed: null result");
                return false;
            }

            final int err = reply.getInt("err");
            // Only err 0 counts as acceptance; a null reply or an exception also gives false.
            if (err != 0)
            {
                LOG.log(Level.WARNING, "Set direct capture failed: error " + err);
                return false;
            }
            return true;
        }
        catch (final CodedException e)
        {
            LOG.log(Level.WARNING, "Set direct capture failed: exception", e);
            return false;
        }
    }

    @Override
    public void setQuality(int flags) {
        LOG.info("Framebuffer transformation changed: " + flags);
        // Bit 0x01 means greyscale, 0x02 a vertical flip and 0x04 a horizontal flip; for example
        // 0x06 flips both ways. The flags apply only when drawing from the pixel buffer.
        transform = flags;
    }

    @Override
    public boolean grabExtraFrame() {

        try {
            LOG.info("Extra screen grab triggered");
            // Failures are reported as false rather than thrown.
            grabFrame();
        } catch (final RuntimeException  e) {
            LOG.log(Level.SEVERE, "Extra screen grab failed", e);
            return false;
        } catch (DetailedException e) {
            LOG.log(Level.SEVERE, "Extra screen grab failed", e);
            return false;
        }

        return true;
    }

    /**
     * Check if the SDK gave us enough reserved buffer to write the frame.
     * Write the frame header in the reserved 16 bytes preceding the the start
     * of frame data:
     * frame payload size: U32
     * frame encoding: U32 (0: P-frame, 2: I-frame)
     * frame width: U32
     * frame height: U32
     *
     * @param frameEncoding   Frame encoding type
     * @param frameWidth      Frame width
     * @param frameHeight     Frame height
     * @return The number of bytes from the buffer position to its limit
     */
    public final int writeFrameHeader(final int frameEncoding, final int frameWidth, final int frameHeight)
    {
        final int initialPosition = outputBuffer.position();
        final int outputCapacity = outputBuffer.limit() - initialPosition;
        // Example: position 0 and limit 1016 give a payload size of 1000 and a return value of
        // 1016.
        final int frameSize = outputCapacity - 16;

        if (frameSize < 0)
        {
            throw new RuntimeException("Not enough space for header");
        }
        // The four ints are written in the buffer's own byte order.
        outputBuffer.putInt(frameSize);
        outputBuffer.putInt(frameEncoding);
        outputBuffer.putInt(frameWidth);
        outputBuffer.putInt(frameHeight);

        // The position is restored so the header stays inside the readable range handed back
        // through getBuffer.
        outputBuffer.position(initialPosition);

        return outputCapacity;
    }


    /**
     * Ensure we're initialised with the right values. Also clears restartPending.
     */
    public final void restartIfChanged(int width, int height)
    {
        // stopEncoder zeroes frameWidth and frameHeight, so after a failed start the next call
        // always retries.
        if (restartPending || !encoderRunning || frameWidth != width || frameHeight != height)
        {
            stopEncoder();
            startEncoder(width, height);

            restartPending = false;
        }
    }

    public boolean hasFrameSignal() {
        return (frameSignal.get() != null);
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void requestRestart()
    {
        restartPending = true;
    }

    public boolean isRunning()
    {
        return running.get();
    }

    public void requestKeyFrame()
    {
        keyFrameNeeded = true;
    }
    /**
     * Optionally wait for a new frame, and count the waits that got none.
     */
    public void updateFrameTiming(boolean acquire) {
        if (!acquire) {
            return;
        }

        // Example: with 2 frames available the limit is 7. Misses 0 to 2 wait 20 ms, misses 3 to 6
        // only poll, and 7 or more wait 1000 ms.
        final int longWaitLimit = availableFrames.get() + LONG_WAIT_MISS_MARGIN;

        final int timeoutMsec;

        if (missedFrameWaits < SHORT_WAIT_MISSES) {
            timeoutMsec = SHORT_WAIT_MSEC;
        } else if (missedFrameWaits < longWaitLimit) {
            timeoutMsec = 0;
        } else {
            timeoutMsec = LONG_WAIT_MSEC;
        }

        final boolean success = waitForFrame(timeoutMsec);

        if (!success) {
            // Counts consecutive misses; any frame resets the count to zero.
            missedFrameWaits++;
        } else {
            missedFrameWaits = 0;
        }
    }

    /**
     * Waits up to the given time for a direct capture frame and consumes it.
     *
     * @param timeoutMsec The longest time to wait, in milliseconds.
     * @return Whether a frame was available.
     */
    public final boolean waitForFrame(final int timeoutMsec) {
        // Returns false at once when direct capture is off. Each true result consumes exactly one
        // counted frame.
        final AtomicInteger counter = frameSignal.get();
        if (counter != null) {
            synchronized (counter) {
                // The timeout > 0 guard keeps a zero timeout a pure poll, because Object.wait(0)
                // would block with no limit.
                if (counter.get() < 1 && timeoutMsec > 0) {
                    try {
                        counter.wait(timeoutMsec);
                    } catch (final InterruptedException e) {
                        LOG.log(Level.SEVERE, "Interrupted during direct capture wait", e);
                    }
                }
                // The count is checked again after the single wait, so a wake-up with no frame, or
                // an interrupt, returns false.
                if (counter.get() < 1) {
                    return false;
                }
                counter.decrementAndGet();
                return true;
            }
        }
        return false;
    }

    /**
     * Clean up and release all resources associated with the encoder.
     */
    public void releaseResources()
    {
        cleanUp();
    }

    public int getAvailableFrames() {
        return availableFrames.get();
    }

    /**
     * Stops the encoder and resets its state, including frameWidth and
     * frameHeight.
     */
    public final void stopEncoder() {
        LOG.info("Stopping encoder.");
        // Safe to call repeatedly. encoder.stop runs only if the encoder had started.
        final boolean wasRunning = encoderRunning;

        keyFrameNeeded = true;
        restartPending = false;
        frameRequested = false;
        running.set(false);

        pixelBuffer = null;

        // waitForFrame then returns false straight away, and the old listener's counter is no
        // longer read.
        frameSignal.set(null);

        directCapture = false;

        /* Ensure we reset the image size values for sanity checking
         * when starting the encoder
         */
        frameWidth = 0;
        frameHeight = 0;
        availableFrames.set(0);

        // The capture surface is released before its texture, and the renderer before the EGL
        // surface it draws into.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (eglSurface != null) {
            eglSurface.close();
            eglSurface = null;
        }
        if (wasRunning) {
            try {
                encoder.stop();
            } catch (final RuntimeException e) {
                LOG.log(Level.SEVERE,
                    "Encoder threw exception while stopping", e);
            }
            encoderRunning = false;
        }

    }

    /**
     * Stops the encoder and resets the selection and transform state.
     */
    public final void cleanUp()
    {
        LOG.info("Cleaning up.");
        stopEncoder();

        // Unlike stopEncoder, this also drops the selection, blanking and transform.
        selected = false;

        /* Reset transform changes to default stream state to ensure a clean state on
         * future initialisation.
         */
        blanked = false;
        transform = 0;
    }

    /**
     * Precondition: a started encoder, since renderer and eglSurface are used without null checks.
     */
    public final void grabFrame() throws DetailedException
    {
        // Render into the encoder's surface.
        if (directCapture)
        {
            // Draw fresh frame from VirtualDisplay
            surfaceTexture.updateTexImage();
            if (!blanked) {
                // Gl draws the new frame
                renderer.drawSurfaceTexture(surfaceTexture);
            } else {
                // The texture is still updated above while blanked, so the captured frame is
                // latched and then discarded.
                renderer.clear(0, 0, 0);
            }
        }
        else
        {
            if (!blanked)
            {
                // Apply the transformation flags for this frame.
                boolean flipV = false;
                boolean flipH = false;
                boolean greyscale = false;

                if ((transform & 0x01) != 0) { 
                    greyscale = true;
                }
                if ((transform & 0x02) != 0) { 
                    flipV = true;
                }
                if ((transform & 0x04) != 0) { 
                    flipH = true;
                }
                // blit has already checked that the framebuffer size equals the encoder frame
                // size.
                renderer.drawPixels(pixelBuffer, framebufferWidth, framebufferHeight, greyscale, flipV, flipH);
            }
            else
            {
                // Blank to black.
                renderer.clear(0f, 0f, 0f);
            }
        }

        // Swap to submit the frame to the encoder.
        eglSurface.swapBuffers();
    }

    public final int sendBlankFrame()
    {
        // Send an empty I-frame
        // Reuses the 16-byte blankBuffer: clear() gives position 0 and limit 16, so the payload
        // size is 0 and the return value is 16. The header marks a type-2 frame sized 0x0.
        this.outputBuffer = blankBuffer;
        outputBuffer.clear();
        final int frameType = 2;
        final int frameWidth = 0;
        final int frameHeight = 0;
        return writeFrameHeader(frameType, frameWidth, frameHeight);
    }

}
