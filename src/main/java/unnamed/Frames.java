/*
 * Holds one static Feature slot for each frame kind and one for screen capture, all shared across
 * the program as class fields. None is given a value here, so every read yields null until some
 * code stores one, and any use that dereferences a slot needs a null test first. The fields are
 * not final, so they are not compile-time constants and can change at run time: each reader sees
 * whatever was stored last.
 */
package unnamed;

/**
 * The built-in licence feature catalogue and the screen capture feature. Their keys and data
 * are vendor values that this program does not hold: every constant stays unset (null).
 */
public class Frames
{
    public static Feature FrameKind0;

    public static Feature FrameKind1;

    public static Feature FrameKind2;

    public static Feature FrameKind3;

    public static Feature FrameKind4;

    public static Feature FrameKind5;

    public static Feature FrameKind6;

    public static Feature FrameKind7;

    public static Feature FrameKind8;

    public static Feature FrameKind9;

    public static Feature FrameKind10;

    public static Feature FrameKind11;

    public static Feature FrameKind12;

    public static Feature FrameKind13;

    public static Feature FrameKind14;

    public static Feature FrameKind15;

    public static Feature FrameKind16;

    public static Feature FrameKind17;

    public static Feature FrameKind18;

    public static Feature FrameKind19;

    public static Feature FrameKind20;

    public static Feature FrameKind21;

    public static Feature FrameKind22;

    public static Feature FrameKind23;

    public static Feature FrameKind24;

    public static Feature FrameKind25;

    public static Feature FrameKind26;

    public static Feature FrameKind27;

    public static Feature FrameKind28;

    public static Feature FrameKind29;

    public static Feature FrameKind30;

    public static Feature FrameKind34;

    public static Feature FrameKind250;

    public static Feature FrameKind284;

    public static Feature FrameKind285;

    public static Feature FrameKind356;

    public static Feature FrameKind448;

    /**
     * Differs from the numbered kinds only by name; it is typed and left unset the same way.
     */
    public static Feature SCREEN_CAPTURE;
}
