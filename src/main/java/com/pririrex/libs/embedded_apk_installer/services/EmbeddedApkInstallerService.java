package com.pririrex.libs.embedded_apk_installer.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.support.v4.content.FileProvider;
import android.util.Log;

import bratania.android.wake_lock_service.WakeLockService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extracts an embedded APK file from application resources and hands it to the system package installer.
 * <p>
 * Clients bind to it and learn its state ({@link #STATE_IDLE} or {@link #STATE_WORKING}) and these messages
 * ({@link Message#what}):
 * </p>
 * <ul>
 * <li>{@code 0}: progress of extracting, {@link #EXTRA_PROGRESS} in {@link Message#getData()};</li>
 * <li>{@code -1}: the package installer has been started;</li>
 * <li>{@code -2}: the task has been cancelled;</li>
 * <li>{@code -3}: the task failed.</li>
 * </ul>
 * The APK file is shared through the support library's {@link FileProvider}, declared in the manifest with paths
 * that cover {@code embedded-apk-installer/} of the cache directory.
 */
public class EmbeddedApkInstallerService extends WakeLockService {

    /**
     * Log tag.
     */
    private static final String CLASSNAME = EmbeddedApkInstallerService.class.getName();

    /**
     * Action: extracts the APK file given in {@link #EXTRA_RES_ID_APK_FILE}, then starts the package installer.
     */
    public static final String ACTION_EXTRACT_AND_INSTALL_APK_FILE = CLASSNAME + ".EXTRACT_AND_INSTALL_APK_FILE";

    /**
     * Action: cancels the tasks started before it.
     */
    public static final String ACTION_CANCEL_CURRENT_TASK = CLASSNAME + ".CANCEL_CURRENT_TASK";

    /**
     * Extra: raw resource ID of the APK file. Type: {@code int}.
     */
    public static final String EXTRA_RES_ID_APK_FILE = CLASSNAME + ".RES_ID_APK_FILE";

    /**
     * Extra: notification title. Type: {@link CharSequence}. Optional.
     */
    public static final String EXTRA_NOTIFICATION_TITLE = CLASSNAME + ".NOTIFICATION_TITLE";

    /**
     * Extra of message {@code 0}: progress in percent, or {@code -1} if unknown. Type: {@code int}.
     */
    public static final String EXTRA_PROGRESS = CLASSNAME + ".PROGRESS";

    /**
     * Sub directory of the cache directory where APK files are extracted to.
     */
    private static final String DIR_APK_FILES = "embedded-apk-installer";

    private static final String MIME_TYPE_APK = "application/vnd.android.package-archive";

    /**
     * Starts to extract and install an embedded APK file from application resources.
     *
     * @param context           the context.
     * @param resIdApkFile      resource ID for APK file.
     * @param notificationTitle notification title.
     */
    public static void startToExtractAndInstallApkFile(Context context, @RawRes int resIdApkFile,
                                                       @Nullable CharSequence notificationTitle) {
        final IntentBuilder builder = new IntentBuilder(context, EmbeddedApkInstallerService.class,
                ACTION_EXTRACT_AND_INSTALL_APK_FILE, null);
        builder.getIntent()
                .putExtra(EXTRA_RES_ID_APK_FILE, resIdApkFile)
                .putExtra(EXTRA_NOTIFICATION_TITLE, notificationTitle);
        builder.start();
    }//startToExtractAndInstallApkFile()

    /**
     * Cancels the current task, and the tasks waiting for it.
     *
     * @param context the context.
     */
    public static void startToCancelCurrentTask(Context context) {
        new IntentBuilder(context, EmbeddedApkInstallerService.class, ACTION_CANCEL_CURRENT_TASK, null).start();
    }//startToCancelCurrentTask()

    /**
     * Number of extracting tasks received; used on main thread only.
     */
    private int mTaskCount = 0;

    /**
     * Tasks with numbers up to this one are cancelled.
     */
    private volatile int mLastCancelledTask = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        if (ACTION_EXTRACT_AND_INSTALL_APK_FILE.equals(intent.getAction())) {
            // A resource that does not exist is reported before any command runs: the state stays idle, so a
            // client keeps showing the failure.
            final InputStream inputStream;
            final String fileName;
            try {
                final int resId = intent.getIntExtra(EXTRA_RES_ID_APK_FILE, 0);
                inputStream = getResources().openRawResource(resId);
                fileName = getResources().getResourceEntryName(resId) + ".apk";
            } catch (Resources.NotFoundException ex) {
                Log.e(CLASSNAME, ex.getMessage(), ex);
                sendMessage(-3);
                return super.onStartCommand(intent, flags, startId);
            }

            executeCommand(new ApkFileExtractor(++mTaskCount, inputStream, fileName));
            return START_NOT_STICKY;
        }

        if (ACTION_CANCEL_CURRENT_TASK.equals(intent.getAction()))
            mLastCancelledTask = mTaskCount;

        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

    /**
     * Copies the APK file to the cache directory, then starts the package installer with its content URI.
     */
    private class ApkFileExtractor implements Runnable {

        private final int mTaskId;
        private final InputStream mInputStream;
        private final String mFileName;

        public ApkFileExtractor(int taskId, InputStream inputStream, String fileName) {
            mTaskId = taskId;
            mInputStream = inputStream;
            mFileName = fileName;
        }

        @Override
        public void run() {
            final File file = new File(new File(getCacheDir(), DIR_APK_FILES), mFileName);
            boolean installing = false;
            try {
                file.getParentFile().mkdirs();
                // A resource stream tells the whole length of the asset.
                final long total = mInputStream.available();
                final OutputStream outputStream = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[8 * 1024];
                    long copied = 0;
                    int lastProgress = total > 0 ? 0 : -1;
                    sendProgress(lastProgress);

                    int read;
                    while ((read = mInputStream.read(buffer)) != -1) {
                        if (isCancelled()) {
                            sendMessage(-2);
                            return;
                        }

                        outputStream.write(buffer, 0, read);
                        copied += read;
                        if (total > 0) {
                            final int progress = (int) Math.min(100, copied * 100 / total);
                            if (progress != lastProgress)
                                sendProgress(lastProgress = progress);
                        }
                    }//while
                } finally {
                    outputStream.close();
                }

                if (isCancelled()) {
                    sendMessage(-2);
                    return;
                }

                final String authority = getPackageManager().getProviderInfo(
                        new ComponentName(getContext(), FileProvider.class), 0).authority;
                final Uri uri = FileProvider.getUriForFile(getContext(), authority, file);
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, MIME_TYPE_APK)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
                installing = true;
            } catch (IOException | PackageManager.NameNotFoundException | RuntimeException ex) {
                Log.e(CLASSNAME, ex.getMessage(), ex);
                sendMessage(-3);
            } finally {
                try {
                    mInputStream.close();
                } catch (IOException ex) {
                    Log.e(CLASSNAME, ex.getMessage(), ex);
                }

                // The package installer reads the file later; anything else is of no use.
                if (!installing)
                    file.delete();
            }

            // Sent outside the try block: the package installer is already started, whatever a listener does.
            if (installing)
                sendMessage(-1);
        }//run()

        /**
         * Checks whether this task is cancelled, or the service is being destroyed.
         *
         * @return {@code true} if the task should stop.
         */
        private boolean isCancelled() {
            return mTaskId <= mLastCancelledTask || Thread.currentThread().isInterrupted();
        }//isCancelled()

        /**
         * Sends message {@code 0} with the progress.
         *
         * @param progress progress in percent, or {@code -1} if unknown.
         */
        private void sendProgress(int progress) {
            final Message msg = Message.obtain(null, 0);
            msg.getData().putInt(EXTRA_PROGRESS, progress);
            sendMessage(msg);
        }//sendProgress()

    }//ApkFileExtractor

}//class EmbeddedApkInstallerService
