/*
 * Moves one network's details between three forms: a Parcel, a string of Base64 fields separated
 * by ';', and a platform WifiNetworkSpecifier. createResult and toNetworkSpecifier both validate
 * through buildSpecifierPair, so any instance returned by createResult or deserialize has passed
 * the specifier builder. The string form holds only the SSID and passphrase, so a BSSID is lost
 * when a value is serialized and deserialized again.
 */
package unnamed;

import android.net.MacAddress;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.nio.charset.StandardCharsets;

/**
 * Simple data class for passing around Wi-Fi network information: an SSID with an optional
 * passphrase and BSSID.
 */
public class WifiNetworkInfo implements Parcelable {
    private static final String TAG = "WifiNetworkInfo";

    public final String ssid;
    public final Optional<String> passphrase;
    public final Optional<String> bssid;
    /**
     * isEmpty compares against this value, and toNetworkSpecifier refuses it.
     */
    public static final WifiNetworkInfo EMPTY =
            new WifiNetworkInfo("", Optional.empty(), Optional.empty());

    public static final Parcelable.Creator<WifiNetworkInfo> CREATOR =
            new Parcelable.Creator<WifiNetworkInfo>() {
                @Override
                public WifiNetworkInfo createFromParcel(Parcel parcel) {
                    return new WifiNetworkInfo(parcel);
                }

                @Override
                public WifiNetworkInfo[] newArray(int size) {
                    return new WifiNetworkInfo[size];
                }
            };

    /**
     * Reads the fields in the order writeToParcel writes them; a null SSID throws.
     */
    public WifiNetworkInfo(Parcel parcel) {
        final String ssid = parcel.readString();
        if (ssid == null) {
            throw new IllegalStateException("Null SSID in parcel");
        }
        this.ssid = ssid;
        this.passphrase = Optional.wrap(parcel.readString());
        this.bssid = Optional.wrap(parcel.readString());
    }

    /**
     * Create a new WifiNetworkInfo with the specified information.
     *
     * @param ssid The SSID of the target Wi-Fi network. Must be at least 1
     *             character.
     * @param passphrase The passphrase to connect with the target Wi-Fi network. If supplied, must
     *                   be between 8 and 63 characters (inclusive).
     * @return A {@link Result} object containing the network information, if valid.
     */
    public static Result createResult(String ssid, Optional<String> passphrase,
            Optional<String> bssid) {
        // An empty passphrase becomes absent, so Optional.of("") is validated and stored as no
        // passphrase.
        Optional<String> pass =
                passphrase.isPresent() && passphrase.get().length() > 0 ? passphrase : Optional.empty();
        // Only the status is used here; toNetworkSpecifier rebuilds the specifier later.
        Pair<Result.Status, WifiNetworkSpecifier> statusNetworkPair =
                buildSpecifierPair(ssid, pass, bssid);
        Result.Status status = statusNetworkPair.first;
        return (status == Result.Status.OK)
                ? new Result(status, Optional.of(new WifiNetworkInfo(ssid, pass, bssid)))
                : new Result(status, Optional.empty());
    }

    /**
     * Checks run in the order SSID, passphrase, BSSID, then build, and the first failure returns
     * with a null specifier. Example: SSID "home" with a 5-character passphrase returns
     * PASSPHRASE_INVALID, and the BSSID is never parsed.
     */
    public static Pair<Result.Status, WifiNetworkSpecifier> buildSpecifierPair(
            String ssid, Optional<String> passphrase, Optional<String> bssid) {
        WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder();
        // Set SSID
        if (ssid.length() == 0) {
            return Pair.create(Result.Status.SSID_INVALID, null);
        }
        try {
            specifierBuilder.setSsid(ssid);
        } catch (IllegalArgumentException e) {
            return Pair.create(Result.Status.SSID_INVALID, null);
        }

        // Set passphrase
        if (passphrase.isPresent() && passphrase.get().length() > 0) {
            // A passphrase of 8 to 63 characters that the builder still rejects gets the same
            // status.
            if (passphrase.get().length() < 8 || passphrase.get().length() > 63) {
                return Pair.create(Result.Status.PASSPHRASE_INVALID, null);
            }
            try {
                specifierBuilder.setWpa2Passphrase(passphrase.get());
            } catch (IllegalArgumentException e) {
                return Pair.create(Result.Status.PASSPHRASE_INVALID, null);
            }
        }

        // Set BSSID
        if (bssid.isPresent() && bssid.get().length() > 0) {
            try {
                specifierBuilder.setBssid(MacAddress.fromString(bssid.get()));
            } catch (IllegalArgumentException e) {
                return Pair.create(Result.Status.BSSID_INVALID, null);
            }
        }

        // build can still reject the combination of values as a whole.
        try {
            // Build to check for missing params
            return Pair.create(Result.Status.OK, specifierBuilder.build());
        } catch (IllegalStateException|IllegalArgumentException e) {
            return Pair.create(Result.Status.UNKNOWN_INVALID, null);
        }
    }

    /**
     * Represents the result of attempting to create a {@link WifiNetworkInfo}.
     */
    public static class Result {
        public enum Status {
            OK,
            SSID_INVALID,
            PASSPHRASE_INVALID,
            BSSID_INVALID,
            UNKNOWN_INVALID
        }

        public final Status status;
        public final Optional<WifiNetworkInfo> network;

        public Result(Status status, Optional<WifiNetworkInfo> network) {
            this.status = status;
            this.network = network;
        }
    }

    public WifiNetworkInfo(String ssid, Optional<String> passphrase, Optional<String> bssid) {
        this.ssid = ssid;
        this.passphrase = passphrase;
        this.bssid = bssid;
    }

    /**
     * Decodes Base64 without line wrapping and reads the bytes as UTF-8. On malformed input it
     * logs and returns an empty string, so it never returns null.
     */
    public static String decodeField(String encoded, String fieldName) {
        String decoded = null;
        try {
            decoded = new String(Base64.decode(encoded, Base64.NO_WRAP),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to deserialize " + fieldName);
            decoded = "";
        }
        return decoded;
    }

    public static String decodeSsid(String encoded) {
        return decodeField(encoded, "SSID");
    }

    /**
     * @param serialized A serialized {@link WifiNetworkInfo}
     * @return Return the deserialized {@link WifiNetworkInfo} or {@link Optional#empty()} if the
     * serialized value is invalid.
     */
    public static Optional<WifiNetworkInfo> deserialize(String serialized) {
        // Parts after the second are ignored. String.split drops trailing empty strings, so "X;"
        // and "X" both give one part and no passphrase.
        String[] parts = serialized.split(";");
        if (parts == null || parts.length == 0) {
            Log.e(TAG, "Invalid serialized Wi-Fi information (empty)");
            return Optional.empty();
        }
        String ssid = decodeSsid(parts[0]);
        // An SSID that fails to decode also ends here, because decodeField returns an empty string
        // for it.
        if (ssid.length() == 0) {
            Log.e(TAG, "Invalid serialized Wi-Fi information (empty SSID)");
            return Optional.empty();
        }
        Optional<String> passphrase = Optional.empty();
        if (parts.length > 1) {
            String decodedPass = decodeField(parts[1], "passphrase");
            if (decodedPass.length() > 0) {
                passphrase = Optional.of(decodedPass);
            }
        }

        // The BSSID is always absent here. A rejected result is logged, and its empty network is
        // returned.
        Result result = createResult(ssid, passphrase, Optional.empty());
        if (result.status != Result.Status.OK) {
            Log.e(TAG, "Deserialized Wi-Fi info was rejected by the system: result " + result.status);
        }
        return result.network;
    }

    public String encodeSsid() {
        // NO_WRAP keeps the output on one line, and the Base64 alphabet has no ';', so the
        // separator used by serialize stays unambiguous.
        return Base64.encodeToString(ssid.getBytes(), Base64.NO_WRAP);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return Returns a serialized string representation of the {@link WifiNetworkInfo}.
     *
     * @see #deserialize(String)
     */
    public String serialize() {
        StringBuilder s = new StringBuilder();
        s.append(encodeSsid());
        // The separator is written even when there is no passphrase.
        s.append(';');
        if (passphrase.isPresent()) {
            s.append(Base64.encodeToString(passphrase.get().getBytes(), Base64.NO_WRAP));
        }
        return s.toString();
    }

    /**
     * Converts this {@link WifiNetworkInfo} to a {@link WifiNetworkSpecifier}.
     */
    public WifiNetworkSpecifier toNetworkSpecifier() {
        // Any other invalid details give a null specifier and an IllegalArgumentException.
        if (isEmpty()) {
            throw new IllegalStateException("Empty network cannot be converted to WifiNetworkSpecifier");
        }
        WifiNetworkSpecifier specifier = buildSpecifierPair(ssid, passphrase, bssid).second;
        if (specifier == null) {
            throw new IllegalArgumentException("Invalid Wi-Fi details");
        }
        return specifier;
    }

    public boolean isEmpty() {
        // True only when all three fields equal those of EMPTY.
        return ssid.equals(EMPTY.ssid)
                && passphrase.equals(EMPTY.passphrase)
                && bssid.equals(EMPTY.bssid);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.ssid);
        // Absent values are written as null strings, which keeps the three-string layout that the
        // parcel constructor reads.
        parcel.writeString(this.passphrase.orElse(null));
        parcel.writeString(this.bssid.orElse(null));
    }
}
