/*
 * Toggles the camera flash as a torch from a started service and keeps the flashlight app widgets
 * in step with it. A switch intent reaches switchFlashlight, which creates a platform-specific
 * FlashlightSwitcher on first use, toggles it, posts a state-changed message, asks an updater
 * service to refresh every flashlight widget, and schedules a check 5 seconds later that stops the
 * service if the torch is off. Turning the screen off also stops the service; onDestroy then
 * closes the switcher, which turns the torch off, and refreshes the widgets again. getBooleanValue
 * exposes the torch state under ID_FLASH_ON, and IntentBuilder makes the intents that start the
 * switch.
 */
package com.pririrex.libs.app_widgets.flashlight.services;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.Surface;

import com.pririrex.libs.app_widgets.flashlight.R;
import com.pririrex.libs.app_widgets.flashlight.receivers.FlashlightAppWidgetProvider;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;

import bratania.android.simpleprovider.utils.Ids;
import bratania.android.wake_lock_service.ToastsService;
import bratania.android.wake_lock_service.WakeLockService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends the wake lock base service but opts out of the wake lock through shouldUseWakeLock, so
 * only started-service and message plumbing is used from it.
 */
public class FlashlightSwitcherService extends WakeLockService {

  /**
   * Static message codes.
   */
  public static final int MSG_FLASHLIGHT_STATE_CHANGED = 0x0000;

  /* === CONSTANTS === */

  public static final String ID_FLASH_ON = "FLASH_ON";

  /**
   * Prefixes the action so it is unique to this class's fully qualified name.
   */
  private static final String CLASSNAME = FlashlightSwitcherService.class.getName();

  public static final String ACTION_SWITCH_FLASHLIGHT = CLASSNAME + ".SWITCH_FLASHLIGHT";

  /**
   * A message code for checking whether the flashlight is off, so that the service can stop
   * itself.
   */
  private static final int MSG_CHECK_FLASHLIGHT_SWITCHER_TO_STOPSELF = Ids.newUid();

  /* === HANDLERS === */

  private final Handler mUiHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Only the stop check is handled; the field is read once into a local so the null check and
      // isOn use the same instance.
      if (msg.what == MSG_CHECK_FLASHLIGHT_SWITCHER_TO_STOPSELF) {
        final FlashlightSwitcher aSwitcher = mFlashlightSwitcher;
        // When the torch is on, nothing is rescheduled; the service keeps running until the next
        // switch or a screen-off.
        if (aSwitcher == null || !aSwitcher.isOn()) {
          stopSelf();
        }
      }
    }//handleMessage()
  };

  /* === DATA === */

  private FlashlightSwitcher mFlashlightSwitcher;

  /**
   * Stopping here ends in onDestroy, which closes the switcher and so turns the torch off whenever
   * the screen goes dark.
   */
  private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
        stopSelf();
    }
  };

  @Override
  protected boolean shouldUseWakeLock() {
    return false;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Paired with the unregister in onDestroy so the receiver lives exactly as long as the
    // service.
    registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only the switch action is handled here; any other intent, including a null one, goes to the
    // base class.
    if (intent != null && ACTION_SWITCH_FLASHLIGHT.equals(intent.getAction())) {
      switchFlashlight();
      // Not sticky, so a killed service is not recreated to replay a toggle.
      return START_NOT_STICKY;
    }
    return super.onStartCommand(intent, flags, startId);
  }//onStartCommand()

  @Override
  public void onDestroy() {
    // unregisterReceiver throws if the receiver is not registered; the error is only printed so
    // teardown continues.
    try {
      unregisterReceiver(mScreenOffReceiver);
    } catch (Throwable t) {
      t.printStackTrace();
    }

    // Drops a pending stop check so it cannot call stopSelf on a destroyed service.
    mUiHandler.removeCallbacksAndMessages(null);
    // The field is cleared before close so getBooleanValue reports off while the widgets refresh.
    final FlashlightSwitcher aSwitcher = mFlashlightSwitcher;
    mFlashlightSwitcher = null;
    // Only a used switcher has a change to show. An instance that an updater's bind created has none,
    // and updating then would bind it again, endlessly.
    if (aSwitcher != null) {
      aSwitcher.close();
      updateAllAppWidgets();
    }
    super.onDestroy();
  }//onDestroy()

  @Override
  protected boolean getBooleanValue(String id) {
    // Any other id is answered by the base class.
    if (ID_FLASH_ON.equals(id)) {
      final FlashlightSwitcher aSwitcher = mFlashlightSwitcher;
      return aSwitcher != null && aSwitcher.isOn();
    }
    return super.getBooleanValue(id);
  }//getBooleanValue()

  /**
   * Switch on/off the flashlight, then schedules a check to stop the service if the flashlight
   * is off.
   */
  private synchronized void switchFlashlight() {
    // Cancelling first restarts the 5 second window: taps at 0 s and 3 s leave a single check at 8
    // s.
    mUiHandler.removeMessages(MSG_CHECK_FLASHLIGHT_SWITCHER_TO_STOPSELF);
    // The switcher is created lazily on the first switch and kept until destroy; API 23+ uses the
    // torch API, 21–22 a camera2 capture session, older levels the old Camera class.
    if (mFlashlightSwitcher == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        mFlashlightSwitcher = new FlashlightSwitcherApi23();
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        mFlashlightSwitcher = new FlashlightSwitcherApi21();
      else
        mFlashlightSwitcher = new FlashlightSwitcherApi7();
      // Successes are ignored; only failures are shown, as short toasts.
      mFlashlightSwitcher.setEventListener(new FlashlightSwitcher.EventListener() {
        @Override
        public void onSwitchingOnSuccessfully() {
        }

        @Override
        public void onSwitchingOnFailed() {
          ToastsService.toastShort(getContext(), R.string
              .nw__flashlight_appwidget__msg__error__opening_flashlight);
        }

        @Override
        public void onSwitchingOffSuccessfully() {
        }

        @Override
        public void onSwitchingOffFailed() {
          ToastsService.toastShort(getContext(), R.string
              .nw__flashlight_appwidget__msg__error__turning_off_flashlight);
        }
      });
    }

    // Camera2 variants change state asynchronously through callbacks, so the state read by the
    // message and widget update below may still be the previous one.
    mFlashlightSwitcher.switchOnOff();
    sendMessage(MSG_FLASHLIGHT_STATE_CHANGED);
    updateAllAppWidgets();

    // Gives the toggle 5 seconds to settle before deciding whether the service can stop.
    mUiHandler.sendEmptyMessageDelayed(MSG_CHECK_FLASHLIGHT_SWITCHER_TO_STOPSELF, 5000L);
  }//switchFlashlight()

  /**
   * Updates all flashlight app widgets.
   */
  private void updateAllAppWidgets() {
    // Collects the ids of every widget from FlashlightAppWidgetProvider and starts one updater for
    // all of them.
    AppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(this,
        AppWidgetUtils.getAppWidgetIdsAsArray(this, new Class[]{FlashlightAppWidgetProvider.class}))
                                          .start();
  }//updateAllAppWidgets()

  /**
   * Contract shared by the three torch implementations: switchOnOff flips the state, isOn reports
   * it, close turns it off and frees resources.
   */
  protected interface FlashlightSwitcher {

    void switchOnOff();

    boolean isOn();

    void close();

    void setEventListener(EventListener listener);

    EventListener getEventListener();

    /**
     * Callbacks for the outcome of a switch; the camera2 variants may call them later from camera
     * callbacks rather than inside switchOnOff.
     */
    public interface EventListener {
      void onSwitchingOnSuccessfully();

      void onSwitchingOnFailed();

      void onSwitchingOffSuccessfully();

      void onSwitchingOffFailed();
    }
  }//FlashlightSwitcher

  /**
   * Inner rather than nested so subclasses reach the service's package manager, system services
   * and listener storage.
   */
  protected abstract class BaseFlashlightSwitcher implements FlashlightSwitcher {

    private EventListener mEventListener;

    @Override
    public void setEventListener(EventListener listener) {
      mEventListener = listener;
    }

    @Override
    public EventListener getEventListener() {
      return mEventListener;
    }

    /**
     * Every switchOnOff checks this first and does nothing, without any callback, on devices
     * lacking a flash.
     */
    protected boolean systemHasCameraFlash() {
      return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

  }//BaseFlashlightSwitcher

  @Deprecated
  @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
  protected class FlashlightSwitcherApi7 extends BaseFlashlightSwitcher {

    private Camera mCamera;

    @Override
    public synchronized void switchOnOff() {
      if (systemHasCameraFlash()) {
        // A held camera means the torch is on, so this branch turns it off.
        if (mCamera != null) {
          releaseCamera();
        } else {
          try {
            // Camera.open can throw or return null, for example with no back-facing camera; both
            // cases land in the null branch below.
            mCamera = Camera.open();
          } catch (Throwable t) {
            t.printStackTrace();
          }

          if (mCamera == null) {/*Camera could not be opened.*/
            if (getEventListener() != null)
              getEventListener().onSwitchingOnFailed();
          } else {
            // If setParameters fails the camera stays open but isOn reads false, so the 5 second
            // check stops the service and close releases it.
            final Camera.Parameters aParams = mCamera.getParameters();
            aParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            try {
              mCamera.setParameters(aParams);
            } catch (Throwable t) {
              t.printStackTrace();
            }
          }

        }
      }
    }//switchOnOff()

    @Override
    public synchronized boolean isOn() {
      // Reads the live flash mode rather than only checking whether the camera is held.
      return mCamera == null ? false
          : Camera.Parameters.FLASH_MODE_TORCH.equals(
              mCamera.getParameters()
                     .getFlashMode());
    }

    @Override
    public void close() {
      releaseCamera();
    }//close()

    /**
     * The field is cleared before release so isOn never reads parameters of a released camera.
     */
    private synchronized void releaseCamera() {
      final Camera aCamera = mCamera;
      mCamera = null;
      if (aCamera != null) aCamera.release();
    }//releaseCamera()

  }//FlashlightSwitcherApi7

  /**
   * Lights the torch by opening the flash camera and running a repeating preview request with
   * torch flash mode onto an ImageReader surface; the torch counts as on while a device is held.
   */
  @Deprecated
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  protected class FlashlightSwitcherApi21 extends BaseFlashlightSwitcher {

    private String mCameraId;
    private CameraDevice mCameraDevice;
    private CameraManager mCameraManager;
    private ImageReader mImageReader;

    @Override
    public void switchOnOff() {
      if (systemHasCameraFlash()) {
        FlashlightSwitcher.EventListener aEventListener = getEventListener();

        final String aCameraId;
        try {
          aCameraId = getCameraIdWhichHasFlash();
        } catch (CameraAccessException e) {
          e.printStackTrace();
          // Which failure is reported depends on the state before the attempt.
          if (aEventListener != null)
            if (isOn()) aEventListener.onSwitchingOffFailed();
            else aEventListener.onSwitchingOnFailed();
          return;
        }

        // A null or empty id means no camera reports a flash, and nothing happens.
        if (!TextUtils.isEmpty(aCameraId)) {
          final CameraDevice aCameraDevice = mCameraDevice;
          // No device means off, so the camera is opened; mCameraDevice is only set later in
          // createCaptureSession, so isOn stays false until onOpened succeeds.
          if (aCameraDevice == null) {
            Throwable error = null;
            try {
              // A null handler delivers the device callbacks on the calling thread's looper.
              getCameraManager().openCamera(aCameraId, mCameraDeviceStateCallback, null);
            } catch (CameraAccessException e) {
              error = e;
            } catch (Throwable t) {
              error = t;
            }

            if (error != null) {
              error.printStackTrace();
              if (aEventListener != null)
                if (isOn()) aEventListener.onSwitchingOffFailed();
                else aEventListener.onSwitchingOnFailed();
            }
          } else {
            // Closing the device also closes its ImageReader, which ends the repeating request and
            // the torch.
            closeCameraDevice(aCameraDevice);
            mCameraDevice = null;
          }
        }
      }
    }//switchOnOff()

    @Override
    public boolean isOn() {
      // Turns true once createCaptureSession stores the device, before the session is configured.
      return mCameraDevice != null;
    }

    @Override
    public void close() {
      closeCameraDevice(mCameraDevice);
      mCameraDevice = null;
    }//close()

    /**
     * The CameraManager is fetched once and cached.
     */
    protected CameraManager getCameraManager() {
      if (mCameraManager == null)
        //noinspection ResourceType
        mCameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
      return mCameraManager;
    }//getCameraManager()

    /**
     * Picks the first listed camera whose FLASH_INFO_AVAILABLE is true and caches it; when none
     * qualifies the field stays empty and the lookup repeats on each call.
     */
    protected String getCameraIdWhichHasFlash() throws CameraAccessException {
      if (TextUtils.isEmpty(mCameraId)) {
        final String[] aCameraIdList = getCameraManager().getCameraIdList();
        if (aCameraIdList == null)
          return null;

        for (String c : aCameraIdList) {
          final CameraCharacteristics aCharacteristics = getCameraManager().getCameraCharacteristics(c);
          final Boolean aFlashAvailable = aCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
          if (aFlashAvailable != null && aFlashAvailable) {
            mCameraId = c;
            break;
          }
        }
      }//if: empty

      return mCameraId;
    }//getCameraIdWhichHasFlash()

    /**
     * The reader is closed even when the device is null, so no reader outlives its device.
     */
    protected void closeCameraDevice(CameraDevice cameraDevice) {
      if (cameraDevice != null)
        try {
          cameraDevice.close();
        } catch (Throwable t) {
          t.printStackTrace();
        }
      if (mImageReader != null) {
        mImageReader.close();
        mImageReader = null;
      }
    }//closeCameraDevice()

    /* === CALLBACKS === */

    private final CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {
      @Override
      public void onOpened(CameraDevice camera) {
        final EventListener aEventListener = getEventListener();
        try {
          if (!createCaptureSession(camera)) {
            if (aEventListener != null)
              aEventListener.onSwitchingOnFailed();
          }
        } catch (CameraAccessException e) {
          e.printStackTrace();
          if (aEventListener != null)
            aEventListener.onSwitchingOnFailed();
        } finally {
          // If no device was stored (creation returned false or threw earlier), the device just
          // opened is closed here so it is not left held.
          if (mCameraDevice == null)
            closeCameraDevice(camera);
        }
      }//onOpened()

      /**
       * Call this method inside,
       * {@link CameraDevice.StateCallback#onOpened(CameraDevice)} in order to avoid double closing.
       */
      private boolean createCaptureSession(CameraDevice cameraDevice) throws CameraAccessException {
        // Finds the smallest output size of any format to keep the capture cheap.
        final CameraCharacteristics aCharacteristics = getCameraManager()
            .getCameraCharacteristics(cameraDevice.getId());
        final StreamConfigurationMap aMap = aCharacteristics
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        final int[] aFormats = aMap.getOutputFormats();

        List<Size> aSizeList = null;
        Map<Size, Integer> aMapSizesFormats = null;
        Size[] aSizes;
        // A size listed under several formats maps to the format seen last, since the map keys
        // sizes by width and height.
        for (int f : aFormats) {
          aSizes = aMap.getOutputSizes(f);
          if (aSizes != null) {
            if (aSizeList == null) aSizeList = new ArrayList<>();
            for (Size s : aSizes) {
              aSizeList.add(s);
              if (aMapSizesFormats == null) aMapSizesFormats = new HashMap<>();
              aMapSizesFormats.put(s, f);
            }
          }
        }//for: each format

        if (aSizeList != null && aMapSizesFormats != null) {
          Collections.sort(aSizeList, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
              // Nulls sort first, then ascending area: 320x240 (76800) comes before 640x480
              // (307200).
              return lhs == null && rhs == null ? 0
                  : lhs == null ? -1
                    : rhs == null ? 1
                      : //Only compare the product of the width & height.
                      lhs.getHeight() * lhs.getWidth() - rhs.getHeight() * rhs.getWidth();
            }
          });

          ImageReader aImageReader = null;
          Integer aFormat;
          // Sizes are tried smallest first; the first reader that can be created wins and failing
          // sizes are skipped.
          for (Size s : aSizeList) {
            aFormat = aMapSizesFormats.get(s);
            if (aFormat == null)
              continue;

            try {
              aImageReader = ImageReader.newInstance(s.getWidth(), s.getHeight(), aFormat,
                  /*It need at least two buffers*/2);
              // Kept so closeCameraDevice() frees it with the device.
              mImageReader = aImageReader;
            } catch (Throwable t) {
              t.printStackTrace();
              continue;
            }

            break;
          }

          if (aImageReader == null)
            return false;

          // Each frame is acquired and closed at once so the reader's two buffers keep being freed
          // for the repeating request.
          aImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
              final Image aImage = reader.acquireLatestImage();
              if (aImage != null) {
                aImage.close();
              }
            }
          }, null);

          final List<Surface> aSurfaces = new ArrayList<>();
          aSurfaces.add(aImageReader.getSurface());

          // The preview template carries the torch flash mode; the reader surface is the only
          // target.
          final CaptureRequest.Builder aBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
          aBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
          aBuilder.addTarget(aSurfaces.get(0));
          // Stored so the session callback can start it as a repeating request once configured.
          mCaptureRequest = aBuilder.build();

          // Set before the session is created so isOn reports on and the finally block in onOpened
          // keeps the device.
          mCameraDevice = cameraDevice;
          cameraDevice.createCaptureSession(aSurfaces, mCameraCaptureSessionStateCallback, null);
          return true;
        }//if: formats & sizes are available

        return false;/*Sorry, cannot create capture session!*/
      }//createCaptureSession()

      private CaptureRequest mCaptureRequest;

      private final CameraCaptureSession.StateCallback mCameraCaptureSessionStateCallback
          = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
          try {
            // The repeating request keeps the torch lit for as long as the session runs.
            cameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, null);
          } catch (CameraAccessException e) {
            e.printStackTrace();
            // On failure the device and reader are closed and the state falls back to off before
            // the failure is reported.
            closeCameraDevice(mCameraDevice);
            mCameraDevice = null;
            final EventListener aEventListener = getEventListener();
            if (aEventListener != null)
              aEventListener.onSwitchingOnFailed();
          }
        }//onConfigured()

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
          closeCameraDevice(mCameraDevice);
          mCameraDevice = null;
          final EventListener aEventListener = getEventListener();
          if (aEventListener != null)
            aEventListener.onSwitchingOnFailed();
        }//onConfigureFailed()
      };


      // Disconnection resets the state to off without reporting a failure.
      @Override
      public void onDisconnected(CameraDevice camera) {
        closeCameraDevice(camera);
        mCameraDevice = null;
      }

      // Any device error is reported as a failure to switch on, whatever the prior state.
      @Override
      public void onError(CameraDevice camera, int error) {
        closeCameraDevice(camera);
        mCameraDevice = null;
        final EventListener aEventListener = getEventListener();
        if (aEventListener != null)
          aEventListener.onSwitchingOnFailed();
      }
    };

  }//FlashlightSwitcherApi21

  /**
   * Uses CameraManager.setTorchMode directly, without opening a device, and learns the state from
   * a torch callback; camera id lookup and the manager come from the parent class.
   */
  @TargetApi(Build.VERSION_CODES.M)
  protected class FlashlightSwitcherApi23 extends FlashlightSwitcherApi21 {

    /**
     * Changed only by the torch callback, so it lags setTorchMode until the callback arrives.
     */
    private boolean mTorchModeEnabled = false;

    @Override
    public void switchOnOff() {
      if (systemHasCameraFlash()) {
        FlashlightSwitcher.EventListener aEventListener = getEventListener();

        final String aCameraId;
        try {
          aCameraId = getCameraIdWhichHasFlash();
        } catch (CameraAccessException e) {
          e.printStackTrace();
          if (aEventListener != null)
            if (isOn()) aEventListener.onSwitchingOffFailed();
            else aEventListener.onSwitchingOnFailed();
          return;
        }

        if (!TextUtils.isEmpty(aCameraId)) {
          // The requested state is the opposite of the last reported one.
          final boolean aTorchModeEnabled = isOn();

          try {
            // On registration the callback receives the current torch status of cameras with a
            // flash, so the tracked state is refreshed.
            getCameraManager().registerTorchCallback(mTorchCallback, null);
            getCameraManager().setTorchMode(aCameraId, !aTorchModeEnabled);
          } catch (CameraAccessException e) {
            e.printStackTrace();
            if (aEventListener != null)
              if (aTorchModeEnabled) aEventListener.onSwitchingOffFailed();
              else aEventListener.onSwitchingOnFailed();
          }
        }
      }
    }//switchOnOff()

    @Override
    public boolean isOn() {
      return mTorchModeEnabled;
    }

    @Override
    public void close() {
      try {
        // Turns the torch off before the callback is removed, so the last state change is still
        // delivered. Without a flash camera there is no torch to turn off.
        final String aCameraId = getCameraIdWhichHasFlash();
        if (!TextUtils.isEmpty(aCameraId))
          getCameraManager().setTorchMode(aCameraId, false);
      } catch (CameraAccessException e) {
        e.printStackTrace();
      }
      // Unregistered after the torch-off request, as the existing comment above explains.
      getCameraManager().unregisterTorchCallback(mTorchCallback);
    }

    /* === CALLBACKS === */

    private final CameraManager.TorchCallback mTorchCallback = new CameraManager.TorchCallback() {
      // Changes of cameras other than the chosen flash camera are ignored.
      @Override
      public void onTorchModeChanged(String cameraId, boolean enabled) {
        super.onTorchModeChanged(cameraId, enabled);
        try {
          if (TextUtils.equals(getCameraIdWhichHasFlash(), cameraId))
            mTorchModeEnabled = enabled;
        } catch (CameraAccessException e) {
          e.printStackTrace();
        }
      }//onTorchModeChanged()
    };

  }//FlashlightSwitcherApi23

  /* === BUILDER CLASS === */

  /**
   * The builder for building intents for invoking {@link FlashlightSwitcherService} easily.
   */
  public static class IntentBuilder {

    /**
     * Instantiate for switching on/off flashlight.
     *
     * @param context the context.
     * @return new {@link IntentBuilder} instance.
     */
    public static IntentBuilder newFlashlightSwitcher(Context context) {
      // Builds a builder whose intent carries the switch action handled in onStartCommand.
      return new IntentBuilder(context, ACTION_SWITCH_FLASHLIGHT);
    }

    /* === END OF STATIC ZONE === */

    private final Context mContext;
    private final Intent mResult;

    public IntentBuilder(Context context, String action) {
      mContext = context;
      // An explicit intent for this service with the given action and no data.
      mResult = new Intent(action, null, context, FlashlightSwitcherService.class);
    }//constructor()

    public Intent build() {
      // Returns the same Intent instance on each call.
      return mResult;
    }//build()

    public PendingIntent buildPendingIntent(int requestCode, int flags) {
      return PendingIntent.getService(mContext, requestCode, build(), flags);
    }//buildPendingIntent()

    public PendingIntent buildPendingIntent(int flags) {
      // Uses request code 0.
      return buildPendingIntent(0, flags);
    }//buildPendingIntent()

    public PendingIntent buildPendingIntent() {
      // FLAG_UPDATE_CURRENT lets a repeated build update the extras of an existing matching
      // PendingIntent.
      return buildPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT);
    }//buildPendingIntent()

    public void start() {
      // Starts the service directly, which runs onStartCommand with the built intent.
      mContext.startService(build());
    }//start()

  }//IntentBuilder

}//FlashlightSwitcherService
