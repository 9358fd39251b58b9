package bratania.android.simpleprovider.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers to generate unique IDs used for <tt>SimpleProvider</tt>.
 */
public final class Ids
{

    private static final AtomicInteger UID = new AtomicInteger(0);

    private Ids()
    {
    }

    /**
     * Generates a even-valued ID.
     * 
     * @return generated ID.
     */
    public static final int newEvenUid()
    {
        // All three methods draw from one shared counter, so their IDs do not repeat until it
        // wraps; a value of the wrong parity is consumed and dropped.
        int result = UID.getAndIncrement();
        while (result % 2 != 0)
            result = UID.getAndIncrement();

        return result;
    }

    /**
     * Generates a odd-valued ID.
     * 
     * @return generated ID.
     */
    public static final int newOddUid()
    {
        int result = UID.getAndIncrement();
        while (result % 2 != 1)
            result = UID.getAndIncrement();

        return result;
    }

    /**
     * Generates a new ID.
     * 
     * @return generated ID.
     */
    public static final int newUid()
    {
        return UID.getAndIncrement();
    }

}
