package unnamed;

/**
 * Handed to the core by class only.
 */
public class HandlerType {
}
