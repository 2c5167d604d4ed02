/*
 * A plain mutable holder of an entry's name, type, protocol and flags, none of which are checked.
 */
package unnamed;

public class EntryConfig {
    public String name;
    public int type;
    public int protocol;
    public int flags;
}
