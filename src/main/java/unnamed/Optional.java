package unnamed;

@SuppressWarnings("OptionalUsedAsFieldOrParameterType")
public class Optional<T> {

    public T value;

    /**
     * Shared by every call to empty(), so its value must never be assigned.
     */
    public static final Optional<?> empty = new Optional<>();

    public Optional() {
        value = null;
    }

    public Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> empty() {
        @SuppressWarnings("unchecked")
        Optional<T> empty = (Optional<T>) Optional.empty;
        return empty;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public static <T> Optional<T> wrap(T value) { return value == null ? Optional.<T>empty() : new Optional<>(value); }

    public boolean contains(T desiredValue) {
        if (value == null) {
            return false;
        } else {
            // Uses the held value's equals. An empty Optional contains nothing, not even null.
            return value.equals(desiredValue);
        }
    }

    public boolean isPresent() {
        return value != null;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public T orElse(T other) {
        return isPresent() ? value : other;
    }

    public T get() {
        if (!isPresent()) {
            throw new IllegalStateException("Optional has no value");
        }
        return value;
    }

    @Override
    public String toString() {
        return isPresent() ? get().toString() : "<EMPTY>";
    }
}
