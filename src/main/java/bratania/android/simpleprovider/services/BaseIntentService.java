package bratania.android.simpleprovider.services;

import android.Manifest;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Permissions;

/**
 * The base class of any {@link IntentService} in this project. This class provides such features:
 * <ul>
 * <li>Keep CPU running as long as possible during service is running.</li>
 * </ul>
 * <h2>Meta-data</h2>
 * <p>
 * You can customize this class (currently) by put meta-datas in your AndroidManifest.xml. Defined meta-datas are:
 * </p>
 * <ul>
 * <li>{@link #METADATA_SHOULD_USE_WAKE_LOCK}: true if you want this class to help keep CPU running as long as possible
 * during service is running. Default value {@code true}.</li>
 * </ul>
 */
@Permissions(required = false,
        names = "android.permission.WAKE_LOCK", description = "Used for the service's entire lifetime")
public abstract class BaseIntentService extends IntentService
{

    /**
     * Name of the boolean meta-data which tells whether this service should use a wake lock.
     */
    public static final String METADATA_SHOULD_USE_WAKE_LOCK = "shouldUseWakeLock";

    private static final String CLASSNAME = BaseIntentService.class.getName();

    private PowerManager.WakeLock wakeLock;

    /**
     * Flag to know when this service was destroyed.
     */
    private volatile boolean destroyed = false;

    /**
     * Creates a {@link IntentService} with a name.
     * 
     * @param name the name of the worker thread.
     */
    public BaseIntentService(@NonNull String name)
    {
        super(name);
    }

    /**
     * Check whether this service should use {@link PowerManager.WakeLock}. Values from <code>android:value</code> of
     * {@link #METADATA_SHOULD_USE_WAKE_LOCK} will be interpreted and then be used when returning.
     * 
     * @return <code>true</code> if meta-data {@link #METADATA_SHOULD_USE_WAKE_LOCK} is <code>true</code>, or not defined
     *         in <code>android:meta-data</code>.
     */
    protected boolean shouldUseWakeLock()
    {
        boolean result;
        try
        {
            ServiceInfo info = getPackageManager().getServiceInfo(new ComponentName(this, getClass()),
                    PackageManager.GET_META_DATA);
            // A service with no meta-data at all has a null bundle; both that case and a missing
            // key fall back to using the wake lock.
            result = info.metaData == null || info.metaData.getBoolean(METADATA_SHOULD_USE_WAKE_LOCK, true);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("SP_EAFFE9CF_23.0.2", e.getMessage(), e);
            // If this component cannot be looked up, the default of using the wake lock still
            // applies.
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        destroyed = false;

        // WAKE_LOCK is declared optional, so the lock is only created when the permission is
        // granted; acquiring without it would throw a SecurityException.
        if (shouldUseWakeLock()
                && checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED)
        {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
            wakeLock.acquire();
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // wakeLock stays null when no lock was acquired. Errors are only logged so the flag
            // and super.onDestroy() still run.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }
        catch (Throwable t)
        {
            Log.e("SP_EAFFE9CF_23.0.2", t.getMessage(), t);
        }
        // Set before the superclass stops the worker thread, so long work still running there can
        // poll isDestroyed() and stop.
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Check whether this service was destroyed. Any IO that runs for too long should check this.
     * 
     * @return {@code true} if this service was destroyed.
     */
    protected boolean isDestroyed()
    {
        return destroyed;
    }
}
