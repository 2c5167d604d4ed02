package unnamed;

/**
 * Int progression with step 1.
 */
public final class IntRange extends IntProgression {

    public static final Companion Companion = new Companion();
    /**
     * Empty because the start is greater than the last value.
     */
    public static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int first, int last) {
        super(first, last, 1);
    }

    public static final IntRange empty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Any two empty ranges are equal whatever their bounds, so 1..0 equals 5..2.
            if (!this.isEmpty() || !((IntRange) other).isEmpty()) {
                if (this.getFirst() != ((IntRange) other).getFirst() || this.getLast() != ((IntRange) other).getLast()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Every empty range hashes to -1, which keeps hashCode consistent with equals.
        return this.isEmpty() ? -1 : (this.getFirst() * 31 + this.getLast());
    }

    /**
     * Checks if the range is empty.
     * @return <b>true</b> if the start is greater than the last value, <b>false</b> - if it contains elements.
     */
    public boolean isEmpty() {
        return this.getFirst() > this.getLast();
    }

    @Override
    public String toString() {
        return this.getFirst() + ".." + this.getLast();
    }

    /**
     * Companion object for IntRange
     */
    public static final class Companion {
        public Companion() {
        }

        public final IntRange empty() {
            return IntRange.empty();
        }

    }
}
