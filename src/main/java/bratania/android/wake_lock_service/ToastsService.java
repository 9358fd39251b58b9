package bratania.android.wake_lock_service;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;
import bratania.android.underdogs.StringRes;

/**
 * Shows toasts. A toast started through this service is still shown after the caller (e.g. an activity) is gone.
 */
@SuppressWarnings("WeakerAccess")
public class ToastsService extends WakeLockService {

    private static final String CLASSNAME = ToastsService.class.getName();

    /**
     * Action: shows a short toast.
     */
    public static final String ACTION_SHOW_SHORT_TOAST = CLASSNAME + ".SHOW_SHORT_TOAST";

    /**
     * Extra: the text of the toast.
     */
    @Param(type = Param.Type.INPUT,
            dataTypes = CharSequence.class,
            required = true)
    public static final String EXTRA_TEXT = CLASSNAME + ".TEXT";

    /**
     * Shows a short toast. This must be called on the main thread.
     *
     * @param context the context.
     * @param resId   the string resource of the text.
     */
    public static void toastShort(@NonNull Context context, @StringRes int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the service to show a short toast.
     *
     * @param context the context.
     * @param text    the text.
     */
    public static void startToShowShortToast(@NonNull Context context, @NonNull CharSequence text) {
        context.startService(new Intent(ACTION_SHOW_SHORT_TOAST, null, context, ToastsService.class)
                .putExtra(EXTRA_TEXT, text));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SHOW_SHORT_TOAST.equals(intent.getAction())) {
            final CharSequence text = intent.getCharSequenceExtra(EXTRA_TEXT);
            postToUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                }
            });

            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
