package unnamed;

import java.util.List;

import unnamed.OpHelper.Operation;

/**
 * Reorders lists of {@link Operation}s so that operations of type 8 end up after all other operations,
 * adjusting the positions of each swapped pair.
 */
public class OpTransformer {

    /**
     * Creates and recycles operations for the transform methods.
     */
    public interface OpFactory {
        /**
         * Creates an operation with the given parameters.
         */
        public Operation obtainUpdateOp(int type, int srcStart, int length, Object data);
        /**
         * Hands back an operation that has been removed from the list.
         */
        public void recycleUpdateOp(Operation op);
    }

    public final OpFactory factory;

    public OpTransformer(OpFactory factory) {
        this.factory = factory;
    }

    /**
     * Finds the last operation of type 8 that is followed by an operation of another type.
     * 
     * @param ops the operation list. 
     * @return the position of that operation, or -1 if there is none.
     */
    public final int getLastMoveOutOfOrder(List<Operation> ops) {
        // Scans from the end, so the returned index is always directly followed by an operation of
        // another type. Any type 8 in between would have been returned first.
        int pos = ops.size() - 1;
        boolean foundNonMove = false;
        while (pos >= 0) {
            if (ops.get(pos).type == 8) {
                if (foundNonMove) {
                    return pos;
                }
            } else {
                foundNonMove = true;
            }
            pos--;
        }
        return -1;
    }

    /**
     * Swaps operations until no operation of type 8 precedes an operation of another type.
     * 
     * @param ops the operation list.
     */
    public void reorderOps(List<Operation> ops) {
        int moveIndex;
        // The whole list is rescanned after every swap, because a swap can create a new type 8
        // pair earlier in the list.
        while ((moveIndex = getLastMoveOutOfOrder(ops)) != -1) {
            swapMoveOp(ops, moveIndex, moveIndex + 1);
        }
    }

    /**
     * Swaps the two operations and modifies their positions, so they can be applied one after the other.
     * @param first The index of the first operation in the pair.
     * @param second The index of the second operation in the pair.
     */
    public final void swapMoveOp(List<Operation> ops, int first, int second) {
        Operation firstOp = ops.get(first);
        Operation secondOp = ops.get(second);

        // Only second operations of types 2, 1 and 4 change the list; for any other type it is
        // left as is.
        switch (secondOp.type) {
        case 2:
            swapMoveRemove(ops, first, firstOp, second, secondOp);
            break;

        case 1:
            swapMoveAdd(ops, first, firstOp, second, secondOp);
            break;

        case 4:
            swapMoveUpdate(ops, first, firstOp, second, secondOp);
            break;
        }
    }

    /**
     * Swaps a type 8 operation with a following type 1 operation. The type 8 operation's start and
     * count are both positions and are shifted by the inserted count.
     */
    public final void swapMoveAdd(List<Operation> ops, int first, Operation firstOp, int second, Operation secondOp) {
        // delta is computed from the unshifted secondOp.start and added only at the end, so
        // every comparison uses the original value. Example: firstOp start 2, count 5 and
        // secondOp start 4, count 3 give delta +1, firstOp.count 8 and secondOp.start 5.
        int delta = 0;
        if (firstOp.count < secondOp.start)
            delta--;
        if (firstOp.start < secondOp.start)
            delta++;

        if (secondOp.start <= firstOp.start)
            firstOp.start += secondOp.count;
        if (secondOp.start <= firstOp.count)
            firstOp.count += secondOp.count;

        secondOp.start += delta;

        ops.set(first, secondOp);
        ops.set(second, firstOp);
    }

    // Handles a second operation of type 4; parts of its range may be split off into new operations
    public void swapMoveUpdate(List<Operation> ops, int first, Operation firstOp, int second, Operation secondOp) {
        Operation recoveryOp = null, splitOp = null;

        if (firstOp.count < secondOp.start) {
            secondOp.start--;
        }
        else if (firstOp.count < (secondOp.start + secondOp.count)) {
            // The target position lay inside the range. The range loses one element, which comes
            // back as a length-1 type 4 operation at firstOp.start.
            secondOp.count--;

            recoveryOp = factory.obtainUpdateOp(4, firstOp.start, 1, secondOp.data);
        }

        // Compares against secondOp.start after the shift above, so the order of these two
        // adjustments matters.
        if (firstOp.start <= secondOp.start) {
            secondOp.start++;
        }
        else if (firstOp.start < (secondOp.start + secondOp.count)) {
            // Length of the part from firstOp.start to the end. Example: secondOp start 3, count 5
            // and firstOp.start 5 give 3, so the split operation starts at 6 and secondOp keeps 2.
            int splitLength = secondOp.count - (firstOp.start - secondOp.start);
            splitOp = factory.obtainUpdateOp(4, firstOp.start + 1, splitLength, secondOp.data);

            secondOp.count -= splitLength;
        }

        // The type 8 operation always ends up at index second. secondOp is dropped and recycled
        // only if nothing remains of its range.
        ops.set(second, firstOp);

        if (secondOp.count > 0) {
            ops.set(first, secondOp);
        }
        else {
            ops.remove(first);
            factory.recycleUpdateOp(secondOp);
        }

        if (recoveryOp != null) {
            ops.add(first, recoveryOp);
        }
        // Both are inserted at first, so a split operation comes before a recovery operation and
        // both come before secondOp.
        if (splitOp != null) {
            ops.add(first, splitOp);
        }
    }

    /**
     * Swaps a pair whose second operation has type 2.
     *
     * If the second operation exactly covers the range of the first one, the first operation is dropped.
     * If the second operation covers the first one's target position, the first operation becomes
     * a type 2 operation of length 1 and keeps its place.
     * If the first operation's start lies inside the second operation's range, that range is split and
     * the part behind the start is added as a new operation.
     *
     * @param ops The list of operations.
     * @param first The index of the first operation in the pair.
     * @param firstOp The first operation in the pair.
     * @param second The index of the second operation in the pair.
     * @param secondOp The second operation in the pair.
     */
    public void swapMoveRemove(List<Operation> ops, int first, Operation firstOp, int second, Operation secondOp) {
        //
        // Determine the pair's relative relationships
        //

        boolean cancel = false, shuffle = true;

        // Source before target: cancel when the deleted range runs exactly from the source up to
        // the position before the target. Otherwise it must start one after the target and reach
        // the source.
        if (firstOp.start < firstOp.count) {
            shuffle = false;
            if (secondOp.start == firstOp.start && secondOp.count == firstOp.count - firstOp.start) {
                cancel = true;
            }
        } else if (secondOp.start == firstOp.count + 1 && secondOp.count == firstOp.start - firstOp.count) {
            cancel = true;
        }

        //
        // Shift the second operation to account for the first one's target position
        //

        if (firstOp.count < secondOp.start) {
            secondOp.start--;
        }
        else if (firstOp.count < (secondOp.start + secondOp.count)) {
            // Target position lies inside the second operation's range
            secondOp.count--;
            // No swap happens on this path. The first operation stays at index first as a length-1
            // delete.
            firstOp.type = 2;
            firstOp.count = 1;

            if (secondOp.count == 0) {
                ops.remove(second);
                factory.recycleUpdateOp(secondOp);
            }

            return;
        }

        //
        // Shift the second operation to account for the first one's start position
        //

        Operation splitOp = null;

        if (firstOp.start <= secondOp.start) {
            secondOp.start++;
        }
        else if (firstOp.start < (secondOp.start + secondOp.count)) {
            // Start position lies inside the second operation's range, so split that range
            int splitLength = secondOp.start + secondOp.count - firstOp.start;
            // Example: second operation start 3, count 5 and first operation start 5 give 3. The
            // new operation covers 6 onward and the second operation keeps 2.
            splitOp = factory.obtainUpdateOp(2, firstOp.start + 1, splitLength, null);

            secondOp.count = firstOp.start - secondOp.start;
        }

        if (cancel) {
            ops.set(first, secondOp);
            ops.remove(second);
            factory.recycleUpdateOp(firstOp);
            return;
        } else {
            // When the target precedes the source, a position equal to a deleted range's start is
            // not shifted; otherwise it is.
            if (shuffle) {
                if (splitOp != null) {
                    if (firstOp.start > splitOp.start) {
                        firstOp.start -= splitOp.count;
                    }
                    if (firstOp.count > splitOp.start) {
                        firstOp.count -= splitOp.count;
                    }
                }

                if (firstOp.start > secondOp.start) {
                    firstOp.start -= secondOp.count;
                }
                if (firstOp.count > secondOp.start) {
                    firstOp.count -= secondOp.count;
                }
            } else {
                if (splitOp != null) {
                    if (firstOp.start >= splitOp.start) {
                        firstOp.start -= splitOp.count;
                    }
                    if (firstOp.count >= splitOp.start) {
                        firstOp.count -= splitOp.count;
                    }
                }

                if (firstOp.start >= secondOp.start) {
                    firstOp.start -= secondOp.count;
                }
                if (firstOp.count >= secondOp.start) {
                    firstOp.count -= secondOp.count;
                }
            }

            ops.set(first, secondOp);

            // The first operation is only kept if it still moves something
            if (firstOp.start != firstOp.count) {
                ops.set(second, firstOp);
            } else {
                ops.remove(second);
            }
        }

        // Added at first, so it precedes the second operation in the final list.
        if (splitOp != null) {
            ops.add(first, splitOp);
        }
    }

}
