/*
 * Hosts story playback started by an external SDK intent. onCreate registers the activity and its
 * PermissionRequestManager with ApplicationState. It stops early if the SDK is not initialized, a
 * required permission is missing or free storage is low; otherwise it acquires the shared
 * singleton services and posts the launching intent for dispatch. handleSdkIntent validates each
 * intent and either plays it through StoryPlayerSession and AppConfig or answers with a result
 * code. Results from the picker and scene-edit activities are reposted as NotificationCenter
 * notifications. Exits report their result through setResultOnce and finish through
 * ApplicationState, and onDestroy releases the services.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.activity.gallery.StoryAudioOptionsController;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.realtimes.sdksupport.StoryProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.media4.AnchoredPopup;
import app.media4.AppConfigHolder;
import app.media4.RtLog2;
import app.media4.DateFormatCache;
import app.media4.DeviceManager;
import app.media4.DisplayUtils;
import app.media4.ErrorMessages;
import app.media4.ExternalTracks;
import app.media4.MediaScanController;
import app.media4.NetworkMonitor;
import app.media4.NotificationCenter;
import app.media4.NotificationHandler;
import app.media4.PlaceholderBitmaps;
import app.media4.ShareController;
import app.media4.StickerCatalog;
import app.media4.SignatureCache;
import app.media4.StoryPlayerSession;
import app.media4.ToastNotifier;
import app.media4.TransferManager;
import app.media4.TransferNotifier;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

public class StoryEditorActivity extends AppCompatActivity
		implements ViewTreeObserver.OnGlobalLayoutListener, NotificationHandler, PermissionRequestManager.TargetActivityProvider, StoryPlayerSession.ResultCallback {

	/**
	 * Notification names posted by the activity-result handlers below; each pair separates success
	 * from cancellation.
	 */
	public final static String NOTIFICATION_MUSIC_PICKER_DID_FINISH = "actvitiy.music_picker.did_finish";
	public final static String NOTIFICATION_MUSIC_PICKER_CANCELED = "activity.music_picker.canceled";
	public final static String NOTIFICATION_STORY_EDIT_SCENES_DID_FINISH = "activity.story.edit.scene.did_finish";
	public final static String NOTIFICATION_STORY_EDIT_SCENES_CANCELED = "activity.story.edit.scene.canceled";
	public final static String NOTIFICATION_EXTERNAL_MUSIC_PICKER_DID_FINISH = "activity.external.music_picker.did_finish";
	public final static String NOTIFICATION_EXTERNAL_MUSIC_PICKER_CANCELED = "activity.external.music_picker.canceled";
	public final static String NOTIFICATION_FEATURED_TRACKS_ACTIVITY_DID_FINISH = "featuredtracks.activity.did_finish";
	public final static String NOTIFICATION_FEATURED_TRACKS_ACTIVITY_CANCELED = "featuredtracks.activity.canceled";

	/**
	 * Request codes matched in onActivityResult; the code that starts those activities must use
	 * the same values.
	 */
	public static final int FEATURED_TRACKS_ACTIVITY_RESULT = 201;
	public static final int EXTERNAL_TRACKS_ACTIVITY_RESULT = 301;

	/**
	 * 500 × 1024 = 512,000 bytes, compared in onCreate against the usable space of the data
	 * directory.
	 */
	public static final long MINIMUM_FREE_STORAGE_REQUIREMENT = 500 * 1024;

	/**
	 * Static, so it reflects whichever instance was last resumed or paused; set in onResume and
	 * cleared in onPause.
	 */
	private static boolean foreground;

	private PermissionRequestManager permissionManager;

	private View contentView;
	private Rect visibleFrame;
	/**
	 * Boxed so that null means not yet measured, which makes the first visible layout pass always
	 * post a notification.
	 */
	private Boolean keyboardVisible;

	private int currentOrientation;

	private String launchSource;
	private String launchType;

	private Handler mainHandler;
	private Handler auxiliaryHandler;

	/**
	 * Holds a non-pick intent from onNewIntent until onRestart or onResume dispatches it; a later
	 * one replaces an earlier one not yet handled.
	 */
	private Intent pendingIntent;
	/**
	 * Guards setResultOnce so the first reported result wins over later ones, including the
	 * default set in onDestroy.
	 */
	private boolean resultSet;
	/**
	 * Set when onCreate exits for low storage, telling onDestroy to skip releasing services that
	 * were never acquired.
	 */
	private boolean lowStorageExit;

	private void finishWithResultCode(int resultCode) {

		// The result intent repeats the code as an extra under resultCode, alongside the activity
		// result itself.
		Intent resultIntent = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
		resultIntent.putExtra("resultCode", resultCode);

		sendResultToCallerAndFinish(resultCode, resultIntent);
	}

	//handle external music, both music & bundle are given
	private void handleExternalMusicResult(int resultCode, Intent data) {
		// The item is resolved before the code is checked; RESULT_OK with no resolvable item, or
		// any code other than OK and CANCELED, posts nothing.
		MediaItem pickedItem = ExternalTracks.INSTANCE.getMediaItemFromResult(resultCode, data);

		if (resultCode == RESULT_OK && pickedItem != null) {
			NotificationCenter.getInstance().postNotification(NOTIFICATION_EXTERNAL_MUSIC_PICKER_DID_FINISH, pickedItem, this);
		} else if (resultCode == RESULT_CANCELED) {
			NotificationCenter.getInstance().postNotification(NOTIFICATION_EXTERNAL_MUSIC_PICKER_CANCELED, null, this);
		}
	}

	private void handleSdkIntent(Intent intent) {

		Uri data = intent.getData();

		boolean valid = (data != null) &&
				"realtimes".equals(data.getScheme()) &&
				"//play/from_sdk".equals(data.getSchemeSpecificPart());

		if (valid) {
			String sdkVer = intent.getStringExtra("SDK_VERSION");
			// A version found in ErrorMessages.allowedKeys ends the activity with result 3 instead
			// of playing the story.
			if (ErrorMessages.allowedKeys.contains(sdkVer)) {
				sendResultToCallerAndFinish(3, null);
			} else {
				playStoryFromIntent(intent);
			}
		} else {
			sendResultToCallerAndFinish(2, null);
		}
	}

	/**
	 * Second half of startup, reached only after onCreate passed every check and acquired
	 * MediaLibrary, NetworkMonitor, MediaScanner and DeviceManager.
	 */
	private void initializeApp(Bundle savedInstanceState) {
		ImageManager.acquire(StoryEditorActivity.this);

		ImageManager.getInstance().clearCache();

		TransferManager.acquire(this);

		startEventSession();

		// load signature cache
		File cacheDirectory = AppConfigHolder.getAppConfig().getCurationCacheDirectory(this, true);
		if (cacheDirectory != null) {
			SignatureCache.getInstance().setDirectory(cacheDirectory);
		}
		// A stored version below 8 purges the signature cache and media flags; the version is then
		// stamped as 8, so a cache left at 7 is purged once and later launches skip the purge.
		int signatureCacheVersion = SignatureCache.getInstance().getCacheVersion();
		if (signatureCacheVersion < 8) {
			RtLog2.info("RP-PhotoCuration", "Purging cache because of changed algorithm version");
			SignatureCache.getInstance().clear();
			DisplayUtils.purgeMediaFlags();
		}
		SignatureCache.getInstance().setCacheVersion(8);

		AssetCacheManager.acquire(this);

		DeviceManager.getInstance().setDiscovering(true);

		MediaScanController.getInstance().registerForScanEvents();

		TransferManager.getInstance().initialize();

		// notify listeners that the app has started
		NotificationCenter.getInstance().postNotification("app.started", null, this);

		// Called last, so intent dispatch is posted only after every service above has been
		// acquired and initialized.
		initUi();
	}

	private boolean hasMissingPermissions() {
		// isPermissionGranted returns true when the permission is not held, so each permission
		// collected here is one still missing.
		String[] permissions = MinimumPermissionsValidationActivity.S_PERMISSIONS;
		List<String> missingPermissions = new ArrayList<>();
		for (String permission : permissions) {
			if (permissionManager.isPermissionGranted(permission)) {
				missingPermissions.add(permission);
			}
		}

		// True if any of the minimum permissions is missing; an empty permission array yields
		// false.
		return !missingPermissions.isEmpty();
	}

	private void startEventSession() {
		EventTracker.getInstance().startSession();
	}

	//handle featured tracks selection
	private void handleFeaturedTracksResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			NotificationCenter.getInstance().postNotification(NOTIFICATION_FEATURED_TRACKS_ACTIVITY_DID_FINISH, data, this);
		} else if (resultCode == RESULT_CANCELED) {
			NotificationCenter.getInstance().postNotification(NOTIFICATION_FEATURED_TRACKS_ACTIVITY_CANCELED, data, this);
		}
	}

	/**
	 * The single route for launch, restart and resume intents, so each one passes the SDK URI
	 * validation.
	 */
	private void dispatchIntent(Intent intent) {
		handleSdkIntent(intent);
	}

	//post initUi to handler to process intent after oncreate
	private void initUi() {

		RtLog2.debug("RP-Application", "onCreate - initUI");

		// A Handler created without a Looper binds to the current thread's looper, the main thread
		// in onCreate, so dispatch runs only after onCreate and the current message complete.
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				dispatchIntent(getIntent());
			}
		});

		RtLog2.debug("RP-Application", "onCreate - initUI done");
	}

	private void handleMusicPickerResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			NotificationCenter.getInstance().postNotification(NOTIFICATION_MUSIC_PICKER_DID_FINISH, data, this);
		} else if (resultCode == RESULT_CANCELED) {
			NotificationCenter.getInstance().postNotification(NOTIFICATION_MUSIC_PICKER_CANCELED, data, this);
		}
	}

	private void playStoryFromIntent(Intent intent) {
		// a non-null code means the intent can't be played
		Integer errorCode = StoryPlayerSession.getInstance().handleStoryIntent(intent, this);
		// A non-null code finishes the activity through finishWithResultCode, so no group is built
		// and nothing plays.
		if (errorCode != null) {
			finishWithResultCode(errorCode);
			return;
		}

		// The Story extra must hold a StoryProxy; any other serializable value makes this cast
		// throw ClassCastException.
		final RealTimesGroup group = RealTimesGroup.fromStoryProxy((StoryProxy) intent.getSerializableExtra("Story"));
		final AppConfig appConfig = AppConfigHolder.getAppConfig();
		// The spinner appears at once, while playback itself is handed to runWhenReady.
		if (appConfig.shouldShowPreparationSpinner()) {
			GalleryViewController.showPreparationSpinnerForTargetGroup(group, this);
		}
		appConfig.runWhenReady(new Runnable() {
			public void run() {
				appConfig.playStory(group, StoryEditorActivity.this);
			}
		});
	}

	private void onStartPrepare() {
	}

	private void handleSceneEditResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			NotificationCenter.getInstance().postNotification(NOTIFICATION_STORY_EDIT_SCENES_DID_FINISH, data, this);
		} else if (resultCode == RESULT_CANCELED) {
			NotificationCenter.getInstance().postNotification(NOTIFICATION_STORY_EDIT_SCENES_CANCELED, data, this);
		}
	}

	private void resetLaunchSource() {
		// the reset runs after the currently queued callbacks
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				if (!ApplicationState.getInstance().isFinishedOrDestroyed()) {
					if (launchSource == null) {
						launchSource = "App_Icon";
					}
					if (launchType == null) {
						launchType = "Other";
					}
				}

				launchSource = null;
				launchType = null;
			}
		});

	}

	private void setResultOnce(int resultCode, Intent data) {
		// Only the first call reaches setResult; later calls are ignored, so an early error code
		// cannot be overwritten.
		if (!resultSet) {
			setResult(resultCode, data);
			resultSet = true;
		}
	}

	private void finishForPermissions() {
		// The launching intent is reused as the result data, so the caller gets its own extras
		// back plus resultCode 9; a null launch intent is replaced by an empty one.
		Intent resultIntent = getIntent();
		if (resultIntent == null) {
			resultIntent = new Intent();
		}

		resultIntent.putExtra("resultCode", 9);
		setResultOnce(9, resultIntent);

		ApplicationState.getInstance().finishActivity();
	}

	private void onStopHook() {
	}

	/*
	 * activity status accessors
	 */

	public static boolean isInForeground() {
		return foreground;
	}

	/**
	 * Searches the activity first, then the active dialog's content view, and only when such a
	 * dialog exists, each active popup host in turn; null if none holds the id.
	 */
	public View findView(int resourceID) {
		// current activity?
		View result = findViewById(resourceID);
		if (result == null) {
			// fall back to visible dialog controller?
			ViewController activeDialog = ViewController.getActiveDialog();
			if (activeDialog != null) {
				View dialogContentView = activeDialog.getContentView();
				if (dialogContentView != null) {
					result = dialogContentView.findViewById(resourceID);
					if (result == null) {
						// fall back to visible popups?
						for (ViewGroup popupHost : AnchoredPopup.getActiveHosts()) {
							result = popupHost.findViewById(resourceID);
							if (result != null) {
								break;
							}
						}
					}
				}
			}
		}

		return result;
	}

	public int getOrientation() {
		return currentOrientation;
	}

	/**
	 * Supplies this activity to PermissionRequestManager, whose constructor throws without one.
	 */
	@Override
	public Activity getTargetActivity() {
		return this;
	}

	@Override
	public void handleNotification(String notificationName, Object arg1, Object arg2) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handle activity result...
		super.onActivityResult(requestCode, resultCode, data);

		// figure out what request code this represents
		if (requestCode == FEATURED_TRACKS_ACTIVITY_RESULT) {
			handleFeaturedTracksResult(resultCode, data);
		} else if (requestCode == EXTERNAL_TRACKS_ACTIVITY_RESULT) { //external music result
			handleExternalMusicResult(resultCode, data);
		} else if (requestCode == StoryAudioOptionsController.MUSIC_PICKER_REQUEST_CODE) {
			handleMusicPickerResult(resultCode, data);
		} else if (requestCode == 256) {
			// Request code 256 is treated as a scene-edit result; codes matching none of these
			// branches are ignored.
			handleSceneEditResult(resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// allow default handling if not explicitly consumed by back handler
		if (!GalleryViewController.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		RtLog2.debug("RP-Application", "onConfigurationChanged(" + newConfig + ")");

		// register change and post notification
		if (currentOrientation != newConfig.orientation) {
			// Only a real orientation change posts a notification; other configuration changes are
			// only logged.
			currentOrientation = newConfig.orientation;
			NotificationCenter.getInstance().postNotification("app.screen_orientation_changed", newConfig, ApplicationState.getInstance());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		RtLog2.debug("RP-Application", "onCreate: " + this);
		RtLog2.debug("RP-Application", "Model: " + Build.MODEL + ", Manufacturer: " + Build.MANUFACTURER + ", Display: " + Build.DISPLAY + ", Version: " + Build.VERSION.RELEASE);

		// make sure the global app context is available
		if (ApplicationState.getInstance().getApplication() == null) {
			// Stored once per process; a later instance of this activity keeps the Application
			// already held.
			ApplicationState.getInstance().setApplication(getApplication());
		}

		// when a volume control key is pressed, or a hardware media key (play/pause, fast fwd, rewind, etc),
		// we control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Created before the first early return, so the permission check below and onDestroy's
		// release have a manager to use.
		permissionManager = new PermissionRequestManager(this);

		NotificationCenter.acquire();

		// Registered before super.onCreate and before any early exit, because each exit finishes
		// through ApplicationState.finishActivity, which acts on the current activity.
		ApplicationState.getInstance().setActivity(StoryEditorActivity.this);

		ApplicationState.getInstance().setPermissionManager(permissionManager);

		// Null is passed, so the framework restores no saved fragment or view state;
		// savedInstanceState is still used below for the SDK check and the content-view test.
		super.onCreate(null);

		// first, make sure the SDK has been initialized
		if (!RealTimesSDK.isInitialized()) {
			// An uninitialized SDK ends the launch with RESULT_CANCELED before any service is
			// acquired.
			sendResultToCallerAndFinish(Activity.RESULT_CANCELED, null);
			return;
		}

		RealTimesSDK.isValid(savedInstanceState);

		PlaceholderBitmaps.loadBitmaps(this);

		//Check out permissions
		if (hasMissingPermissions()) {
			finishForPermissions();
			return;
		}

		// check for incoming intent before allocating expensive resources
		Intent i = getIntent();
		// The returned code is not used here; the same intent passes through handleStoryIntent
		// again in playStoryFromIntent, where a non-null code finishes the activity.
		StoryPlayerSession.getInstance().handleStoryIntent(i, this);

		// exit if the data directory is almost full
		if (Environment.getDataDirectory().getUsableSpace() < MINIMUM_FREE_STORAGE_REQUIREMENT) {
			// With less usable space than 512,000 bytes, for example 400,000, the user is told and
			// the activity finishes before any service is acquired.
			Toast.makeText(StoryEditorActivity.this, StringIds.string_0x7f0800c9_android_low_storage_exit_title, Toast.LENGTH_LONG).show();

			// flag that it was a low storage exit case
			lowStorageExit = true;

			ApplicationState.getInstance().finishActivity();
			return;
		}

		// listen to the ViewTreeObserver for global layout events, where we get
		// a layout pass for all keyboard activity
		visibleFrame = new Rect();

		// update the current orientation
		Resources resources = getResources();
		Configuration configuration = resources.getConfiguration();
		currentOrientation = configuration.orientation;

		// configure our shared cache of date formats
		DateFormatCache.getInstance().configure(configuration.locale);

		// initialize the tile view resources
		GenericMediaTileView.initResources(resources, resources.getDisplayMetrics());

		// set the content view unless restoring with the view already present
		if (savedInstanceState == null || findViewById(ResourceIds.content_root) == null) {
			// When restoring, the layout is inflated again only if content_root is absent;
			// otherwise the existing hierarchy is kept.
			setContentView(LayoutIds.story_editor);
		}

		// initialize the share controller
		ShareController.init(StoryEditorActivity.this);

		// start the event tracker
		EventTracker.acquire(StoryEditorActivity.this);

		// stand up the toast notification service
		ToastNotifier.getInstance();

		/*
		 * Medialibrary acquisition fails on a database downgrade, in which
		 * case initialization stops and the user is informed.
		 */
		try {

			MediaLibrary.acquire(StoryEditorActivity.this);

		} catch (SQLitePersistentStoreDowngradeException ex) {
			OptionDialogController.showFromResources(StringIds._db_cant_upgrade_title, StringIds._db_cant_upgrade_text,
					StringIds.string__ok, new ViewController.PresentationCompletionHandler() {
						@Override
						public void viewControllerDidFinishPresentation(ViewController controller, int completionResult) {
							// Calls finish directly rather than through
							// sendResultToCallerAndFinish, so no result is set here and onDestroy
							// falls back to RESULT_CANCELED.
							StoryEditorActivity.this.finish();
						}
					});
			return;
		}

		// prepare connection monitoring
		NetworkMonitor.acquire(StoryEditorActivity.this);

		// acquire the media scanner
		MediaScanner.acquire(StoryEditorActivity.this);

		DeviceManager.acquire(StoryEditorActivity.this);

		// Runs only after every acquire above succeeded, because initializeApp uses
		// TransferManager, MediaScanController and the other singletons.
		initializeApp(savedInstanceState);
	}

	@Override
	public void onDestroy() {

		RtLog2.debug("RP-Application", "onDestroy: " + this);

		// destroy this activity
		super.onDestroy();

		// housekeeping activities
		if (mainHandler != null) {
			// Drops queued callbacks and messages so none of them run against the destroyed
			// activity.
			mainHandler.removeCallbacksAndMessages(null);
			mainHandler = null;
		}

		if (auxiliaryHandler != null) {
			auxiliaryHandler.removeCallbacksAndMessages(null);
			auxiliaryHandler = null;
		}
		if (permissionManager != null) {
			// Persists the requested-permission list and invalidates pending permission callbacks
			// before the reference is dropped.
			permissionManager.release();
			permissionManager = null;
		}
		// tell anyone interested
		NotificationCenter.getInstance().postNotification("app.terminating", null, ApplicationState.getInstance());

		// skip the shutdown after a low storage exit
		if (lowStorageExit) {
			// In the low-storage case onCreate returned before these services were acquired, so
			// releasing is skipped and the flag reset for a later instance.
			lowStorageExit = false;
		} else {
			MediaScanController.release();
			AssetCacheManager.release();
			TransferManager.release();
			TransferNotifier.shutdown();
			MediaScanner.release();
			DeviceManager.release();
			NetworkMonitor.release();
			MediaLibrary.release();
			ImageManager.release();
			ToastNotifier.release();
			EventTracker.release();
		}

		Theme.clearCachedLists();
		DisplayUtils.isTablet = false;

		NotificationCenter.release();

		RtLog2.debug("RP-Application", "onDestroy: " + this + " (done)");

		// drop the activity link
		ApplicationState.getInstance().setActivity(null);
		ApplicationState.getInstance().setPermissionManager(null);

		PlaceholderBitmaps.releaseBitmaps();

		//Finish with default result if nothing has been set yet.
		if (!resultSet) {
			// Any exit that never set a result reports RESULT_CANCELED.
			setResultOnce(RESULT_CANCELED, null);
		}

		StickerCatalog.clear();
		StoryPlayerSession.reset();
		DateFormatCache.reset();
		contentView = null;
	}

	@Override
	public void onGlobalLayout() {
		// keep track of visibility of keyboard - only when visible for our window
		View view = getWindow().getDecorView();
		if (view.getWindowVisibility() == View.VISIBLE) {
			boolean newKeyboardVisibility = true;

			view.getWindowVisibleDisplayFrame(visibleFrame);
			// For example, a root height of 1920 and a visible frame from 0 to 1200 give 720,
			// above 1920 / 4 = 480, so the keyboard counts as visible; a frame from 0 to 1800
			// gives 120 and counts as hidden.
			int heightDifference = view.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);
			if (heightDifference <= (view.getRootView().getHeight() / 4)) {
				newKeyboardVisibility = false;
			}

			// Posts only on the first measurement or an actual change, not on every layout pass.
			if (keyboardVisible == null || keyboardVisible.booleanValue() != newKeyboardVisibility) {
				keyboardVisible = newKeyboardVisibility;

				NotificationCenter.getInstance().postNotification("app.keyboard_visibility_changed", keyboardVisible, ApplicationState.getInstance());
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		/*
		 * pick intents are handled right away, other intents are kept
		 * until the activity restarts or resumes
		 */
		if (Intent.ACTION_PICK.equals(intent.getAction())) {
			handleSdkIntent(intent);
		} else {
			// Only the latest non-pick intent is kept; onRestart or onResume dispatches it and
			// clears the field.
			pendingIntent = intent;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		foreground = false;

		RtLog2.debug("RP-Application", "onPause: " + this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (permissionManager != null) {
			// Forwarded only while the manager exists; after onDestroy has released it, results
			// are dropped.
			permissionManager.dispatchPermissionResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onRestart() {
		RtLog2.debug("RP-Application", "onRestart");
		super.onRestart();

		// handle an intent that arrived while the activity was stopped
		if (pendingIntent != null) {
			// The field is cleared before dispatch, so whichever of onRestart or onResume runs
			// first handles the intent, and it is handled only once.
			Intent intent = pendingIntent;
			pendingIntent = null;

			dispatchIntent(intent);
		}

		MediaScanner.getInstance().noteStopRecording();

		MediaScanController.getInstance().restartScan();
	}

	@Override
	protected void onResume() {
		super.onResume();
		foreground = true;

		RtLog2.debug("RP-Application", "onResume");

		// Checked on every resume, so a permission revoked while the activity was in the
		// background ends it with result 9 when it returns.
		if (hasMissingPermissions()) {
			finishForPermissions();
			return;
		}

		// handle remaining intents...
		if (pendingIntent != null) {
			Intent intent = pendingIntent;
			pendingIntent = null;

			dispatchIntent(intent);
		}

		resetLaunchSource();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		RtLog2.debug("RP-Application", "onSaveInstanceState(" + outState + ")");

		// Records whether this save happens during a configuration change, based on
		// getChangingConfigurations.
		outState.putBoolean("configchange", getChangingConfigurations() != 0);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		RtLog2.debug("RP-Application", "onStart");

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");

		onStartPrepare();

		NotificationCenter.getInstance().postNotification("app.resumed", null, ApplicationState.getInstance());
	}

	@Override
	public void onStop() {
		RtLog2.debug("RP-Application", "onStop");

		NotificationCenter.getInstance().postNotification("app.suspending", null, ApplicationState.getInstance());

		// write any dirty events
		EventTracker.getInstance().writeEvents2();

		MediaScanController.getInstance().stopScan();

		onStopHook();

		super.onStop();
	}

	@Override
	public void onTrimMemory(int level) {

		RtLog2.error("RP-Application", "Low on memory level: " + level);

		MediaLibrary mediaLibrary = MediaLibrary.getInstance();
		// MediaLibrary may be absent, for instance when onCreate stopped before acquiring it.
		if (mediaLibrary != null) {
			mediaLibrary.onMemoryTrim(level);
		}

		super.onTrimMemory(level);
	}

	/**
	 * Also serves StoryPlayerSession.ResultCallback, so the session can end the activity with a
	 * code; the first result wins, and finishing through ApplicationState makes
	 * isFinishedOrDestroyed true at once.
	 */
	@Override
	public void sendResultToCallerAndFinish(int resultCode, Intent data) {
		setResultOnce(resultCode, data);

		ApplicationState.getInstance().finishActivity();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated with no parent, so the root's own layout params are discarded and replaced by
		// MATCH_PARENT in the next overload.
		View parent = getLayoutInflater().inflate(layoutResID, null);
		setContentView(parent);
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Setting the same view again does nothing; otherwise the global layout listener moves from
	 * the old view's observer to the new one, so onGlobalLayout follows only the current content
	 * view.
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// force this to root layout
		if (contentView != view) {
			// clear previous layout
			if (contentView != null) {
				contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}

			super.setContentView(view, params);
			contentView = view;

			if (contentView != null) {
				contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
			}
		}
	}

}
