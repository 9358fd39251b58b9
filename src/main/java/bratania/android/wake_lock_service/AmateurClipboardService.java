package bratania.android.wake_lock_service;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * Set clipboard in the amateur way.
 */
@SuppressWarnings("WeakerAccess")
public class AmateurClipboardService extends WakeLockService {

    private static final String CLASSNAME = AmateurClipboardService.class.getName();

    /**
     * Action: the caller asks the service to copy data to the clipboard.
     */
    public static final String ACTION_COPY_TO_CLIPBOARD = CLASSNAME + ".COPY_TO_CLIPBOARD";

    /**
     * Extra: the label of data to copy. This is optional.
     *
     * @see android.content.ClipData#newUri(ContentResolver, CharSequence, Uri)
     * @see android.content.ClipData#newPlainText(CharSequence, CharSequence)
     */
    @Param(type = Param.Type.INPUT,
            dataTypes = CharSequence.class)
    public static final String EXTRA_LABEL = CLASSNAME + ".LABEL";

    /**
     * Extra: the text. {@link #EXTRA_URI} takes precedence over this extra.
     */
    @Param(type = Param.Type.INPUT,
            dataTypes = CharSequence.class)
    public static final String EXTRA_TEXT = CLASSNAME + ".TEXT";

    /**
     * Extra: the clip data.
     */
    @Param(type = Param.Type.INPUT,
            dataTypes = ClipData.class)
    public static final String EXTRA_CLIP_DATA = CLASSNAME + ".CLIP_DATA";

    /**
     * Extra: the URI.
     *
     * @see android.content.ClipData#newUri(ContentResolver, CharSequence, Uri)
     */
    @Param(type = Param.Type.INPUT,
            dataTypes = Uri.class)
    public static final String EXTRA_URI = CLASSNAME + ".URI";

    @Override
    public int onStartCommand(final Intent intent,
            final int flags,
            final int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        if (ACTION_COPY_TO_CLIPBOARD.equals(intent.getAction())) {
            postToUiThread(new ClipboardSetter(intent));
            return START_NOT_STICKY;
        } else {

            return super.onStartCommand(intent, flags, startId);
        }
    }

    protected class ClipboardSetter implements Runnable {

        @NonNull
        private final Intent intent;

        public ClipboardSetter(final Intent intent) {

            this.intent = intent;
        }

        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final android.content.ClipboardManager clipboard
                        = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (intent.hasExtra(EXTRA_CLIP_DATA)) {
                    clipboard.setPrimaryClip(intent.getParcelableExtra(EXTRA_CLIP_DATA));
                } else if (intent.hasExtra(EXTRA_URI)) {
                    clipboard.setPrimaryClip(ClipData.newUri(getContentResolver(),
                            intent.getCharSequenceExtra(EXTRA_LABEL),
                            intent.<Uri>getParcelableExtra(EXTRA_URI)));
                } else if (intent.hasExtra(EXTRA_TEXT)) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(intent.getCharSequenceExtra(EXTRA_LABEL),
                            intent.getCharSequenceExtra(EXTRA_TEXT)));
                }
            } else {
                final android.text.ClipboardManager clipboard
                        = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (intent.hasExtra(EXTRA_URI)) {
                    clipboard.setText(intent.<Uri>getParcelableExtra(EXTRA_URI).toString());
                } else if (intent.hasExtra(EXTRA_TEXT)) {
                    clipboard.setText(intent.getCharSequenceExtra(EXTRA_TEXT));
                }
            }

            sendPostPendingIntents(intent);
        }
    }

    /**
     * Builder class for building intents.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Constructor that assigns necessary fields for building the intent.
         *
         * @param context the context for building.
         */
        public IntentBuilder(@NonNull final Context context) {
            super(context, AmateurClipboardService.class, ACTION_COPY_TO_CLIPBOARD, null);
            setAutoBuildUriForPendingIntent(true);
        }

        /**
         * Sets the label; {@code null} for removing the extra.
         *
         * @param label the label; {@code null} for removing the extra.
         * @return this object for chaining.
         */
        @NonNull
        public <T extends IntentBuilder> T setLabel(@Nullable final CharSequence label) {
            if (label != null) {
                getIntent().putExtra(EXTRA_LABEL, label);
            } else {

                getIntent().removeExtra(EXTRA_LABEL);
            }

            return (T) this;
        }

        /**
         * Sets the text; {@code null} for removing the extra.
         *
         * @param text text; {@code null} for removing the extra.
         * @return this object for chaining.
         */
        @NonNull
        public <T extends IntentBuilder> T setText(@Nullable final CharSequence text) {
            if (text != null) {
                getIntent().putExtra(EXTRA_TEXT, text);
            } else {

                getIntent().removeExtra(EXTRA_TEXT);
            }

            return (T) this;
        }

        /**
         * Sets the clip data to copy.
         *
         * @param clipData the clip data to copy. Set {@code null} to remove it.
         * @return this object for chaining.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @NonNull
        public <T extends IntentBuilder> T setClipData(@Nullable final ClipData clipData) {
            if (clipData != null) {
                getIntent().putExtra(EXTRA_CLIP_DATA, clipData);
            } else {

                getIntent().removeExtra(EXTRA_CLIP_DATA);
            }

            return (T) this;
        }

        /**
         * Sets the URI to copy.
         *
         * @param uri the URI to copy. Set {@code null} to remove it.
         * @return this object for chaining.
         */
        @NonNull
        public <T extends IntentBuilder> T setUri(@Nullable final Uri uri) {
            if (uri != null) {
                getIntent().putExtra(EXTRA_URI, uri);
            } else {

                getIntent().removeExtra(EXTRA_URI);
            }

            return (T) this;
        }
    }
}
