/*
 * Holds a service's name, type and domain as plain public fields that callers set directly.
 */
package unnamed;

public class ServiceInfo {
    public String name;
    public String type;
    public String domain;
}
