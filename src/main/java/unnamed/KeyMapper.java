/*
 * Validates a server's key and event configuration against a protocol version, then builds key
 * tables from it. The constructor runs validateConfig first, so a KeyMapper only exists for a
 * configuration that passed. buildRemappedKeys maps every key the server supports to itself. For
 * peers older than 1.3 that support event mapping, it then redirects keys the peer can send onto
 * server keys the peer lacks. collectKeySymbols and buildKeyMaps both go through KEYSET_GROUPS, so
 * the order of groups there fixes the order of the arrays built.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyMapper {

    public static final Logger LOG = Logger.getLogger("MirrorLinkEventManager");

    /** A list of keysets whose keys may be remapped. */
    public static final KeyRange[] KEYSET_GROUPS = {
        KeyRange.KNOB_KEYS, KeyRange.ITU_KEYS, KeyRange.DEVICE_KEYS, KeyRange.FUNCTION_KEYS, KeyRange.MULTIMEDIA_KEYS
    };

    /**
     * Keys which may be remapped. The first key of each row is the key to replace,
     * the following keys are the preferred replacements for it.
     */
    public static final int[][] REMAP_GROUPS = {
          { 0x3000020D, 0x3000020B },
          { 0x3000020F, 0x30000205 },
          { 0x3000020C, 0x3000020A },
          { 0x3000020E, 0x30000202 },
          { 0x3000020A, 0x30000203 },
          { 0x30000000 },
          { 0x30000001 },
          { 0x30000002 },
          { 0x30000005 },
          { 0x30000008 },
          { 0x30000400 },
          { 0x30000401 },
          { 0x30000402 },
          { 0x30000403 },
          { 0x30000404 },
          { 0x30000405 },
          { 0x30000406 },
          { 0x30000407 },
          { 0x30000408 },
          { 0x30000409 },
          { 0x30000200 },
          { 0x30000201 },
          { 0x30000202 },
          { 0x30000203 },
          { 0x30000204 },
          { 0x30000205 },
          { 0x30000206 },
          { 0x30000207 },
          { 0x30000208 },
          { 0x30000209 },
          { 0x3000020B }
        };

    /**
     * Decides whether the 1.3 rules apply in validateConfig and whether buildRemappedKeys remaps
     * anything.
     */
    public final ProtocolVersion version;

    public final ServerEventConfiguration keyboardConfig;

    /**
     * Validation runs before any field is assigned, so a bad configuration throws CodedException
     * and no instance is made.
     */
    public KeyMapper(ProtocolVersion version, ServerEventConfiguration keyboardConfig)
            throws CodedException {
        validateConfig(version, keyboardConfig);
        this.version = version;
        this.keyboardConfig = keyboardConfig;
    }

    /**
     * Returns null for a null input. Otherwise it builds a new configuration that uses the default
     * locale's language and country for both code pairs, and widens four key sets with fixed
     * masks.
     */
    public static ServerEventConfiguration withLocaleAndAlpha(
                                     ServerEventConfiguration keyboardConfig,
                                     Integer alphaKeyboardReplacement) {
        if (keyboardConfig == null) {
            return null;
        }

        // OR only adds bits: keys the input already supports are kept, and the mask bits are
        // always present in the result.
        int knobKeys = keyboardConfig.getKnobKeys() | 0xef;
        int androidDeviceSupportedKeys = keyboardConfig.getDeviceKeys() | 0xf7e0;
        int androidDeviceTriggers = keyboardConfig.getDeviceTriggers() | 0xc08;
        int multimediaSupportedKeys = keyboardConfig.getMultimediaKeys() | 0x3ff;

        int eventFlags = keyboardConfig.getEventFlags();
        int newEventFlags;
        if (alphaKeyboardReplacement != null) {
            // Replaces only the top byte. Example: flags 0x12345678 with replacement 5 give
            // 0x05345678. Only the low 8 bits of the replacement survive the shift by 24.
            newEventFlags = (eventFlags & 0x00FFFFFF) | (alphaKeyboardReplacement << 24);
        } else {
            newEventFlags = eventFlags;
        }

        return new ServerEventConfiguration(
                                Locale.getDefault().getLanguage(),
                                Locale.getDefault().getCountry(),
                                Locale.getDefault().getLanguage(),
                                Locale.getDefault().getCountry(),
                                knobKeys,
                                androidDeviceSupportedKeys,
                                multimediaSupportedKeys,
                                androidDeviceTriggers,
                                newEventFlags);
    }

    /**
     * Checks run in a fixed order and stop at the first failure. Code 60 means a missing or
     * invalid setting, and code 68 means a feature that is not allowed for version 1.3 or later.
     * Below 1.3, only the null check and the two-character code check apply.
     */
    public static void validateConfig(ProtocolVersion version,
            ServerEventConfiguration keyboardConfig)
            throws CodedException {

        if (keyboardConfig == null) {
            throw new CodedException(60);
        }

        // All four codes must be non-null and exactly two characters long. An empty string fails
        // here just as null does.
        if (keyboardConfig.getUiLanguage() == null
                || keyboardConfig.getUiCountry() == null
                || keyboardConfig.getKeyboardLanguage() == null
                || keyboardConfig.getKeyboardCountry() == null
                || keyboardConfig.getUiLanguage().length() != 2
                || keyboardConfig.getUiCountry().length() != 2
                || keyboardConfig.getKeyboardLanguage().length() != 2
                || keyboardConfig.getKeyboardCountry().length() != 2) {
            LOG.severe(
                    "UI and country keyboard/language codes must be exactly two characters long");
            throw new CodedException(60);
        }

        if (version.isAtLeast(ProtocolVersion.MIRRORLINK_1_3)) {
            if (keyboardConfig.supportsItuKeypad()) {
                LOG.log(Level.SEVERE,
                        "ITU Keypad support is deprecated for MirrorLink 1.3 servers.");
                throw new CodedException(68);
            }

            if (keyboardConfig.supportsVirtualKeyboardTrigger()) {
                LOG.log(Level.SEVERE,
                        "Virtual Keyboard Trigger support is deprecated for MirrorLink 1.3 servers.");
                throw new CodedException(68);
            }

            if (keyboardConfig.supportsKeyEventListing()) {
                LOG.log(Level.SEVERE,
                        "Key Event Listing support is deprecated for MirrorLink 1.3 servers.");
                throw new CodedException(68);
            }

            // Event mapping is required rather than forbidden, so this check throws when the
            // feature is absent.
            if (!keyboardConfig.supportsEventMapping()) {
                LOG.log(Level.SEVERE,
                        "MirrorLink 1.3 servers must support event mapping");
                throw new CodedException(60);
            }

            int knobKeys = keyboardConfig.getKnobKeys();
            // Every bit of 0x8b must be set. Example: 0x0b & 0x8b gives 0x0b, which is not 0x8b,
            // so the check fails.
            if ((knobKeys & 0x8b) != 0x8b) {
                LOG.log(Level.SEVERE,
                        "MirrorLink 1.3 Servers must support the following Knob Key events:");
                LOG.log(Level.SEVERE,
                        "    Z axis push");
                LOG.log(Level.SEVERE,
                        "    X axis shift");
                LOG.log(Level.SEVERE,
                        "    Y axis shift");
                LOG.log(Level.SEVERE,
                        "    Z axis rotate");

                LOG.log(Level.SEVERE,
                        "Supported knob keys: " + knobKeys);

                throw new CodedException(60);
            }

            int deviceKeys = keyboardConfig.getDeviceKeys();
            // Only the single bit 0x1000 is required here; other device keys are not checked.
            if ((deviceKeys & 0x1000) ==  0) {
                LOG.log(Level.SEVERE,
                        "MirrorLink 1.3 Servers must support the backward device key.");

                LOG.log(Level.SEVERE,
                        "Supported device keys: " + deviceKeys);

                throw new CodedException(60);
            }
        }
    }

    /**
     * Returns true as soon as any group in KEYSET_GROUPS contains the keysym. A key outside every
     * group is not mappable.
     */
    public static boolean isMappableKeysym(int keysym) {
        for (KeyRange group : KEYSET_GROUPS) {
            if (group.contains(keysym)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null map fails with code 60. Every key is checked before anything is built, so one bad key
     * rejects the whole map and is logged in hex. The result holds one array per group, at the
     * same index as in KEYSET_GROUPS, each built by that group's toArray.
     */
    public static int[][] buildKeyMaps(Map<Integer, Integer> remappedSet) throws
            CodedException {
        if (remappedSet == null) {
            throw new CodedException(60);
        }

        for (int k : remappedSet.keySet()) {
            if (!isMappableKeysym(k)) {
                LOG.severe(String.format(Locale.US,
                        "Mapping of key symbol 0x%08x attempted - " +
                        "this is not a mappable high MirrorLink keysym.", k));
                throw new CodedException(60);
            }
        }

        int[][] keyMaps = new int[KEYSET_GROUPS.length][];

        for (int i = 0; i < keyMaps.length; i++) {
            keyMaps[i] = KEYSET_GROUPS[i].toArray(remappedSet);
        }

        return keyMaps;
    }

    /**
     * Builds a map from MirrorLink high keysym to MirrorLink high keysym (with
     * duplicate mapping allowed).
     *
     * <p>
     * Keys are only remapped for versions below MirrorLink 1.3.
     * </p>
     *
     * @param clientConfig
     *            the peer's supported key events
     * @return mapped Key Remapping
     */
    public Map<Integer, Integer> buildRemappedKeys(ClientEventConfiguration clientConfig) {
        // Keys are keysyms the peer sends, and values are the server keysyms they become. Identity
        // entries are written first, and a remap overwrites one of them.
        final Map<Integer, Integer> remappedKeys = new HashMap<Integer, Integer>();

        //Without event mapping support we return an empty remapped keys map.
        if (!keyboardConfig.supportsEventMapping())
            return remappedKeys;


        Set<Integer> supported = collectKeySymbols(keyboardConfig);
        for (Integer key : supported) {
            remappedKeys.put(key, key);
        }

        if (version.isAtLeast(ProtocolVersion.MIRRORLINK_1_3)) {
            return remappedKeys;
        }

        // clientConfig is first used here, so it is only read when the server supports event
        // mapping and the version is below 1.3.
        if (!clientConfig.supportsEventMapping()) {
            return remappedKeys;
        }


        Set<Integer> capable = collectKeySymbols(clientConfig);
        // Rows are processed in table order, so an earlier row can claim a replacement key that a
        // later row would also want. Single-entry rows have no listed replacements and go straight
        // to the fallback.
        for (int[] remapGroup : REMAP_GROUPS) {

            int master = remapGroup[0];
            if (supported.contains(master)) {
                if (!capable.contains(master)) {
                    //For all the keys that are supported here
                    //but not by the peer we find a replacement key.

                    boolean foundARemapForMasterKey = false;
                    //Try and find a remap from the additional permitted keys.
                    for (int i = 1; i < remapGroup.length; ++i) {
                        int slave = remapGroup[i];
                        Integer currentRemap = remappedKeys.get(slave);

                        // A replacement is free if it has no entry or still maps to itself.
                        // Example: the row { 0x3000020D, 0x3000020B }, with the peer able to send
                        // 0x3000020B and that key still mapped to itself, gives 0x3000020B →
                        // 0x3000020D.
                        if (capable.contains(slave) && ((currentRemap==null) || (currentRemap == slave))) {
                            remappedKeys.put(slave, master);
                            foundARemapForMasterKey=true;
                            LOG.info("Remapped the key 0x"
                                    + Integer.toHexString(slave) + " to "
                                    + "0x" + Integer.toHexString(master));

                            break;
                        }
                    }

                    if (!foundARemapForMasterKey) {
                        //In the event that we cant find a suitable remapping for the
                        //master key then we remap the first free key of the extra
                        //range, limited by the key count the peer reports.
                        int remapLength = clientConfig.getKeySymbolCount();
                        // Scans 0x30000300 + n for n below the peer's key-symbol count and claims
                        // the first free key. This does not check whether the peer's own key set
                        // contains that key. If the count is zero or negative, or every key is
                        // taken, the master key stays unmapped.
                        for (int nextUnmappedKey = 0; nextUnmappedKey < remapLength; ++nextUnmappedKey) {
                            int additionalExtraKey = 0x30000300 + nextUnmappedKey;

                            Integer remapKey = remappedKeys.get(additionalExtraKey);

                            if (remapKey == null || remapKey == additionalExtraKey) {
                                remappedKeys.put(additionalExtraKey, master);
                                LOG.info("Remapped the key 0x"
                                        + Integer.toHexString(additionalExtraKey) + " to "
                                        + "0x" + Integer.toHexString(master));
                                break;
                            }
                        }
                    }
                }
            }
        }


        return remappedKeys;
    }

    /**
     * Returns a new set holding the union of every group's keys, taken from either the server or
     * the client configuration.
     */
    public final Set<Integer> collectKeySymbols(KeyState config) {
        final HashSet<Integer> keys = new HashSet<Integer>();
        for (KeyRange group : KEYSET_GROUPS) {
            group.collect(keys, config);
        }
        return keys;
    }

}
