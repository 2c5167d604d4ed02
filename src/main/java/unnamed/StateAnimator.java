package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.StateSet;

import java.util.ArrayList;

/**
 * Class to manage state animators set via ValueAnimator.
 */
public final class StateAnimator
{
    /**
     * Order is priority: updateState picks the first entry whose spec matches.
     */
    public final ArrayList<StateEntry> stateAnimators = new ArrayList<>();

    public StateEntry currentEntry = null; // Current entry based on the state array
    public ValueAnimator runningAnimator = null; // Currently running animator
    /**
     * Clears runningAnimator only when the ending animator is still the running one, so a late end
     * callback cannot clear a newer animator.
     */
    public final Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter()
    {
        public void onAnimationEnd(Animator animator)
        {
            if (runningAnimator == animator)
                runningAnimator = null;
        }
    };

    /**
     * Entries are appended, so one added earlier wins over a later one matching the same state.
     */
    public void addAnimator(final int[] stateSpec, final ValueAnimator animator)
    {
        final StateEntry stateEntry = new StateEntry(stateSpec, animator);
        animator.addListener(animatorListener);
        stateAnimators.add(stateEntry);
    }

    public final void cancelRunningAnimator()
    {
        if (runningAnimator != null)
        {
            runningAnimator.cancel();
            // runningAnimator will be set to null, thanks to the listener set in addAnimator
            runningAnimator = null;
        }
    }

    public void endRunningAnimator()
    {
        if (runningAnimator != null)
        {
            runningAnimator.end();
            // runningAnimator will be set to null, thanks to the listener set in addAnimator
            runningAnimator = null;
        }
    }

    /**
     * If no entry matches, the running animation is cancelled and none is started. If the same
     * entry still matches, it is not restarted.
     */
    public void updateState(final int[] state)
    {
        StateEntry newEntry = null;

        final int N = stateAnimators.size();
        for (int i = 0; i < N; i++)
        {
            final StateEntry entry = stateAnimators.get(i);
            if (StateSet.stateSetMatches(entry.stateSpec, state))
            {
                newEntry = entry;
                break;
            }
        }

        // We are already running the correct animation
        if (newEntry == currentEntry)
            return;

        // Cancel the running animation since there is a new animation to run
        if (currentEntry != null)
            cancelRunningAnimator();

        // Set the new current entry and start it's animation
        currentEntry = newEntry;

        if (currentEntry != null)
            startAnimator(currentEntry);
    }

    public final void startAnimator(final StateEntry entry)
    {
        runningAnimator = entry.animator;
        runningAnimator.start();
    }

    public static class StateEntry
    {
        public final int[] stateSpec;
        public final ValueAnimator animator;

        public StateEntry(final int[] stateSpec, final ValueAnimator animator)
        {
            this.stateSpec = stateSpec;
            this.animator = animator;
        }
    }
}
