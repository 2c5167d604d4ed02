/*
 * Holds one shared EncryptedMessageProvider as the default ResourceProvider.
 */
package unnamed;

public class DefaultHolder {

    public static final ResourceProvider instance = new EncryptedMessageProvider();

}
