package unnamed;

/**
 * A record created by Advertiser.createEntry.
 */
public interface Entry {
}
