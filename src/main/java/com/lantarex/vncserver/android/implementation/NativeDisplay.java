package com.lantarex.vncserver.android.implementation;

import java.nio.ByteBuffer;

import unnamed.ComponentWatcher.Priority;
import unnamed.ScalingMode;

/**
 * An external encoder as the native core calls it: it selects the encoder for an encoding
 * (isSupported, setMode, setRotation), tells it the frame size, blanking and transform (setOffset,
 * setEnabled, setQuality), has it produce each frame (blit, then getBuffer, then flush), and
 * deselects it (release).
 */
public interface NativeDisplay
{
    int blit(long w, long h, long i, long j, int format, int flags);

    void flush();

    int getHandle();

    void setOffset(long width, long height);

    void setEnabled(boolean enabled);

    boolean isSupported(int encoding);

    boolean setMode(int encoding, int width, int height);

    Priority getPriority(int encoding);

    void release();

    ScalingMode getScalingMode(int encoding);

    ByteBuffer getBuffer();

    void setRotation(int encoding);

    void setQuality(int flags);
}
