/*
 * Holds fixed identifying constants for the library; the class cannot be instantiated, and
 * IntentExecutorService uses its TAG for error logging.
 */
package bratania.android.wake_lock_service;

import bratania.android.underdogs.NonNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Some general attributes.
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public final class Wls {

    @NonNull
    public static final String LIB_CODE_NAME = "wake-lock-service";

    @NonNull
    public static final String LIB_NAME = "Wake Lock Service";

    @NonNull
    public static final String LIB_VERSION_NAME = "7.0.8";

    // GregorianCalendar months are zero-based, so a Calendar month constant is passed instead of a
    // raw number.
    @NonNull
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2016, Calendar.JULY, 13);

    // Ends with the version name, so the log tag changes with each version; it totals 18
    // characters, within Android's 23-character tag limit.
    @NonNull
    public static final String TAG = "WLS" + "_AA65E7A2" + '_' + LIB_VERSION_NAME;

    /**
     * The service ID in order to identify.
     */
    @NonNull
    public static final String UUID = "4c470c59-48c7-4d3b-b9a5-726baad3e29e";

    /**
     * No objects please.
     */
    private Wls() {}
}
