/*
 * Kotlin IntIterator over start..end by step, ascending for a positive step and descending
 * otherwise.
 */
package unnamed;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {
    public final int step;
    public final int finalElement;
    public boolean hasNext;
    public int next;

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Iteration stops only when next equals finalElement.
        if (value == this.finalElement) {
            if (!this.hasNext) {
                throw new NoSuchElementException();
            }
            this.hasNext = false;
            return value;
        }

        // Because of this, end must be reachable from start in whole steps: 1 to 7 by 2 yields 1,
        // 3, 5, 7.
        this.next = step + value;
        return value;
    }

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.finalElement = end;
        // The range is empty when start lies beyond end in the step's direction, for example 5 to
        // 1 with step 2.
        this.hasNext = !(this.step > 0 ? start > end : start < end);
        // An empty iterator parks next at end; nextInt then throws because hasNext is false.
        this.next = !this.hasNext ? end : start;
    }
}
