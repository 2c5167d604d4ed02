/*
 * Styleable array whose ORIENTATION_INDEX entry is the platform orientation attribute.
 */
package unnamed;

public final class OrientationAttrs {

	public static final int ORIENTATION_INDEX = 0;

	public static final int[] orientationStyleable = { android.R.attr.orientation };
	
}
