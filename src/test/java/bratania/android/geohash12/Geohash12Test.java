/*
 * Checks that Geohash12 encodes a point to its 12-character string and decodes it back within 1e-6
 * degrees, and that the long form decodes to exactly the same coordinates as the string form.
 */
package bratania.android.geohash12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Geohash12Test {

    @Test
    public void encodesAndDecodesAPoint() {
        assertEquals("u4pruydqqvj8", Geohash12.encode(57.64911, 10.40744));
        double[] latLon = Geohash12.decode("u4pruydqqvj8");
        assertEquals(57.64911, latLon[0], 1e-6);
        assertEquals(10.40744, latLon[1], 1e-6);
    }

    @Test
    public void integerGeohashMatchesTheStringOne() {
        long geohash = Geohash12.encodeInt(-33.8688, 151.2093);
        // A delta of 0 requires the two decodings to agree exactly.
        assertArrayEquals(Geohash12.decode(Geohash12.encode(-33.8688, 151.2093)), Geohash12.decode(geohash), 0);
    }

}
