package unnamed;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {
    public final int step;
    public final int end;
    public boolean hasMore;
    public int current;

    @Override
    public boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public int nextInt() {
        int value = this.current;
        // Iteration stops only when current equals end.
        if (value == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
            return value;
        }

        this.current = step + value;
        return value;
    }

    /**
     * End is inclusive: start 1, end 5, step 2 yields 1, 3, 5. If start is already past end in the
     * step's direction, the iterator starts empty.
     */
    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        boolean z = true;
        if (this.step > 0 ? start > end : start < end) {
            z = false;
        }
        this.hasMore = z;
        this.current = !this.hasMore ? end : start;
    }
}
