/*
 * Checked exception whose message is the title and message joined by a colon.
 */
package unnamed;

public class DetailedException extends Exception {
    public DetailedException(String title, String message) {
        super(new StringBuilder(title).append(": ").append(message).toString());
    }
}
