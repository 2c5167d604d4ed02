/*
 * Shared string helpers: a UTF-8 charset constant and a test for ASCII digits.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringSupport {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * True for a non-empty string of ASCII digits only.
     */
    public static boolean isNumeric(String s) {
        // Digits from other scripts fail, and a null string throws.
        return !s.isEmpty() && s.chars().allMatch(c -> c >= '0' && c <= '9');
    }
}
