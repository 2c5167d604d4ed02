/*
 * Holds an int progression and hands out an iterator over it. The constructor rejects a step of
 * zero or Integer.MIN_VALUE, and stores as last the final value actually reached from first by
 * whole steps, so the iterator walks first, first + step, and so on up to last.
 */
package unnamed;

import kotlin.collections.IntIterator;
import kotlin.internal.ProgressionUtilKt;

/**
 * An arithmetic progression from first to last with a non-zero step.
 */
public class IntProgression implements java.lang.Iterable<java.lang.Integer>
{
    public final int first;

    public final int last;

    public final int step;

    public IntProgression(int start, int end, int step) {
        if (step == 0) throw new IllegalArgumentException("Step must be non-zero.");
        if (step == Integer.MIN_VALUE) throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");

        this.first = start;
        // last can differ from end: with start 1, end 10 and step 4 the values are 1, 5 and 9, so
        // last is 9.
        this.last = ProgressionUtilKt.getProgressionLastElement(start, end, step);
        this.step = step;
    }

    public final int getFirst()
    {
        return first;
    }

    public final int getLast()
    {
        return last;
    }

    @Override
    public IntIterator iterator() {
        return new IntRangeIterator(first, last, step);
    }
}
