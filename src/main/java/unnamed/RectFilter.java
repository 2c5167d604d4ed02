/*
 * Single-method predicate over a rect's encoding and flags.
 */
package unnamed;

/**
 * Decides whether a rect of the given encoding is filtered under the given flags (see
 * RectFilterSet).
 */
public interface RectFilter {
    boolean matches(int encoding, int flags);
}
