package android.app.enterprise;

/**
 * Stand-in for Samsung's enterprise device manager, which exists only on Samsung devices. On this
 * device the "enterprise_policy" service is absent, so no instance is ever handed out.
 */
public class EnterpriseDeviceManager {
    public ApplicationPolicy getApplicationPolicy() {
        return null;
    }
}
