package unnamed;

import java.util.List;

/**
 * Implementations receive the activity details and the orientation to apply; either call may fail
 * with a CodedException.
 */
public abstract class OrientationPolicy {

    /**
     * Immutable details of one activity. Only the name is checked; sequence, priority and lock may
     * each be null.
     */
    public static class ActivityInfo2 {
        
        public enum OrientationLock {LANDSCAPE_LOCK_NOT_ALLOWED, PORTRAIT_LOCK_NOT_ALLOWED, ANY_ORIENTATION_LOCK_NOT_ALLOWED }

        public final String activityName;
      
        public final Integer sequence;
      
        public final Integer priority;
      
        public final OrientationLock orientationLock;


        /**
         * Create the details of an activity.
         * 
         * @param activityName The name of the activity. Must not be null.
         * @param sequence     The sequence value of the activity, or {@code null}.
         * @param priority     The priority of the activity.
         * @param orientationLock The orientation lock that is not allowed for this activity.
         */
          public ActivityInfo2(String activityName, Integer sequence,
                               Integer priority, OrientationLock orientationLock)
          {
              // A null name is rejected here so the name getter never returns null.
              if (activityName == null)
              {
                  throw new IllegalArgumentException("null activity name");
              }
              this.activityName = activityName;
              this.sequence = sequence;
              this.priority = priority;
              this.orientationLock = orientationLock;
          }

          public String getActivityName()
          {
              return activityName;
          }

          public OrientationLock getOrientationLock()
          {
              return orientationLock;
          }

          public Integer getPriority()
          {
              return priority;
          }

          public Integer getSequence()
          {
              return sequence;
          }
    }

    /**
     * Implementations may be handed an empty list.
     */
    public abstract void setExemptActivities(List<ActivityInfo2> activities) throws CodedException;
    public abstract void requestLockState(int orientation) throws CodedException;   
}
