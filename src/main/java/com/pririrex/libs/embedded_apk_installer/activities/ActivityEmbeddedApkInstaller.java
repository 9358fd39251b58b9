package com.pririrex.libs.embedded_apk_installer.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.util.Log;
import android.view.View;

import com.pririrex.libs.commons.activities.BaseActivity;
import com.pririrex.libs.embedded_apk_installer.R;
import com.pririrex.libs.embedded_apk_installer.services.EmbeddedApkInstallerService;

import bratania.android.fad7.widgets.LoadingView;
import bratania.android.wake_lock_service.IWakeLockService;
import bratania.android.wake_lock_service.IWakeLockServiceEventListener;
import bratania.android.wake_lock_service.ToastsService;

/**
 * An {@link android.app.Activity} that extracts and install an embedded APK file from application resources.
 *
 */
public class ActivityEmbeddedApkInstaller extends BaseActivity implements ServiceConnection {

    /**
     * Log tag.
     */
    private static final String CLASSNAME = ActivityEmbeddedApkInstaller.class.getName();

    /**
     * Creates a new {@link Intent} to extract and install an embedded APK file from application resources.
     *
     * @param context           the context will be used to create new {@link Intent}.
     * @param resIdApkFile      resource ID for APK file.
     * @param notificationTitle notification title.
     * @return the newly created {@link Intent}, with action {@link EmbeddedApkInstallerService#ACTION_EXTRACT_AND_INSTALL_APK_FILE}.
     * @see #startToExtractAndInstallApkFile(Context, int, CharSequence)
     */
    public static final Intent newIntentToExtractAndInstallApkFile(Context context, @RawRes int resIdApkFile,
                                                                   @Nullable CharSequence notificationTitle) {
        return new Intent(EmbeddedApkInstallerService.ACTION_EXTRACT_AND_INSTALL_APK_FILE, null,
                context, ActivityEmbeddedApkInstaller.class)
                .putExtra(EmbeddedApkInstallerService.EXTRA_RES_ID_APK_FILE, resIdApkFile)
                .putExtra(EmbeddedApkInstallerService.EXTRA_NOTIFICATION_TITLE, notificationTitle)
                ;
    }//newIntentToExtractAndInstallApkFile()

    /**
     * Starts to extract and install an embedded APK file from application resources.
     *
     * @param context           the context will be used to create new {@link Intent} and start the target activity.
     * @param resIdApkFile      resource ID for APK file.
     * @param notificationTitle notification title.
     */
    public static final void startToExtractAndInstallApkFile(Context context, @RawRes int resIdApkFile,
                                                             @Nullable CharSequence notificationTitle) {
        // No new-task flag is added, so context should be an Activity.
        context.startActivity(newIntentToExtractAndInstallApkFile(context, resIdApkFile, notificationTitle));
    }//startToExtractAndInstallApkFile()

    /**
     * Set on connect and cleared on disconnect.
     */
    private IWakeLockService mEmbeddedApkInstallService;
    private LoadingView mLoadingView;

    /**
     * Listener for state changes and messages from {@link EmbeddedApkInstallerService}.
     *
     */
    private final IWakeLockServiceEventListener mEmbeddedApkInstallerServiceEventListener
            = new IWakeLockServiceEventListener.Stub() {
        // States other than -1 are ignored.
        @Override
        public void onStateChanged(int newState) throws RemoteException {
            switch (newState) {
                case EmbeddedApkInstallerService.STATE_IDLE:
                    //The first time this state is reported, start the task; afterwards the task is done.
                    if (!mStartedService) {
                        mStartedService = true;
                        EmbeddedApkInstallerService.startToExtractAndInstallApkFile(ActivityEmbeddedApkInstaller.this,
                                getIntent().getIntExtra(EmbeddedApkInstallerService.EXTRA_RES_ID_APK_FILE, 0),
                                getIntent().getCharSequenceExtra(EmbeddedApkInstallerService.EXTRA_NOTIFICATION_TITLE)
                                );
                    } else {
                        finish();
                    }
                    break;
            }//switch
        }//onStateChanged()

        // Binder callbacks may arrive off the main thread, so view updates are posted with
        // runOnUiThread.
        @Override
        public void onMessage(final Message msg) throws RemoteException {
            switch (msg.what) {
                case 0:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int progress = msg.getData().getInt(EmbeddedApkInstallerService.EXTRA_PROGRESS);
                            // A negative progress shows an indeterminate bar; otherwise progress
                            // is out of 100.
                            if (progress >= 0)
                                mLoadingView.showProgressBar(100, progress);
                            else mLoadingView.showProgressBar();
                        }
                    });
                    break;

                case -3:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingView.showTextView(R.string.nw__embedded_apk_installer__msg__failed_try_again);
                        }
                    });
                    break;

                case -2:
                case -1:
                    finish();
                    break;
            }//switch
        }//onMessage()
    };//mEmbeddedApkInstallerServiceEventListener

    /**
     * Guards against starting the task twice when state -1 is reported again.
     */
    private boolean mStartedService = false;

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cancel request goes to the service; the task does not stop just because the
            // activity finishes.
            if (v.getId() == R.id.nw__embedded_apk_installer__button__cancel) {
                EmbeddedApkInstallerService.startToCancelCurrentTask(ActivityEmbeddedApkInstaller.this);
                //finish the activity immediately.
                finish();
            }
        }//onClick()
    };//mButtonsOnClickListener

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launches without this action carry no APK resource extras, so the activity closes at
        // once.
        if (!EmbeddedApkInstallerService.ACTION_EXTRACT_AND_INSTALL_APK_FILE.equals(getIntent().getAction())) {
            finish();
        } else {
            if (getIntent().hasExtra(EmbeddedApkInstallerService.EXTRA_NOTIFICATION_TITLE))
                setTitle(getIntent().getCharSequenceExtra(EmbeddedApkInstallerService.EXTRA_NOTIFICATION_TITLE));

            setContentView(R.layout.nw__embedded_apk_installer__activity__embedded_apk_installer);

            // Binding is asynchronous and the connection callback runs later on the main thread,
            // so mLoadingView is assigned before any progress update can use it.
            bindService(new Intent(this, EmbeddedApkInstallerService.class), this, Context.BIND_AUTO_CREATE);
            mLoadingView = findViewById(R.id.fad7_f5f48ccd__widget__loading_view);

            findViewById(R.id.nw__embedded_apk_installer__button__cancel).setOnClickListener(mButtonsOnClickListener);
        }
    }//onCreate()

    @Override
    protected void onDestroy() {
        // When onCreate finished early the service was never bound, and unbindService throws. The
        // exception is swallowed so super.onDestroy() still runs.
        try {
            unbindService(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        super.onDestroy();
    }//onDestroy()

    /*
     * BEGIN: ServiceConnection
     */

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mEmbeddedApkInstallService = IWakeLockService.Stub.asInterface(service);

        // The listener drives the whole flow. Without registration the task would never be
        // started, so a failure ends the activity.
        try {
            mEmbeddedApkInstallService.registerEventListener(mEmbeddedApkInstallerServiceEventListener);
        } catch (RemoteException ex) {
            Log.e(CLASSNAME, ex.getMessage(), ex);
            ToastsService.startToShowShortToast(this,
                    getString(R.string.nw__embedded_apk_installer__msg__failed_try_again));
            finish();
        }
    }//onServiceConnected()

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The service process went away, so the task cannot finish here; the user is told to try
        // again.
        mEmbeddedApkInstallService = null;
        ToastsService.startToShowShortToast(this,
                getString(R.string.nw__embedded_apk_installer__msg__failed_try_again));
        finish();
    }

    /*
     * END: ServiceConnection
     */

}//class ActivityEmbeddedApkInstaller
