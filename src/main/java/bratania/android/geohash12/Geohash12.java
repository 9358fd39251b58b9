package bratania.android.geohash12;

import bratania.android.underdogs.NonNull;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Geohash encoder/decoder for 12-character (60-bit) geohashes.
 */
public final class Geohash12 {
    /**
     * Library name.
     */
    @NonNull
    public static final String LIB_NAME = "Geohash12";

    /**
     * Library version name.
     */
    @NonNull
    public static final String LIB_VERSION_NAME = "3.0.8";

    /**
     * Library's UUID.
     */
    @NonNull
    public static final String UUID = "bc9e0bb5-4d58-4543-98c9-bb3defd351e4";

    /**
     * Library tag, which ends with {@link #LIB_VERSION_NAME}.
     */
    @NonNull
    public static final String TAG = "GH12_9DB4F976_" + LIB_VERSION_NAME;

    /**
     * Library's release date, for the given version ({@link #LIB_VERSION_NAME}).
     */
    @NonNull
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2016, Calendar.JULY, 14);

    private Geohash12() {
    }

    public static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    public static final int GEOHASH_LEN = 12;
    public static final int GEOHASH_BITS = GEOHASH_LEN * 5;
    public static final int GEOHASH_BITS_HI = GEOHASH_BITS - 1;
    /**
     * 2^59 | (2^59 - 1) = 2^60 - 1, the largest value with all 60 geohash bits set.
     */
    public static final long MAX_INT_GEOHASH = (1L << GEOHASH_BITS_HI) | ((1L << GEOHASH_BITS_HI) - 1);
    public static final int GEOBYTE_SIZE = 5;

    public static final double MIN_LATITUDE = -90.0;
    public static final double MAX_LATITUDE = 90.0;
    public static final double MIN_LONGITUDE = -180.0;
    public static final double MAX_LONGITUDE = 180.0;

    /**
     * Encodes latitude, longitude to a geohash 64-bit long value directly without spending time on converting
     * the "bits string" into 5-bit base32 chars then converting to a long integer geohash. If the array
     * <b>bits</b> is not {@code null}, then the "bits string" will be kept, but the new array must be exact
     * {@link #GEOHASH_BITS} in size.
     */
    public static long encodeInt(double latitude, double longitude, byte[] bits) {
        long geohash = 0;
        // Longitude comes first because bit 0 halves the longitude range. The bits then alternate
        // longitude, latitude.
        double[][] latlon = {{MIN_LONGITUDE, MAX_LONGITUDE}, {MIN_LATITUDE, MAX_LATITUDE}};
        double[] pt = {longitude, latitude};
        // A null bits array, or one of any other length, is ignored without error.
        boolean includeBits = bits != null && bits.length == GEOHASH_BITS;
        // Each outer step handles two 5-bit characters, interleaving longitude and latitude bits.
        for (int i = 0, idx = 0; i < GEOBYTE_SIZE * GEOHASH_LEN / 2; i += GEOBYTE_SIZE) {
            // idx always equals i * 2 + j. For example, i = 5 and j = 3 give bit 13 of 0..59.
            for (int j = 0; j < GEOBYTE_SIZE << 1; ++j, ++idx) {
                double mid = (latlon[idx % 2][0] + latlon[idx % 2][1]) / 2.0;
                // A value exactly on the midpoint falls into the lower half and yields 0.
                if (pt[idx % 2] <= mid) {
                    latlon[idx % 2][1] = mid;
                    if (includeBits)
                        bits[i * 2 + j] = 0;
                } else {
                    latlon[idx % 2][0] = mid;
                    if (includeBits)
                        bits[i * 2 + j] = 1;
                    // Subtraction binds tighter than the shift, so bit k lands at position 59 - k.
                    // The first bit is the most significant, and the top 4 bits of the long stay
                    // 0.
                    geohash |= 1L << GEOHASH_BITS_HI - (i * 2 + j);
                }
            }
        }
        return geohash;
    }

    /**
     * Encodes latitude, longitude to geohash (60 bits) directly not from a "bits string".
     */
    public static long encodeInt(double latitude, double longitude) {
        return encodeInt(latitude, longitude, null);
    }

    /**
     * Encodes latitude, longitude to geohash # = 12 (60 bit therefore 12 characters).
     */
    public static String encode(double latitude, double longitude) {
        byte[] bits = new byte[GEOHASH_BITS];
        encodeInt(latitude, longitude, bits);
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < GEOHASH_LEN; ++i) {
            int v = 0;
            // Bits are read most significant first. For example, 0,1,1,0,1 gives 13, which maps to
            // 'e'.
            for (int j = 0; j < GEOBYTE_SIZE; ++j) {
                if (bits[i * GEOBYTE_SIZE + j] != 0)
                    v += 1L << GEOBYTE_SIZE - j - 1;
            }
            res.append(BASE32.charAt(v));
        }
        return res.toString();
    }

    public static double[] decode(String geohash) {
        return decodeBits(decodeToBits(geohash));
    }

    public static double[] decode(long geohash) {
        return decodeBits(decodeToBits(geohash));
    }

    /**
     * Decodes a "bits string" to {@code [latitude, longitude]}.
     */
    public static double[] decodeBits(byte[] bits) {
        double[] res = new double[2];
        // Index 0 is latitude here, matching the [latitude, longitude] result. Odd bits are
        // latitude and even bits are longitude.
        double[][] latlon = {{MIN_LATITUDE, MAX_LATITUDE}, {MIN_LONGITUDE, MAX_LONGITUDE}};
        for (int i = 0; i < res.length; ++i) {
            for (int j = 1 - i; j < bits.length; j += 2) {
                double mid = (latlon[i][0] + latlon[i][1]) / 2.0;
                // Only a byte equal to 1 selects the upper half; any other value counts as 0.
                if (bits[j] == 1)
                    latlon[i][0] = mid;
                else
                    latlon[i][1] = mid;
            }
            // The result is the centre of the final cell, not its corner.
            res[i] = (latlon[i][0] + latlon[i][1]) / 2.0;
        }
        return res;
    }

    public static byte[] decodeToBits(String geohash) {
        // Any string length is accepted, and each character yields 5 bits.
        byte[] bits = new byte[geohash.length() * GEOBYTE_SIZE];
        for (int i = 0; i < geohash.length(); ++i) {
            // indexOf is case-sensitive, so only the lowercase letters of BASE32 are found.
            int v = BASE32.indexOf(geohash.charAt(i));
            // Filled from the last slot backwards, so 'e' (13) becomes 0,1,1,0,1.
            for (int j = GEOBYTE_SIZE; j > 0; v >>= 1, --j)
                bits[i * GEOBYTE_SIZE + j - 1] = (byte) (v % 2);
        }
        return bits;
    }

    public static byte[] decodeToBits(long geohash) {
        byte[] bits = new byte[GEOHASH_BITS];
        // Values above 2^60 - 1 decode to all ones, the far north-east cell. A negative value
        // skips the loop and leaves every bit 0.
        if (geohash > MAX_INT_GEOHASH)
            Arrays.fill(bits, (byte) 1);
        else {
            // Stops once the value reaches 0, leaving the leading bits at their default 0.
            for (int n = bits.length - 1; geohash > 0; --n, geohash >>= 1)
                bits[n] = (byte) (geohash % 2);
        }
        return bits;
    }
}
