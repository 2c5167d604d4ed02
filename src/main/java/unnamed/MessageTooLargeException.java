/*
 * A checked exception carrying only a message, with no fields of its own.
 */
package unnamed;

public class MessageTooLargeException extends Exception {
    public MessageTooLargeException(String message) {
        super(message);
    }
}
