/*
 * Declares a source of Profile lists for a given Context, where each Profile holds optional
 * include and exclude strings.
 */
package unnamed;

import android.content.Context;

import java.util.List;
import java.util.Optional;

public interface ResourceProvider {

  class Profile {
    public final Optional<String> include;
    public final Optional<String> exclude;

    public Profile(Optional<String> include, Optional<String> exclude) {
      this.include = include;
      this.exclude = exclude;
    }

    /**
     * Has a setter only for exclude, so include stays empty unless its public field is assigned
     * directly before build.
     */
    public static class Builder {
      public Optional<String> include = Optional.empty();
      public Optional<String> exclude = Optional.empty();
      
      public Builder setExclude(String exclude) {
        this.exclude = Optional.of(exclude);
        return this;
      }

      public Profile build() {
        return new Profile(include, exclude);
      }
    }
  }

  List<Profile> getProfiles(Context context);
}
