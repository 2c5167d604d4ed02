/*
 * A nested value class with public mutable fields, so its type, start and count can be rewritten
 * in place; e.g. moving item 3 to 7 is Operation(8, 3, 7, data).
 */
package unnamed;

/**
 * Holds the adapter update operation that {@link OpTransformer} reorders.
 */
public class OpHelper {

    /**
     * Type 1 adds, 2 removes, 4 updates and 8 moves; for a move, count is the target position.
     */
    public static class Operation {
        public int type;
        public int start;
        public int count;
        public Object data;

        public Operation(int type, int start, int count, Object data) {
            this.type = type;
            this.start = start;
            this.count = count;
            this.data = data;
        }
    }
}
