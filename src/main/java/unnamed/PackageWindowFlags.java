/*
 * Ignores its argument, even null, and returns 0 for every package.
 */
package unnamed;

/**
 * Window flags reported with an app's details. No package has flags of its own in this program,
 * so every package gets 0.
 */
public class PackageWindowFlags {
    public static int getWindowFlags(String packageName) {
        return 0;
    }
}
