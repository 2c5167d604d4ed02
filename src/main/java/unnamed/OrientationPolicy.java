package unnamed;

import java.util.List;

/**
 * Implementations receive the activity details and the orientation to apply; either call may fail
 * with a CodedException.
 */
public abstract class OrientationPolicy {

    /**
     * Immutable details of one activity. Only the name is checked; minVersion, maxVersion and lock may
     * each be null.
     */
    public static class ExemptActivity {
        
        public enum OrientationLock {LANDSCAPE_LOCK_NOT_ALLOWED, PORTRAIT_LOCK_NOT_ALLOWED, ANY_ORIENTATION_LOCK_NOT_ALLOWED }

        public final String activityName;
      
        public final Integer minVersion;
      
        public final Integer maxVersion;
      
        public final OrientationLock orientationLock;


        /**
         * Create the details of an activity.
         * 
         * @param activityName The name of the activity. Must not be null.
         * @param minVersion   The lowest package version exempted, or {@code null}.
         * @param maxVersion   The highest package version exempted, or {@code null}.
         * @param orientationLock The orientation lock that is not allowed for this activity.
         */
          public ExemptActivity(String activityName, Integer minVersion,
                               Integer maxVersion, OrientationLock orientationLock)
          {
              // A null name is rejected here so the name getter never returns null.
              if (activityName == null)
              {
                  throw new IllegalArgumentException("null activity name");
              }
              this.activityName = activityName;
              this.minVersion = minVersion;
              this.maxVersion = maxVersion;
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

          public Integer getMaxVersion()
          {
              return maxVersion;
          }

          public Integer getMinVersion()
          {
              return minVersion;
          }
    }

    /**
     * Implementations may be handed an empty list.
     */
    public abstract void setExemptActivities(List<ExemptActivity> activities) throws CodedException;
    public abstract void requestLockState(int orientation) throws CodedException;   
}
