package android.app.enterprise;

import java.util.List;

/**
 * Stand-in for Samsung's application policy. Without Samsung's service nothing is monitored.
 */
public class ApplicationPolicy {
    public boolean addPackagesToFocusMonitoringList(List<String> packages) {
        return false;
    }
}
