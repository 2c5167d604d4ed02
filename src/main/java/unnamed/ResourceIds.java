/*
 * Holds a single integer resource identifier assigned once in a static initializer.
 */
package unnamed;

public final class ResourceIds {

    public static final int resourceId;

    static {
        resourceId = 2130968736;
    }
}
