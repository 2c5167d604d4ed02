/*
 * Mutable holder of a name, a type and a domain, with no logic.
 */
package unnamed;

public class RecordSet {
    public String name;
    public String type;
    public String domain;
}
