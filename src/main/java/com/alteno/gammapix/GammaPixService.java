/*
 * Runs a background service that drives camera radiation readings, either when another component
 * asks for one or on an automatic per-minute countdown. A state machine reports each transition
 * through handle(). The transition is packed into a Message and sent to GammaPixController, which
 * runs on its own HandlerThread. The controller starts location and sensor listeners, builds a
 * ReadingRequest, creates the Reading, forwards later events to it, and finally passes the message
 * to the registered GammaPixModel. Reading callbacks then store results or failures through
 * ReadingsManager and start an upload. Shared fields such as mInWakeAndTake, mReading and
 * numberOfMinutesUntilExpiration are read and written from the main, controller, Timer and start()
 * threads.
 */
package com.alteno.gammapix;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.alteno.AppConfig;
import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.gammapix.legacy.DatabaseUpgrade;
import com.alteno.gammapix.legacy.LegacyAlarmManager;
import com.alteno.gammapix.legacy.SettingsUpdgrade;
import com.alteno.gammapix.location.FusedLocationListener;
import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.location.LocationManagerListener;
import com.alteno.gammapix.reading.CameraReadingFactory;
import com.alteno.gammapix.reading.Reading;
import com.alteno.gammapix.reading.ReadingFactory;
import com.alteno.gammapix.reading.ReadingListener;
import com.alteno.gammapix.reading.ReadingRequest;
import com.alteno.gammapix.state.Event;
import com.alteno.gammapix.state.State;
import com.alteno.gammapix.state.StateImpl;
import com.alteno.gammapix.state.StateMachine;
import com.alteno.gammapix.state.StateMachineCallback;
import com.alteno.magnesium.CameraUpdate;
import com.alteno.magnesium.Failure;
import com.alteno.magnesium.FailureMode;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Reference;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the state machine callback, the reading listener and the preference listener, so the
 * state machine, the current Reading and settings changes all report back into this one object.
 */
public class GammaPixService extends Service
			implements GammaPixControllerCallback, StateMachineCallback, ReadingListener,
					   SharedPreferences.OnSharedPreferenceChangeListener,
                       DatabaseUpgrade.DatabaseUpgradeListener,
                       RemoteControlClient.RemoteControlClientOnComplete
{

	/**
	 * The following ids are values of the SOURCE_INTENT_KEY extra, and onStartCommand switches on
	 * them to pick a command.
	 */
	public static final int UI_START_ID = 42;
	public static final int TAKE_READING_ID = 59;
	public static final int SET_WAKE_AND_TAKE_INTERVAL_ID = 63;
	public static final int WAKE_AND_TAKE_START_ID = 77;
	public static final int REMOTE_PING_ID = 94;
	public static final String SOURCE_INTENT_KEY = "com.alteno.gammapix.source";
	/**
	 * Delays in seconds before a paused reading is resumed after successive GAIN_CHANGE events;
	 * each value is converted with TimeUnit.SECONDS in the controller.
	 */
	public static final int[] WAIT_ARRAY = {10, 30, 60, 90};

	/**
	 * Local binding hands out the service instance itself through
	 * GammaPixServiceBinder.getService.
	 */
	public final IBinder binder = new GammaPixServiceBinder();
	public final boolean mIsForegroundService = false;

	PendingIntent mPendingIntent = null;
	/**
	 * The active Reading; it is shut down and set to null before any replacement, and on every
	 * error path.
	 */
	private Reading mReading = null;
	/**
	 * Null from finish() until the thread in start() finishes; while it is null, triggerEvent
	 * drops events and getState reports UNKNOWN.
	 */
	private StateMachine mStateMachine = null;
	/**
	 * Written by the controller thread to the target state of each handled message, including
	 * UNKNOWN for CLOSE_MANAGERS.
	 */
	private State mCurrentState = State.UNKNOWN;

	private GammaPixController mGammaPixController;
	private WakeAndTakeManager mWakeAndTakeManager;

	/**
	 * True from startBackgroundReading until the reading completes, fails or the model callback is
	 * unregistered; it makes controller error paths retry instead of closing the managers.
	 */
	private boolean mInWakeAndTake = false;
	/**
	 * Camera chosen by WakeAndTakeManager for the current automatic reading; -1 means none, and it
	 * is passed into wake-and-take and initialization requests.
	 */
	private int mWakeAndTakeCameraId = -1;
	private LocationListener mLocationListener;
	private SensorsListener mSensorsListener;
	private GammaPixModel mModelCallback;
	private HandlerThread mServiceHandlerThread;
	/**
	 * Collects intermediate results for accumulate and real-time readings; it is recreated only by
	 * the GET_LIBRARY branches that start such readings.
	 */
	private ArrayList<Result> mRealTimeResults;
	/**
	 * Index into WAIT_ARRAY for the next GAIN_CHANGE resume delay, reset to 0 on GET_LIBRARY and
	 * GAIN_ERROR.
	 */
	private int mWaitIndex = 0;
    /**
     * Set when the current camera's background preference is turned off outside the START state;
     * the next GOTO_START or DISMISS_BUTTON into START then restarts the state machine.
     */
    private boolean mInitializationCleared = false;



    private final Timer timer = new Timer();
	/**
	 * Minutes left before the next automatic reading, counted down once per Timer tick and
	 * refilled by setRepeatingTimer.
	 */
	private int numberOfMinutesUntilExpiration = AppConfig.get().WAKE_AND_TAKE_DEFAULT_INTERVAL;
	/**
	 * Runs on the Timer's own thread, not the main thread, so startWakeAndTake can be entered from
	 * here as well as from intents and the main-looper retry.
	 */
	final TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			Utilities.LogDetailed("GammaPixService", "TimerTask::run", "tick! numberOfMinutesUntilExpiration is " + numberOfMinutesUntilExpiration);
			// The guard keeps the count from going negative, so a counter already at 0 triggers on
			// the very next tick instead of waiting.
			if (numberOfMinutesUntilExpiration > 0)
			{
				--numberOfMinutesUntilExpiration;
			}

			if (numberOfMinutesUntilExpiration <= 0)
			{
				// Refills the countdown before the reading starts. For example, with a 15 minute
				// interval the reading fires on the 15th tick and the next one is due 15 ticks
				// later, whether or not this reading succeeds.
				setRepeatingTimer();
				startWakeAndTake();
			}
		}
	};

	/**
	 * Starts the service in the foreground only when both camera and fine location permissions are
	 * granted; otherwise it only posts a notification that leads to the app's settings page.
	 */
	public static void startForegroundService(Context context)
	{
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			notifyUserToGrantPermissions(context);
		}
		else
		{
			Intent intent = new Intent(context, AppConfig.get().SERVICE_CLASS);
			ContextCompat.startForegroundService(context, intent);
		}
	}

	private static void notifyUserToGrantPermissions(Context context)
	{
		final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", context.getPackageName(), null));
		// FLAG_IMMUTABLE is required for PendingIntents on newer Android versions, and
		// FLAG_UPDATE_CURRENT replaces any earlier extras for the same request code 0.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, flags);

		Notification notification = new NotificationCompat.Builder(context, "com.alteno.gammapix.notifications.default")
									.setContentTitle(context.getString(R.string.permissions_required_title))
									.setContentText(context.getString(R.string.permissions_required_text))
									.setSmallIcon(R.drawable.icon_detect)
									.setPriority(NotificationCompat.PRIORITY_HIGH)
									.setContentIntent(pending)
									.setAutoCancel(true)
									.build();

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		// The notification is posted only when POST_NOTIFICATIONS is granted or the SDK level is
		// 33 or lower; otherwise the user is not told anything.
		if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
				||  Build.VERSION.SDK_INT <= 33 )
		{
			// Uses id 1, the same id onStartCommand gives the foreground notification, so one
			// replaces the other.
			notificationManager.notify(1, notification);
		}
	}

	/**
	 * Packs a transition into a Message as what = target state, arg1 = event, arg2 = source state;
	 * GammaPixController.handleMessage reads these fields back in the same layout.
	 */
	public static Message PackMessage(int from, int to, int event)
	{
		Message message = new Message();
		message.what = to;
		message.arg1 = event;
		message.arg2 = from;
		return message;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	/**
	 * Returns the service itself, so ReadingsManager, Settings and listeners are all given the
	 * service Context.
	 */
	@Override
	public Context getContext()
	{
		return this;
	}

	public class GammaPixServiceBinder extends Binder
	{
		public GammaPixService getService()
		{
			return GammaPixService.this;
		}
	}

	/**
	 * The order matters: legacy alarms are cleared before new wake-and-take timing is set up, the
	 * preference listener is registered before any change can arrive, and the controller thread
	 * exists before the state machine can call handle().
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		Utilities.Log("-------------------------------------------------------------------------");
		Utilities.LogThreading();
		Utilities.LogDetailed("GammaPixService", "onCreate", Thread.currentThread().getName());
		Utilities.Log("-------------------------------------------------------------------------");

		AutomaticErrorReporting.initErrorReporting(this);
		Notifications.setup(this);
		LegacyAlarmManager.cancelLegacyAlarms(this);

		// A deactivated device gets no initial countdown, although the Timer is still scheduled
		// below.
		if (!Settings.isDeviceDeactivated(this))
		{
			setupWakeAndTakeAlarms();
		}

		Settings.registerListener(this, this);
		startHandlerThread();
		setupTimer();
	}

	/**
	 * Arms the countdown only when the EULA has been accepted, wake-and-take is enabled in
	 * AppConfig, automatic monitoring is on and its duration is positive; an unaccepted EULA is
	 * recorded as an EULA failure instead.
	 */
	private void setupWakeAndTakeAlarms()
	{
		if (Settings.showEula(this))
		{
			sendWakeAndTakeError(FailureMode.EULA, "Haven't finished reading EULA");
		}
		else
		{
			if (AppConfig.get().WAKE_AND_TAKE)
			{
				if (Settings.isAutomaticMonitoringEnabled(this))
				{
					if (Settings.getAutomaticMonitoringDurationMin(this) > 0)
					{
						setRepeatingTimer();
						Utilities.LogDetailed("GammaPixService", "setupWakeAndTakeAlarms", "Set up AlarmManager");
					}
				}
				else
				{
					Utilities.LogDetailed("GammaPixService", "setupWakeAndTakeAlarms", "Not Setting up AlarmManager");
				}
			}
			else
			{
				Utilities.LogDetailed("GammaPixService", "setupWakeAndTakeAlarms", "Not Setting up AlarmManager");
			}
		}
	}

	/**
	 * The controller Handler is bound to the new thread's Looper, so every state transition is
	 * handled off the main thread in the order it was sent.
	 */
	private void startHandlerThread()
	{
		Utilities.LogDetailed("GammaPixService", "startHandlerThread", "entered");
		mServiceHandlerThread = new HandlerThread("GammaPixControllerThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		mServiceHandlerThread.start();
		mGammaPixController =  new GammaPixController(mServiceHandlerThread.getLooper(), this);
	}

	/**
	 * Records a failure against a wake-and-take ReadingRequest built from current settings and
	 * then tries to upload it.
	 */
	void sendWakeAndTakeError(FailureMode failureMode, String message)
	{
		Utilities.LogDetailed("GammaPixService", "sendWakeAndTakeError", "entered");
		ReadingsManager.sendFailureResults(this, failureMode, message, Settings.loadSettings(this).getReadingRequest(getContext(), ReadingType.WAKE_AND_TAKE));
		uploadResults();
	}

	/**
	 * Upload runs only when AppConfig enables it, and only when the UI is active or Utilities
	 * allows network use. The upload itself runs on a new thread while the Wi-Fi lock is held
	 * around starting it.
	 */
	protected void uploadResults()
	{
		if (!AppConfig.get().UPLOAD_RESULTS)
		{
			return;
		} // nothing to do
		WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,"gammapix:ReadingsManager");
		wifiLock.acquire();
		if (UIStateFactory.getInstance().isActive() || Utilities.shouldUseNetwork(this))
		{
			// Only the most recent upload thread is kept, and onDestroy waits for that one.
			mUploadThread = new Thread() 
			{
				public void run() 
				{
					ReadingsManager.uploadFromDatabase(getContext());
				}
			};
			mUploadThread.start();
		}
		else
		{
			Utilities.LogDetailed("GammaPixService", "uploadResults", "shouldn't use network");
		}
		wifiLock.release();
	}

	private Thread mUploadThread;

	/**
	 * Each start command first promotes the service to the foreground with notification id 1,
	 * which Android requires soon after ContextCompat.startForegroundService, and then runs the
	 * command from the SOURCE_INTENT_KEY extra.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Utilities.Log("-------------------------------------------------------------------------");
		Utilities.LogThreading();
		Utilities.LogDetailed("GammaPixService", "onStartCommand", "entered");
		Utilities.Log("-------------------------------------------------------------------------");

		Utilities.dumpIntentExtras(intent);
		// Stays -1 when the intent or its extras are missing, which falls to the default branch; a
		// null intent can arrive when the system restarts a service.
		int command = -1;
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				command = intent.getExtras().getInt(SOURCE_INTENT_KEY, -1);
			}
		}
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, "com.alteno.gammapix.notifications.default")
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.notification_monitoring_radiation))
				.setSmallIcon(R.drawable.icon_detect)
				.setContentIntent(pending)
                .setOnlyAlertOnce(true)
				.build();
		startForeground(1, notification);

		switch (command)
		{
			case UI_START_ID:
			{
				// A UI start ends any wake-and-take in progress, so later controller errors close
				// the managers instead of retrying.
				if (mInWakeAndTake)
				{
					mInWakeAndTake = false;
				}
				Utilities.LogDetailed("GammaPixService", "onStartCommand", "UI_START");
				break;
			}
			case TAKE_READING_ID:
			{
				Utilities.LogDetailed("GammaPixService", "onStartCommand", "TAKE_READING_ID");
				// A requested background reading runs only when the UI is inactive, no automatic
				// reading is in progress and the camera permission check passes; otherwise the
				// request is dropped without any record.
				if( UIStateFactory.getInstance().isInactive() && !mInWakeAndTake && canStartReading())
				{
					startBackgroundReading();
				}
				break;
			}
			case SET_WAKE_AND_TAKE_INTERVAL_ID:
			{
				Utilities.LogDetailed("GammaPixService", "onStartCommand", "SET_WAKE_AND_TAKE_INTERVAL_ID");
				setRepeatingTimer();
				break;
			}
			case WAKE_AND_TAKE_START_ID:
			{
				Utilities.LogDetailed("GammaPixService", "onStartCommand", "WAKE_AND_TAKE_START");
				startWakeAndTake();
				break;
			}
			default:
			{
				Utilities.LogDetailed("GammaPixService", "onStartCommand", "Command from someone we don't care about");
			}
		}
		// START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
		// start intents are pending.
		return START_NOT_STICKY; //= 2
	}

	/**
	 * Teardown mirrors onCreate: it stops preference callbacks, waits for the last upload thread
	 * and then stops the controller thread.
	 */
	@Override
	public void onDestroy() 
	{
		Utilities.Log("-------------------------------------------------------------------------");
		Utilities.LogThreading();
		Utilities.LogDetailed("GammaPixService", "onDestroy", "entered");
		Utilities.Log("-------------------------------------------------------------------------");
		Settings.unregisterListener(getContext(), this);

		if( mUploadThread != null )
		{
			try 
			{
				mUploadThread.join();
				mUploadThread = null;
			} 
			catch (InterruptedException e) 
			{
				Utilities.LogException("onDestroy", e);
			}
		}

		stopHandlerThread();
		Utilities.Log("-------------------------------------------------------------------------");
		Utilities.LogThreading();
		Utilities.LogDetailed("GammaPixService", "onDestroy", "exited");
		Utilities.Log("-------------------------------------------------------------------------");
	}

	/**
	 * quitSafely lets messages already due be handled before the looper stops, and join blocks
	 * until the controller thread has exited.
	 */
	private void stopHandlerThread()
	{
		Utilities.LogDetailed("GammaPixService", "stopHandlerThread", Thread.currentThread().getName());
		try 
		{
			if( mServiceHandlerThread != null )
			{
				mServiceHandlerThread.quitSafely();
				mServiceHandlerThread.join();
				mServiceHandlerThread = null;
				mGammaPixController = null;
			}
			mGammaPixController = null;
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Passes when the build does not use the camera or the camera permission is granted.
	 */
	private boolean canStartReading()
	{
		return !AppConfig.get().CAMERA || ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	protected boolean hasPermissions()
	{
		return !AppConfig.get().CAMERA || ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Closes and drops both listeners, so startManagers has to create new ones before the next
	 * reading.
	 */
	private void closeManagers()
	{
		Utilities.LogDetailed("GammaPixService", "closeManagers", "entered");
		if (mLocationListener != null)
		{
			mLocationListener.close();
			mLocationListener = null;
		}
		if (mSensorsListener != null)
		{
			mSensorsListener.close();
			mSensorsListener = null;
		}
	}

	/**
	 * Pauses for a user interruption; the location listener is only stopped, so resumeManagers can
	 * enable it again.
	 */
	private void pauseManagers()
	{
		Utilities.LogDetailed("GammaPixService", "pauseManagers", "entered");
		if (mLocationListener != null)
		{
			mLocationListener.stop();
		}
		if (mSensorsListener != null)
		{
			mSensorsListener.close();
		}
	}

	/**
	 * Retries an automatic reading five seconds later on the main looper; the retry still goes
	 * through every check in startWakeAndTake.
	 */
	private void postDelayedWakeAndTake()
	{
		Utilities.LogDetailed("GammaPixService", "postDelayedWakeAndTake", "entered");
		new Handler(Looper.getMainLooper()).postDelayed(() -> startWakeAndTake(), TimeUnit.SECONDS.toMillis(5));
	}

	/**
	 * Starts an automatic reading only if, in order: the UI is inactive, wake-and-take is enabled,
	 * none is in progress, the screen is off, automatic monitoring is enabled, the EULA is
	 * accepted, permissions pass and the battery is good. A failed check writes a matching failure
	 * record and uploads it, except for "disabled in settings", "disabled through AppConfig" and
	 * "already in progress".
	 */
	private void startWakeAndTake()
	{
		Utilities.LogDetailed("GammaPixService", "startWakeAndTake", "entered");
		if (UIStateFactory.getInstance().isInactive() && AppConfig.get().WAKE_AND_TAKE && !mInWakeAndTake)
		{
			if (!Utilities.isScreenOn(getContext()))
			{
				try
				{
					Settings mySettings = Settings.loadSettings(getContext());
					if (mySettings.isAutomaticMonitoringEnabled())
					{
						if (!Settings.showEula(this))
						{
							if (hasPermissions())
							{
								if (Utilities.isBatteryGood(this))
								{
									startBackgroundReading();
								}
								else
								{
									Utilities.LogDetailed("GammaPixService", "startWakeAndTake", "skipped because of battery");
									sendWakeAndTakeError(FailureMode.BATTERY, "Wake and Take");
								}
							}
							else
							{
								Utilities.LogDetailed("GammaPixService", "startWakeAndTake", "don't have permission to use camera");
								sendWakeAndTakeError(FailureMode.CAMERA_PERMISSION, "Wake and Take");
							}
						}
						else
						{
							Utilities.LogDetailed("GammaPixService", "startWakeAndTake", "skipped because of EULA");
							sendWakeAndTakeError(FailureMode.EULA, "Haven't finished reading EULA");
						}
					}
					else
					{
						Utilities.LogDetailed("GammaPixService", "startWakeAndTake", "disabled in settings");
					}
				}
				catch (Exception e)
				{
					AutomaticErrorReporting.reportError(e);
				}
			}
			else
			{
				Utilities.LogDetailed("GammaPixService", "startWakeAndTake", "skipped because screen is on");
				sendWakeAndTakeError(FailureMode.SCREEN_ON, "Screen is on");
			}
		}
		else
		{
			if (!AppConfig.get().WAKE_AND_TAKE)
			{
				Utilities.LogDetailed("GammaPixService", "startWakeAndTake", "disabled through AppConfig");
			}
			else if (UIStateFactory.getInstance().isActive())
			{
				Utilities.LogDetailed("GammaPixService", "startWakeAndTake", "skipped because UI is active");
				sendWakeAndTakeError(FailureMode.UI_ACTIVE, "skipped because UI is active");
			}
			else if (mInWakeAndTake)
			{
				Utilities.LogDetailed("GammaPixService", "startWakeAndTake", "already in progress");
				if( null == mReading )
				{
					Utilities.LogDetailed("GammaPixService", "startWakeAndTake", "Reading is null");
				}
				if( null == mStateMachine ) {
					Utilities.LogDetailed("GammaPixService", "startWakeAndTake", "mStateMachine is null");
				}
				if (null == mModelCallback) {
					Utilities.LogDetailed("GammaPixService", "startWakeAndTake", "mModelCallback is null");
				}
			}
		}
		// When no automatic reading ended up running, for example because a check failed or no
		// camera was found, the model is dropped so a later UI or wake-and-take model starts
		// without it.
		if (UIStateFactory.getInstance().isInactive() && !mInWakeAndTake)
		{
			unregisterModelCallback();
		}
	}

	/**
	 * Marks a wake-and-take as running, then asks WakeAndTakeManager for a camera and registers a
	 * WakeAndTakeModel for it. Registering the model restarts the state machine.
	 */
	public void startBackgroundReading()
	{
		mInWakeAndTake = true;
		Utilities.LogDetailed("GammaPixService", "startBackgroundReading", "mInWakeAndTake = " + mInWakeAndTake);
		if (AppConfig.get().CAMERA)
		{
			Settings mySettings = Settings.loadSettings(this);
			// The manager is kept across retries, so each camera marked with setTried stays marked
			// until the manager is dropped.
			if (null == mWakeAndTakeManager)
			{
				mWakeAndTakeManager = new WakeAndTakeManager(this, mySettings);
			}
			mWakeAndTakeCameraId = mWakeAndTakeManager.getCameraId();
			Utilities.LogDetailed("GammaPixService", "startBackgroundReading", "Wake and Take Manager returned  " + mWakeAndTakeCameraId);
			// Any id of -1 or lower means no camera is left. The manager is then discarded and the
			// countdown is set to 1, so the next Timer tick, about a minute later, refills the
			// countdown and tries again with a new manager.
			if (mWakeAndTakeCameraId > -1)
			{
				Utilities.LogDetailed("GammaPixService", "startBackgroundReading", "Wake and Take started for camera " + mWakeAndTakeCameraId);
				mWakeAndTakeManager.setTried(mWakeAndTakeCameraId);
				GammaPixModel wakeModel = new WakeAndTakeModel(this, this, mWakeAndTakeCameraId);
				this.registerModelCallback(wakeModel);
			}
			else
			{
				Utilities.LogDetailed("GammaPixService", "startBackgroundReading", "no more cameras to try, give up");
				unregisterModelCallback();
				mWakeAndTakeManager = null;
				numberOfMinutesUntilExpiration = 1;
			}
		}
		else
		{
			// Without the camera feature no camera is chosen and the model gets -1.
			GammaPixModel wakeModel = new WakeAndTakeModel(this, this, -1);
			this.registerModelCallback(wakeModel);
		}
	}

	/**
	 * Registers a callback for the UI to get current stats
	*/
	@Override
	public void registerModelCallback(GammaPixModel cb)
	{
		// Replacing the model always discards the current Reading and state machine and builds new
		// ones through start(), so the new model never receives events from an old session.
		Utilities.LogDetailed("GammaPixService", "registerModelCallback", "entered");
		finish();
		mModelCallback = cb;
		start();
	}

	/**
	 * Also clears mInWakeAndTake, so dropping the model ends any automatic reading as far as the
	 * retry logic is concerned.
	 */
	@Override
	public void unregisterModelCallback()
	{
		Utilities.LogDetailed("GammaPixService", "unregisterModelCallback", "entered");
		mModelCallback = null;
		mInWakeAndTake = false;
	}

	/**
	 * Events sent before start() has built a state machine, or after finish(), are ignored.
	 */
	@Override
	public void triggerEvent(Event event)
	{
		if( mStateMachine != null )
		{
			mStateMachine.handleEvent(event);
		}
	}

	/**
	 * Rebuilds the location listener and the sensor listener for a new reading. Location is
	 * created only with fine location permission, using the fused provider when AppConfig allows
	 * it and Play Services is available, and the platform LocationManager otherwise.
	 */
	private void startManagers()
	{
		Utilities.LogDetailed("GammaPixService", "startManagers", "entered");
		
		if( mLocationListener != null )
		{
			mLocationListener.close();
			mLocationListener = null;
		}
	    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
	    {
	    	if( AppConfig.get().GOOGLE_PLAY_LOCATION && hasPlayServices() )
			{
				Utilities.LogDetailed("GammaPixService", "startManagers", "using FusedLocationListener");
				mLocationListener = new FusedLocationListener(this);
			}
	        else
		    {
			    Utilities.LogDetailed("GammaPixService", "startManagers", "using LocationManagerListener");
			    mLocationListener = new LocationManagerListener(this);
			}
	    }
		// Stays null when location permission is missing, so the reading and the stored records
		// get a null location listener.
		if( mLocationListener != null )
		{
			mLocationListener.enable(this);
		}

		if( mSensorsListener != null )
		{
			mSensorsListener.close();
			mSensorsListener = null;
		}
		mSensorsListener = new SensorsListener();
		mSensorsListener.enable(this);
	}

	/**
	 * Returns false only when the availability check returns a status other than SUCCESS.
	 */
	private boolean hasPlayServices()
	{
		boolean result = true;
        try
        {
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (status != ConnectionResult.SUCCESS)
            {
                result = false;
            }
        }
        catch (Exception e)
        {
        }
        return result;
	}

	private void resumeManagers()
	{
		Utilities.LogDetailed("GammaPixService", "resumeManagers", "entered");

		if( mLocationListener != null )
		{
			mLocationListener.enable(getContext());
		}

		if( mSensorsListener != null )
		{
			mSensorsListener.enable(getContext());
		}
	}

	/**
	 * Called by the state machine on its own thread; the transition is moved to the controller
	 * thread so readings and managers are changed on one thread only. It is dropped once
	 * stopHandlerThread has cleared the controller.
	 */
	@Override
	public void handle(StateImpl fromState, StateImpl toState, Event event)
	{
		Utilities.LogThreading();
		if( mGammaPixController != null )
		{
			// The ids go into the Message and handleMessage uses them as indexes into
			// State.values(), so each id must be a valid State ordinal.
			mGammaPixController.sendMessage(PackMessage(fromState.toId(), toState.toId(), event.ordinal()));
		}
	}
	
	/**
	 * Shuts the reading down, informs the model and closes the managers on the controller thread.
	 */
	@Override
	public void onStateMachineError(String error, StateImpl state, Event event)
	{
		Utilities.LogDetailed("GammaPixService", "onStateMachineError", "entered");
		if( mReading != null )
		{
			mReading.shutdown();
			mReading = null;
		}
		Utilities.LogDetailed("GammaPixService", "onStateMachineError", error + " in state " + Utilities.toString(state) + " from event " + Utilities.toString(event));
		if( mModelCallback != null )
		{
			mModelCallback.handleStateMachineError(error, state, event);
		}
		triggerCloseManagers();
	}

	/**
	 * Sends a CLOSE_MANAGERS message with UNKNOWN as both states; the controller handles it before
	 * any state logic and does not pass it on to the model.
	 */
	void triggerCloseManagers()
	{
		if( mGammaPixController != null )
		{
			mGammaPixController.sendMessage(PackMessage(State.UNKNOWN.ordinal(), State.UNKNOWN.ordinal(), Event.CLOSE_MANAGERS.ordinal()));
		}
	}

	/**
	 * Reports the last state the controller handled, or UNKNOWN while no state machine exists.
	 */
	public State getState()
	{
		State result = State.UNKNOWN;
		if( mStateMachine != null )
		{
			result = mCurrentState;
		}
		return result;
	}

	/**
	 * Decodes each packed transition, updates mCurrentState and acts on the target state, then
	 * hands the same message to the current model unless an early return skips it.
	 */
	private final class GammaPixController extends Handler
	{

		final ReadingListener mListener;

		public GammaPixController(Looper looper, ReadingListener listener)
		{
			super(looper);
			mListener = listener;
		}

		@Override
		public void handleMessage(Message msg)
		{
			Utilities.LogThreading();
			// Decodes the layout written by PackMessage: what is the target state, arg1 the event
			// and arg2 the source state.
			State toState = State.values()[msg.what];
			Event event = Event.values()[msg.arg1];
			State fromState = State.values()[msg.arg2];
			mCurrentState = toState;
			Utilities.LogDetailed("GammaPixController", "handleMessage", "handle Message event: " + event + " state " + toState);
			// A restart deferred by mInitializationCleared happens here and returns before
			// anything else, including the model callback.
			if( toState == State.START
					&& (event == Event.GOTO_START
                    || event == Event.DISMISS_BUTTON)
                    && mInitializationCleared)
			{
				mInitializationCleared = false;
                goToStart();
                return;
            }

			if( event == Event.CLOSE_MANAGERS )
			{
				closeManagers();
				return;
			}
			else
			{
				switch(toState)
				{
					// Starting a reading resets the gain wait sequence, shows loading, starts the
					// managers and maps the triggering event to a ReadingType. If no branch
					// matches, request stays null and is still passed to the factory.
					case GET_LIBRARY:
					{
						mWaitIndex = 0;
						triggerProgressBar(toState.ordinal(), fromState.ordinal());
						startManagers();
						Settings triggerSettings = Settings.loadSettings(GammaPixService.this);
						ReadingRequest request = null;
						// Initialization during an automatic reading is pinned to the camera
						// WakeAndTakeManager picked, while a manual one uses the settings' camera.
						if( event == Event.INITIALIZE_BUTTON )
						{
							if (mInWakeAndTake)
							{
								request = triggerSettings.getReadingRequest(getContext(), ReadingType.INITIALIZATION, mWakeAndTakeCameraId);
							}
							else
							{
								request = triggerSettings.getReadingRequest(getContext(), ReadingType.INITIALIZATION);
							}
						}
						else if( event == Event.AUGMENT_BACKGROUND )
						{
							request = triggerSettings.getReadingRequest(getContext(), ReadingType.AUGMENT_BACKGROUND);
						}
						else if( event == Event.ACCUMULATE )
						{
							mRealTimeResults = new ArrayList<Result>();
							request = triggerSettings.getReadingRequest(getContext(), ReadingType.ACCUMULATE);
						}
						else if( event == Event.SINGLE_STAGE_BUTTON )
						{
							request = triggerSettings.getReadingRequest(getContext(), ReadingType.SINGLE_STAGE_SECS);
						}
						else if( AppConfig.get().THREE_STAGE && event == Event.THREE_STAGE_BUTTON )
						{
							request = triggerSettings.getReadingRequest(getContext(), ReadingType.THREE_STAGE);
						}
						else if( AppConfig.get().RAPID_FIRE && event == Event.REAL_TIME_BUTTON )
						{
							mRealTimeResults = new ArrayList<Result>();
							request = triggerSettings.getReadingRequest(getContext(), ReadingType.RAPID_FIRE);
						}
						else if (AppConfig.get().RADON_MODE && event == Event.REAL_TIME_BUTTON)
						{
							mRealTimeResults = new ArrayList<Result>();
							request = triggerSettings.getReadingRequest(getContext(), ReadingType.ACCUMULATE);
						}
						else if( AppConfig.get().WAKE_AND_TAKE && event == Event.WAKE_AND_TAKE )
						{
							Utilities.LogDetailed("GammaPixController", "handleMessage", "making wake and take request");
							request = triggerSettings.getReadingRequest(getContext(), ReadingType.WAKE_AND_TAKE, mWakeAndTakeCameraId);
						}
						else if( AppConfig.get().WAKE_AND_TAKE && event == Event.WAKE_AND_TAKE_REAL_TIME )
						{
							mRealTimeResults = new ArrayList<Result>();
							Utilities.LogDetailed("GammaPixController", "handleMessage", "making wake and take request");
							request = triggerSettings.getReadingRequest(getContext(), ReadingType.WAKE_AND_TAKE_RAPID_FIRE, mWakeAndTakeCameraId);
						}
						// The Reading reports back through mListener, which is this service, and
						// gets the location listener just created by startManagers.
						ReadingFactory factory = getReadingFactory();
						if( factory != null )
						{
							mReading = factory.getReading(request, mListener, mLocationListener);
						}
						else
						{
							AutomaticErrorReporting.reportError(new Exception("Null Factory"));
						}
						break;
					}
					// After a measurement error the reading is discarded, and a BAD_CAMERA event
					// is recorded as a permission failure or a camera failure depending on the
					// current camera permission.
					case MEASURE_ERROR:
					{
						if( mReading != null )
						{
							mReading.shutdown();
							mReading = null;
						}
						if( Event.BAD_CAMERA == event )
						{
							if (ContextCompat.checkSelfPermission(GammaPixService.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
							{
								sendError(FailureMode.CAMERA_PERMISSION, "Needs Camera Permission");
							}
							else
							{
								sendError(FailureMode.NO_CAMERA, "BAD_CAMERA");
							}
						}
						// An automatic reading is retried five seconds later unless the camera
						// itself failed, in which case the model is dropped and the automatic
						// reading ends. Manual readings just close the managers.
						if( mInWakeAndTake )
						{
							Utilities.LogDetailed("GammaPixController", "handleMessage", "MEASURE_ERROR doing another Wake and Take because bad reading");
							mInWakeAndTake = false;
							Utilities.LogDetailed("GammaPixController", "handleMessage", "MEASURE_ERROR mInWakeAndTake = " + mInWakeAndTake);
							if (Event.BAD_CAMERA == event)
							{
								Utilities.LogDetailed("GammaPixController", "handleMessage", "MEASURE_ERROR giving up on Wake and Take because BAD_CAMERA");
								unregisterModelCallback();
							}
							else
							{
								postDelayedWakeAndTake();
							}
						}
						else
						{
							closeManagers();
						}
						break;
					}
					// Bad frames follow the same retry-or-close rule as MEASURE_ERROR, except that
					// an automatic reading is always retried.
					case BAD_FRAMES:
					{
						if( mReading != null )
						{
							mReading.shutdown();
							mReading = null;
						}
						if( mInWakeAndTake )
						{
							Utilities.LogDetailed("GammaPixController", "handleMessage", " BAD_FRAMES doing another Wake and Take because bad reading");
							mInWakeAndTake = false;
							Utilities.LogDetailed("GammaPixController", "handleMessage", "BAD_FRAMES mInWakeAndTake = " + mInWakeAndTake);

							postDelayedWakeAndTake();
						}
						else
						{
							closeManagers();
						}
						break;
					}
					// A cancelled countdown closes the managers and restarts the state machine;
					// other countdown events go to the Reading.
					case COUNTDOWN:
					{
						if (Event.COUNTDOWN_CANCELLED == event)
						{
							closeManagers();
							goToStart();
						}
						else if( mReading != null )
						{
							mReading.handle(fromState, toState, event);
						}
						break;
					}
					// Reaching COMPLETE ends the automatic reading flag before the Reading or a
					// dismiss handles the event.
					case COMPLETE:
					{
						Utilities.LogDetailed("GammaPixController", "handleMessage", "COMPLETE mInWakeAndTake = " + mInWakeAndTake);
						mInWakeAndTake = false;
						if( event == Event.DISMISS_BUTTON )
						{
							goToStart();
						}
						else if( mReading != null )
						{
							mReading.handle(fromState, toState, event);
						}
						break;
					}
					// For a user interruption, pause and gain change pause the managers and resume
					// re-enables them; the event is then forwarded to the Reading.
					default:
					{
						if( toState == State.USER_INTERRUPTED )
						{
							if( event == Event.PAUSE_BUTTON || event == Event.GAIN_CHANGE )
							{
								pauseManagers();
							}
							else if( event == Event.RESUME_BUTTON )
							{
								resumeManagers();
							}
						}
						if( mReading != null )
						{
							mReading.handle(fromState, toState, event);
						}
						// Each GAIN_CHANGE schedules a RESUME_BUTTON on this controller thread's
						// looper. The first four wait 10, 30, 60 and 90 seconds; after that no
						// automatic resume is scheduled until GAIN_ERROR or a new GET_LIBRARY
						// resets mWaitIndex.
						if( event == Event.GAIN_CHANGE )
						{
							if( mWaitIndex < WAIT_ARRAY.length )
							{
								// The resume is skipped if the Reading has been shut down by the
								// time the delay ends.
								new Handler().postDelayed (() ->
								{
									if( mReading != null )
									{
										triggerEvent(Event.RESUME_BUTTON);
									}
								}, TimeUnit.SECONDS.toMillis(WAIT_ARRAY[mWaitIndex++ % (WAIT_ARRAY.length)]));
							}
						}
						else if( event == Event.GAIN_ERROR )
						{
							mWaitIndex = 0;
						}
					}
				}
			}

			// The model sees every transition handled here, after the service has acted on it, so
			// its view follows the service's state.
			if( null != mModelCallback )
			{
				mModelCallback.handleMessage(msg);
			}
		}
	}

	/**
	 * Discards the reading, closes the managers and maps the error to a FailureMode:
	 * LICENSE_UNAVAILABLE stays itself, INVALID_LICENSE and SLF_MISSING both become
	 * INVALID_LICENSE, and anything else is UNKNOWN. The failure is stored and uploaded before the
	 * model is told.
	 */
	@Override
	public void onReadingError(GammaPixError gpError, GammaPixLicenseError gpLicenseError, ReadingRequest readingRequest)
	{
		Utilities.LogDetailed("GammaPixService", "onReadingError", "entered");
		if( mReading != null )
		{
			mReading.shutdown();
			mReading = null;
		}
		triggerCloseManagers();
		String errorMessage = "GammaPixError:  " + (gpError != null ? gpError.toString() : "null error code")
				 + " GammaPixLicenseError:  " + (gpLicenseError != null ? gpLicenseError.toString() : "null license code");
		Utilities.LogDetailed("GammaPixService", "onReadingError", errorMessage);
		// A null error and the two license errors are not sent to automatic error reporting,
		// although they are still stored as failures.
		if (gpError != null && gpError != GammaPixError.SLF_MISSING && gpError != GammaPixError.INVALID_LICENSE) 
		{
			AutomaticErrorReporting.reportError(new Exception(errorMessage));
		}
	    FailureMode mode = FailureMode.UNKNOWN;
	    if (GammaPixError.LICENSE_UNAVAILABLE == gpError)
	    {
	    	mode = FailureMode.LICENSE_UNAVAILABLE;
	    }
	    else if (GammaPixError.INVALID_LICENSE == gpError || GammaPixError.SLF_MISSING == gpError)
	    {
	    	mode = FailureMode.INVALID_LICENSE;
	    }
		sendReadingError(mode, errorMessage, readingRequest);
		if( mModelCallback != null )
		{
			mModelCallback.handleReadingError(gpError, gpLicenseError);
		}
	}

	/**
	 * Stores a failure for the given request and starts an upload.
	 */
	void sendReadingError(FailureMode mode, String errorMessage, ReadingRequest readingRequest)
	{
		Utilities.LogDetailed("GammaPixService", "sendReadingError", "entered");
		ReadingsManager.sendFailureResults(this, mode, errorMessage, readingRequest);
		uploadResults();
	}

	@Override
	public void onUpdateProgress(int percent) 
	{
		if( mModelCallback != null )
		{
			mModelCallback.setProgressBar(percent);
		}
	}
	
	@Override
	public void onUpdatePrewarmProgress(int percent) 
	{
		if( mModelCallback != null )
		{
			mModelCallback.setPrewarmProgressBar(percent);
		}
	}

	@Override
	public void onUpdateStage(int frames, int currentStage)
	{
		if( mModelCallback != null )
		{
			mModelCallback.setStageText(frames, currentStage);
		}
	}


	@Override
	public void onUpdateCountdown(int seconds)
	{
		if( mModelCallback != null )
		{
			mModelCallback.setCountdown(seconds);
		}
	}

	/**
	 * Appends to the list created when an accumulate or real-time reading started, then forwards
	 * the result to the model.
	 */
	@Override
	public void addResults(Result result)
	{
		mRealTimeResults.add(result);
		if( mModelCallback != null )
		{
			mModelCallback.addResults(result);
		}
	}

	/**
	 * Stores a reference measurement with the current location and sensor listeners, then closes
	 * the managers and uploads.
	 */
	@Override
	public void storeReference(Reference result, ReadingRequest readingRequest)
	{
		Utilities.LogDetailed("GammaPixService", "storeReference", "entered");
		ReadingsManager.addReference(this, result, readingRequest, mLocationListener, mSensorsListener);
		triggerCloseManagers();
		uploadResults();
	}

	/**
	 * Saves the record before the managers are closed, so the location and sensor listeners are
	 * still open while addRecord reads them.
	 */
	@Override
	public void showResults(Result result, ReadingRequest readingRequest, boolean isFromWakeAndTake)
	{
		Utilities.LogDetailed("GammaPixService", "showResults", "entered");
		// The flag is read at entry because the controller thread may clear mInWakeAndTake, for
		// example on COMPLETE, while this method runs; the unregister at the end depends on this
		// earlier value.
		final boolean fromWakeAndTake = mInWakeAndTake;
		long id = ReadingsManager.addRecord(this, result, mRealTimeResults, readingRequest, mLocationListener, mSensorsListener, isFromWakeAndTake);
		triggerCloseManagers();
		// addRecord returns a negative id on failure; it is reported, and the model is still given
		// that id for ALARM, CLEAR and UNCLEAR.
		if (id < 0)
		{
			AutomaticErrorReporting.reportError(new Exception("ReadingsManager.addRecord failed"));
		}
		if (null != mModelCallback)
		{
			ResultPresented presentation = result.getResultPresented();
			// BAD_MOMENTS goes to the error view; any presentation other than the four listed is
			// not shown to the model.
			switch (presentation)
			{
				case BAD_MOMENTS:
				{
					mModelCallback.showErrorResults(presentation);
					break;
				}
				case ALARM:
				case CLEAR:
				case UNCLEAR:
				{
					mModelCallback.showResults(id);
					break;
				}
			}
		}
		Utilities.LogDetailed("GammaPixService", "showResults", "1 mInWakeAndTake = " + mInWakeAndTake);
		if( mInWakeAndTake )
		{
			ResultPresented presentation = result.getResultPresented();
			Utilities.LogDetailed("GammaPixService", "showResults", presentation.toString());
		}
		uploadResults();
		Utilities.LogDetailed("GammaPixService", "showResults", "3 isFromWakeAndTake = "+ fromWakeAndTake);
		Utilities.LogDetailed("GammaPixService", "showResults", "3 mInWakeAndTake = " + mInWakeAndTake);

		// A result from an automatic reading drops its WakeAndTakeModel once it has been stored
		// and the upload started.
		if( fromWakeAndTake )
		{
			unregisterModelCallback();
		}
	}

	/**
	 * Stores the failure with the current location and sensor data, uploads, and only then closes
	 * the managers.
	 */
	@Override
	public void sendErrorReport(Failure failure, ReadingRequest readingRequest)
	{
		Utilities.LogDetailed("GammaPixService", "sendErrorReport", "entered");
		ReadingsManager.addFailure(this, failure, readingRequest, mLocationListener, mSensorsListener);
		uploadResults();
		triggerCloseManagers();
		Utilities.LogDetailed("GammaPixService", "sendErrorReport", "exited");
	}
	
	/**
	 * Records the deactivation in Settings and tells the model.
	 */
	@Override
	public void onDeactivate()
	{
		Utilities.LogDetailed("GammaPixService", "onDeactivate", "entered");
		 Settings.deactivateDevice(this);
		 if (null != mModelCallback)
		 {
			 mModelCallback.deactivateDevice();
		 }
	}

	/**
	 * Shuts down the current reading and drops the state machine; start() must be called before
	 * events are handled again.
	 */
	public void finish()
	{
		Utilities.LogDetailed("GammaPixService", "finish", "entered");
		if(  mReading != null )
		{
			mReading.shutdown();
			mReading = null;
		}
		mStateMachine = null;
	}

	/**
	 * Records a failure that is not tied to any ReadingRequest, then uploads.
	 */
	void sendError(FailureMode failureMode, String message)
	{
		Utilities.LogDetailed("GammaPixService", "sendError", "entered");
		ReadingsManager.sendFailureResults(this, failureMode, message, null);
		uploadResults();
	}

	/**
	 * Returns a new camera factory on each call.
	 */
	public ReadingFactory getReadingFactory()
	{
		ReadingFactory factory = new CameraReadingFactory();
		return factory;
	}

	@Override
	public void onUpdateUpgradeStage(int frames, int currentStage)
	{
		if( mModelCallback != null )
		{
			mModelCallback.setUpgradeStage(frames, currentStage);
		}
	}
	
	/**
	 * Sends the model a LOADING message in the same packed layout as state transitions, so the
	 * model shows progress while the reading is set up.
	 */
	void triggerProgressBar(int state, int fromState)
	{
		if( mModelCallback != null )
		{
			mModelCallback.handleMessage(PackMessage(fromState, state, Event.LOADING.ordinal()));
		}
	}

	/**
	 * Reacts to settings changes. A change to the current camera's background flag or to the
	 * camera id restarts the state machine if it is at START. A background flag turned off
	 * elsewhere is deferred through mInitializationCleared. The monitoring switch arms or cancels
	 * the countdown, and an interval change refills it.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Utilities.LogDetailed("GammaPixService", "onSharedPreferenceChanged", "key " + key);
		// The key includes the current camera id, so changes to another camera's background flag
		// are ignored.
		if (key.equals("pref_camera_background_" + Settings.getCameraId(this)))
	    {
	    	if( mCurrentState == State.START )
	    	{
	    		goToStart();
	    	}
	    	else if( !sharedPreferences.getBoolean(key, false) )
	    	{
		    	mInitializationCleared = true;				
			}
	    }
	    else if (key.equals("pref_camera_id"))
	    {
	    	if( mCurrentState == State.START )
	    	{
	    		goToStart();
	    	}	    	
	    }
	    else if (key.equals("pref_automatic_monitoring"))
	    {
	    	// A missing value counts as enabled.
	    	if (sharedPreferences.getBoolean(key, true))
	    	{
				setupWakeAndTakeAlarms();
	    	}
	    	else
	    	{
	    		cancelWakeAndTakeAlarms();
	    	}
	    }
	    else if (key.equals("pref_automatic_monitoring_interval"))
	    {
			setRepeatingTimer();
	    }
	}

	/**
	 * Restarts the session: the Reading and state machine are discarded and rebuilt for the same
	 * model.
	 */
	public void goToStart()
	{
		Utilities.LogDetailed("GammaPixService", "goToStart", "entered");
		finish();
		start();
	}

	/**
	 * Only logs when wake-and-take is enabled; the countdown itself is left as it is.
	 */
	private void cancelWakeAndTakeAlarms()
	{
		if (AppConfig.get().WAKE_AND_TAKE)
		{
			Utilities.LogDetailed("GammaPixService", "cancelWakeAndTakeAlarms", "Wake and Take canceled");
		}
	}

	/**
	 * Builds the state machine on a new thread after upgrades and the license check. Until run()
	 * finishes, mStateMachine stays null and triggerEvent drops events.
	 */
	public void start()
	{
		final StateMachineCallback callback = this;
		new Thread()
		{
			public void run()
			{
				Utilities.LogThreading();
				Utilities.LogDetailed("GammaPixService", "start", "entered");
				// Upgrades and the license check run before the state machine exists, so no
				// reading can start against old settings or an old license.
				appUpgrade();
				checkLicense();
				mStateMachine = new StateMachine();
				mStateMachine.registerCallback(callback);
			}
		}.start();
	}

	/**
	 * Settings are upgraded before the database, and legacy alarms are cancelled again as part of
	 * the settings upgrade; the model is told about each upgrade before it runs, if a model is
	 * registered.
	 */
	public void appUpgrade()
	{
		if( mModelCallback != null )
		{
			Utilities.LogDetailed("GammaPixService","appUpgrade", mModelCallback.getName());
		}
		else
		{
			Utilities.LogDetailed("GammaPixService","appUpgrade","NULL");
		}
		if( SettingsUpdgrade.needsSettingsUpgrade(this) )
		{
			LegacyAlarmManager.cancelLegacyAlarms(this);
			Utilities.LogDetailed("GammaPixService", "appUpgrade", "triggerEvent(Event.UPGRADE_SETTINGS)");
			if( mModelCallback != null )
			{
				mModelCallback.upgradeSettings();
			}
			SettingsUpdgrade.upgradeFromOld(this);
		}
		// This service is the upgrade listener, and its onComplete does nothing.
		if( DatabaseUpgrade.needsUpgrade(this) )
		{
			if( mModelCallback != null )
			{
				mModelCallback.upgradeDatabase();
			}
			DatabaseUpgrade.upgradeFromOld(this, getDatabaseUpgradeListener());
		}
	}

	/**
	 * Installs the bundled license on first run. On later runs it compares the hashCode of the
	 * bundled text with the stored hash and re-registers only when they differ, passing any new
	 * calibration on to the model.
	 */
	public void checkLicense()
	{
		if( mModelCallback != null )
		{
			Utilities.LogDetailed("GammaPixService", "checkLicense", mModelCallback.getName());
		}
		else
		{
			Utilities.LogDetailed("GammaPixService", "checkLicense","NULL");
		}
		final String LICENSE_FILE_NAME = "gammapix.license";
		String pathToLicenseFolder = Utilities.getLicensePath(this);
		File licenseFile = new File(pathToLicenseFolder + LICENSE_FILE_NAME);
		// When no license file exists it is copied from the raw resource, and the hash is stored
		// without re-registering.
		if( !licenseFile.exists() )
		{
			Utilities.LogDetailed("GammaPixService", "checkLicense", "No license, creating...");
			createInternalApplicationLicenseFile();
		}
		else
		{
			String registrationFileText = null;
			try
			{
				registrationFileText = Utilities.readResRawTextFile(this, R.raw.gammapix);
			}
			catch (IOException e)
			{
				AutomaticErrorReporting.reportError(e);
			}
			// If the resource cannot be read, the check is skipped and the stored hash is kept, so
			// the next start tries again.
			if (null != registrationFileText)
			{
				int newhash = registrationFileText.hashCode();
				int oldhash = Settings.getLicenseHash(this);
				if( newhash != oldhash )
				{
					ArrayList<LicenseUpdateResult> results = attemptToUpdateRegistration();
					if (null != results && !results.isEmpty() && LicenseUpdateResult.hasNewCalibration(results))
					{
						mModelCallback.setNewCalibration(results);
					}
				}
			}
		}
	}

	/**
	 * Copies the raw license resource into private app storage. The existence check only finds
	 * that copy when getLicensePath names the folder openFileOutput writes to, including its
	 * trailing separator.
	 */
	private void createInternalApplicationLicenseFile()
	{
		final String LICENSE_FILE_NAME = "gammapix.license";
		String pathToLicenseFolder = Utilities.getLicensePath(this);
		File licenseFile = new File(pathToLicenseFolder + LICENSE_FILE_NAME);
		if( !licenseFile.exists() )
		{
			try {
				// Copies in chunks of up to 32768 bytes until read returns less than 1, which
				// signals end of stream.
				final int MAX_BUFFER = 32768;
				InputStream internalFile = this.getResources().openRawResource(R.raw.gammapix);
				int newhash = Utilities.readResRawTextFile(this, R.raw.gammapix).hashCode();
				FileOutputStream outputFile = this.openFileOutput(LICENSE_FILE_NAME, Context.MODE_PRIVATE);
				byte[] buffer = new byte[MAX_BUFFER];
				while (true)
				{
					int length = internalFile.read(buffer, 0, MAX_BUFFER);
					if( length < 1 )
					{
						break;
					}
					outputFile.write(buffer, 0, length);
				}
				internalFile.close();
				outputFile.close();
				// The library is opened on the license folder only after the copy has been closed,
				// so it reads the complete file.
				GammaPixInterface checkDatabase = new GammaPixLibrary(pathToLicenseFolder);
				// The hash is stored only after a successful copy; any exception is reported and
				// leaves the old hash, so a later check can run again.
				Settings.setLicenseHash(this, newhash);
				if( AppConfig.get().LIBRARY_EXPIRY )
				{
					long time = checkDatabase.getLicenseExpiry();
					if (time > 0)
					{
						Settings.setLicenseExpiry(this, time);
					}
				}
			} 
			catch (Exception e) 
			{
				AutomaticErrorReporting.reportError(e);
			}
		}
	}

	/**
	 * Writes the bundled license to a temporary update file, asks the library to update
	 * registration for this device's cameras and pairs each returned CameraUpdate with the
	 * matching stored camera settings. Always returns a list, which is empty when nothing matched
	 * or a step failed.
	 */
	private ArrayList<LicenseUpdateResult> attemptToUpdateRegistration()
	{
		String path = Utilities.getLicensePath(this);
		ArrayList<LicenseUpdateResult> results = new ArrayList<>();

		try
		{
			String registrationFileText = Utilities.readResRawTextFile(this, R.raw.gammapix);
			int newhash = registrationFileText.hashCode();
			GammaPixInterface checkDatabase = new GammaPixLibrary(path);
			final String updatePath = "gammapix.license.update";
			// If the update file cannot be written, nothing is updated and the old hash stays, so
			// the next checkLicense tries again.
			if( Utilities.writeInternalFile(this, updatePath, registrationFileText) )
			{
				// With zero cameras nothing is updated and the hash is not stored.
				int number = Settings.loadSettings(this).getNumberOfCameras();
				if( number > 0 )
				{
					// Camera ids are assumed to be 0 to count minus 1; for example, 3 cameras give
					// {0, 1, 2}.
					int [] cameraIds = new int[number];
					for( int ii = 0; ii < number; ii++ )
					{
						cameraIds[ii] = ii;
					}
					String updateXmlString = checkDatabase.updateRegistration(path + updatePath, Build.MANUFACTURER, Build.MODEL, cameraIds);
					Utilities.LogDetailed("GammaPixService", "attemptToUpdateRegistration", updateXmlString);

					ArrayList<CameraUpdate> updateXml = CameraUpdate.CameraUpdateList(updateXmlString);
					ArrayList<CameraSettingsInfo> cameras = Settings.getCameraSettingsInfoList(this);

					for (CameraUpdate update : updateXml)
					{
						try
						{
							// An update whose id is not an integer is reported and skipped; the
							// other updates are still matched.
							int id = Integer.parseInt(update.getId());
							for (CameraSettingsInfo camera : cameras)
							{
								if (id == camera.getCameraId())
								{
									LicenseUpdateResult result = new LicenseUpdateResult(update, camera);
									results.add(result);
								}
							}
						}
						catch(Exception e)
						{
							AutomaticErrorReporting.reportError(e);
						}

					}

					for (LicenseUpdateResult result : results)
					{
						Utilities.Log(Utilities.toString(result));
					}

					// The new hash, the expiry and the removal of the update file happen only once
					// the update has been processed, which stops the update from running again on
					// the next start.
					Settings.setLicenseHash(this, newhash);
					Settings.setLicenseExpiry(this, checkDatabase.getLicenseExpiry());
					Utilities.deleteInternalFile(this, updatePath);
					// An action request of 1 clears the stored camera backgrounds.
					int needsNewCameraBackground = checkDatabase.getActionRequests();
					if( needsNewCameraBackground == 1 )
					{
						Settings.clearBackgrounds(this);
					}
				}
			}
		}
		catch (IOException e)
		{
			AutomaticErrorReporting.reportError(e);
		}
		return results;
	}

	/**
	 * Database upgrade completion needs no action here.
	 */
	@Override
	public void onComplete(int errors) { }

	/**
	 * The first tick comes 10 seconds after onCreate, and then one every 60 seconds, so each tick
	 * counts as one minute of the countdown.
	 */
	private void setupTimer()
	{
		timer.scheduleAtFixedRate(timerTask, 10000, 60*1000);
	}

	/**
	 * Refills the countdown from the monitoring duration setting. Values below 1 fall back to the
	 * default; for example, a setting of 0 uses WAKE_AND_TAKE_DEFAULT_INTERVAL.
	 */
	private void setRepeatingTimer()
	{
		numberOfMinutesUntilExpiration = Settings.getAutomaticMonitoringDurationMin(getContext());
		if (numberOfMinutesUntilExpiration < 1)
		{
			numberOfMinutesUntilExpiration = AppConfig.get().WAKE_AND_TAKE_DEFAULT_INTERVAL;
		}
		Utilities.LogDetailed("GammaPixService", "setRepeatingTimer", "set numberOfMinutesUntilExpiration to " + numberOfMinutesUntilExpiration);
	}

	/**
	 * Setting the count to 0 makes the next Timer tick refill it and start an automatic reading.
	 */
	private void cancelTimer()
	{
		numberOfMinutesUntilExpiration = 0;
		Utilities.LogDetailed("GammaPixService", "cancelTimer", "set numberOfMinutesUntilExpiration to " + numberOfMinutesUntilExpiration);
	}

    /**
     * Returns this service, so database upgrade completion arrives at onComplete.
     */
    private DatabaseUpgrade.DatabaseUpgradeListener getDatabaseUpgradeListener()
    {
        return this;
    }
}
