package unnamed;

/**
 * What a bearer says about itself; only logged.
 */
public class BearerInfo {
    public final String name;
    public final String fullName;
    public final String description;
    public final String version;

    public BearerInfo(String name, String fullName, String description, String version) {
        this.name = name;
        this.fullName = fullName;
        this.description = description;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }
}
