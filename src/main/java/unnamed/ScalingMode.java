/*
 * Single-value enum; FULLSCREEN is the only mode.
 */
package unnamed;

/**
 * How the native core scales frames for an external encoder.
 */
public enum ScalingMode
{
    FULLSCREEN
}
