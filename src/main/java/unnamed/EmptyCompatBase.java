package unnamed;

/**
 * Adds nothing to CompatBase and behaves exactly like it.
 */
public class EmptyCompatBase extends CompatBase {
}
