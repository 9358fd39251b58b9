package bratania.android.fad7;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.StringRes;

/**
 * A fragment which can also show up as a dialog.
 * <p>
 * Added into a container (see {@link ActivityWithFragments.IntentBuilder#setFragment(Class, android.os.Bundle)}),
 * it is a plain fragment. Shown with {@link #show(FragmentManager)}, it is an {@link AlertDialog}: its own view
 * (from {@link #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, Bundle)}) is the dialog's content,
 * with the buttons set by {@link #setPositiveButton(int)} and {@link #setNegativeButton(int)}.
 * </p>
 * <p>
 * Results go to the {@link #addMessengerProviders(MessengerProvider[]) messenger providers}: each gets a
 * {@link Message} whose {@code obj} is this {@link Fad7}, so the receiver can read {@link #getTaskId()},
 * {@link #getIntValue(int)} and {@link #getArguments()} from it. Messages stay in this process.
 * </p>
 * <p>
 * Each fragment may also keep a settings bundle ({@link #getSettings()}), which the hosting
 * {@link ActivityWithFragments} holds under the fragment's {@link #getSettingsId() settings id}, across the
 * re-creation of both. Static methods can read it with {@link #getSettings(Activity, Object)} after the fragment
 * is gone.
 * </p>
 */
public class Fad7 extends DialogFragment {

    private static final String CLASSNAME = Fad7.class.getName();

    private static final String TAG = "Fad7";

    /**
     * Argument: the task id (int).
     */
    private static final String EXTRA_TASK_ID = CLASSNAME + ".TASK_ID";

    /**
     * Argument: string resource of the positive button (int).
     */
    private static final String EXTRA_POSITIVE_BUTTON = CLASSNAME + ".POSITIVE_BUTTON";

    /**
     * Argument: string resource of the negative button (int).
     */
    private static final String EXTRA_NEGATIVE_BUTTON = CLASSNAME + ".NEGATIVE_BUTTON";

    /**
     * Argument: result values (int[]).
     */
    private static final String EXTRA_INT_VALUES = CLASSNAME + ".INT_VALUES";

    /**
     * Saved state: the settings of a fragment without settings id.
     */
    private static final String STATE_SETTINGS = CLASSNAME + ".SETTINGS";

    /**
     * Messenger providers given to {@link #addMessengerProviders(MessengerProvider[])}.
     */
    private final List<MessengerProvider> mMessengerProviders = new ArrayList<>();

    /**
     * Settings of a fragment whose settings id is {@code null}.
     */
    private Bundle mSettings;

    private final DialogInterface.OnClickListener mButtonsOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            onButtonClick(which);
        }//onClick()

    };//mButtonsOnClickListener

    public Fad7() {
    }

    /*
     * SETTINGS
     ***********/

    /**
     * Gets the id under which the hosting activity keeps this fragment's {@link #getSettings() settings}.
     *
     * @return the id, or {@code null} (the default): then the fragment keeps its settings itself.
     * @deprecated the settings id ties the fragment's settings to its activity; it is kept for static methods that
     * read the settings with {@link #getSettings(Activity, Object)} without the fragment.
     */
    @Deprecated
    @Nullable
    protected Object getSettingsId() {
        return null;
    }//getSettingsId()

    /**
     * Gets the settings of this fragment. It is the same instance on each call, until
     * {@link #saveSettings(Bundle)} is given another one.
     *
     * @return the settings, never {@code null}.
     */
    @SuppressWarnings("deprecation")
    @NonNull
    public Bundle getSettings() {
        final Object settingsId = getSettingsId();
        if (settingsId == null) {
            if (mSettings == null)
                mSettings = new Bundle();
            return mSettings;
        }

        Bundle result = getSettings(getActivity(), settingsId);
        if (result == null) {
            result = new Bundle();
            setSettings(getActivity(), result, settingsId);
        }
        return result;
    }//getSettings()

    /**
     * Saves the settings of this fragment.
     *
     * @param settings the settings.
     */
    @SuppressWarnings("deprecation")
    public void saveSettings(@NonNull Bundle settings) {
        final Object settingsId = getSettingsId();
        if (settingsId == null)
            mSettings = settings;
        else
            setSettings(getActivity(), settings, settingsId);
    }//saveSettings()

    /**
     * Gets the settings that the activity keeps under given id.
     *
     * @param activity   an {@link ActivityWithFragments}.
     * @param settingsId the settings id, see {@link #getSettingsId()}.
     * @return the settings, or {@code null} if there are none.
     * @deprecated see {@link #getSettingsId()}.
     */
    @Deprecated
    @Nullable
    public static Bundle getSettings(@NonNull Activity activity, @NonNull Object settingsId) {
        return ((ActivityWithFragments) activity).getFad7Settings().getBundle(settingsId.toString());
    }//getSettings()

    /**
     * Lets the activity keep given settings under given id.
     *
     * @param activity   an {@link ActivityWithFragments}.
     * @param settings   the settings.
     * @param settingsId the settings id, see {@link #getSettingsId()}.
     * @deprecated see {@link #getSettingsId()}.
     */
    @Deprecated
    public static void setSettings(@NonNull Activity activity, @Nullable Bundle settings,
                                   @NonNull Object settingsId) {
        ((ActivityWithFragments) activity).getFad7Settings().putBundle(settingsId.toString(), settings);
    }//setSettings()

    /*
     * TASK, VALUES, MESSENGERS
     ***************************/

    /**
     * Gets the arguments, and sets new ones if there are none.
     */
    @NonNull
    protected Bundle args() {
        Bundle result = getArguments();
        if (result == null) {
            result = new Bundle();
            setArguments(result);
        }
        return result;
    }//args()

    /**
     * Sets the task id, which the receivers of this fragment's messages read with {@link #getTaskId()}.
     *
     * @return this fragment, to chain calls.
     */
    @NonNull
    public Fad7 setTaskId(int taskId) {
        args().putInt(EXTRA_TASK_ID, taskId);
        return this;
    }//setTaskId()

    /**
     * Gets the task id.
     *
     * @return the task id, {@code 0} by default.
     */
    public int getTaskId() {
        final Bundle args = getArguments();
        return args != null ? args.getInt(EXTRA_TASK_ID) : 0;
    }//getTaskId()

    /**
     * Sets the result values, which the receivers of this fragment's messages read with {@link #getIntValue(int)}.
     *
     * @return this fragment, to chain calls.
     */
    @NonNull
    public Fad7 setIntValues(int... values) {
        args().putIntArray(EXTRA_INT_VALUES, values);
        return this;
    }//setIntValues()

    /**
     * Gets a result value.
     *
     * @param index the index of the value in {@link #setIntValues(int...)}.
     * @return the value, or {@code 0} if there is none.
     */
    public int getIntValue(int index) {
        final Bundle args = getArguments();
        final int[] values = args != null ? args.getIntArray(EXTRA_INT_VALUES) : null;
        return values != null && index < values.length ? values[index] : 0;
    }//getIntValue()

    /**
     * Adds messenger providers, which will get this fragment's messages. A provider which is a fragment also becomes
     * the target fragment (if there is none yet), so it is found again after this fragment is re-created.
     *
     * @return this fragment, to chain calls.
     */
    @NonNull
    public Fad7 addMessengerProviders(@NonNull MessengerProvider... providers) {
        for (MessengerProvider provider : providers) {
            mMessengerProviders.add(provider);
            if (provider instanceof Fragment && getTargetFragment() == null)
                setTargetFragment((Fragment) provider, 0);
        }
        return this;
    }//addMessengerProviders()

    /**
     * Sends a message to all messenger providers. The message's {@code obj} is this fragment.
     *
     * @param what the message code.
     */
    @SuppressWarnings("unchecked")
    public void sendMessage(int what) {
        final List<MessengerProvider> providers = new ArrayList<>(mMessengerProviders);
        final Fragment target = getTargetFragment();
        if (target instanceof MessengerProvider && !providers.contains(target))
            providers.add((MessengerProvider) target);

        for (MessengerProvider provider : providers) {
            final Messenger messenger = provider.getMessenger(this);
            if (messenger == null)
                continue;
            try {
                messenger.send(Message.obtain(null, what, this));
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }//sendMessage()

    /*
     * DIALOG
     *********/

    /**
     * Sets the positive button of the dialog.
     *
     * @return this fragment, to chain calls.
     */
    @NonNull
    public Fad7 setPositiveButton(@StringRes int resText) {
        args().putInt(EXTRA_POSITIVE_BUTTON, resText);
        return this;
    }//setPositiveButton()

    /**
     * Sets the negative button of the dialog.
     *
     * @return this fragment, to chain calls.
     */
    @NonNull
    public Fad7 setNegativeButton(@StringRes int resText) {
        args().putInt(EXTRA_NEGATIVE_BUTTON, resText);
        return this;
    }//setNegativeButton()

    /**
     * Called when a button of the dialog is clicked; the dialog is dismissed afterwards. By default, it
     * {@link #sendMessage(int) sends} {@code which} to the messenger providers.
     *
     * @param which {@link DialogInterface#BUTTON_POSITIVE} or {@link DialogInterface#BUTTON_NEGATIVE}.
     */
    protected void onButtonClick(int which) {
        sendMessage(which);
    }//onButtonClick()

    /**
     * Shows this fragment as a dialog.
     *
     * @return this fragment, whose arguments are never {@code null}.
     */
    @NonNull
    public Fad7 show(@NonNull FragmentManager manager) {
        args();
        show(manager, getClass().getName());
        return this;
    }//show()

    /**
     * Sets the activity's result and finishes it.
     */
    public void finishActivity(int resultCode, @Nullable Intent data) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }//finishActivity()

    /*
     * LIFE-CYCLE METHODS
     *********************/

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && mSettings == null)
            mSettings = savedInstanceState.getBundle(STATE_SETTINGS);
    }//onCreate()

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final Bundle args = args();
        if (args.getInt(EXTRA_POSITIVE_BUTTON) != 0)
            builder.setPositiveButton(args.getInt(EXTRA_POSITIVE_BUTTON), mButtonsOnClickListener);
        if (args.getInt(EXTRA_NEGATIVE_BUTTON) != 0)
            builder.setNegativeButton(args.getInt(EXTRA_NEGATIVE_BUTTON), mButtonsOnClickListener);
        return builder.create();
    }//onCreateDialog()

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // DialogFragment made the view the dialog's whole content. The alert dialog is not created
        // before it is shown, so the view still becomes its custom view, between title and buttons.
        if (getShowsDialog() && getDialog() instanceof AlertDialog && getView() != null)
            ((AlertDialog) getDialog()).setView(getView());
    }//onActivityCreated()

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSettings != null)
            outState.putBundle(STATE_SETTINGS, mSettings);
    }//onSaveInstanceState()

}//class Fad7
