/*
 * Routes the app's navigation, dialogs, snackbars, toasts and system notifications through one
 * Android implementation of ScreenNavigator. Screen ids are mapped to activity classes by
 * getScreenClass, and most launch methods build an Intent from the stored application context, or
 * from a caller's activity or fragment when a result is expected. Progress and choice dialogs get
 * an id from a shared static counter and are kept in the dialogs map under that id. Later calls
 * use the id to update progress or to dismiss them, and the map entry is removed on dismissal.
 * Notifications are built from a NotificationRequest with a back stack of screen ids or a single
 * target class.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.cloudstatus.CloudStatusActivity;
import com.gallavio.android.activities.onboarding.OnboardingActivity;
import com.gallavio.android.activities.premiumfeaturehook.PremiumFeatureHookUpgradeScreen;
import com.gallavio.android.activities.puzzle.PuzzleActivity;
import com.gallavio.android.activities.signup.SignupActivity;
import com.gallavio.android.activities.viral.ShareAppScreen;
import com.gallavio.android.controller.FamilyDocsQueryResultProvider;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.androidsync.WebviewGenericError;
import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Controller.ScreenID;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.controller.TitleOptions;
import com.gallavio.client.controller.BaseQueryResultProvider;
import com.gallavio.client.controller.NotificationRequest;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.folders.ui.FolderLinksScreen;
import com.gallavio.folders.ui.FoldersPickerScreen;
import com.gallavio.folders.ui.FoldersScreen;
import com.gallavio.folders.ui.FoldersSearchScreen;
import com.gallavio.alvelin.ui.POTDPreviewActivity;
import com.gallavio.ui.family.FamilyActivity;
import com.gallavio.ui.mobileconnect.MobileConnectLoginScreen;
import com.gallavio.ui.privacy.PrivacyWebViewScreen;
import com.gallavio.ui.webview.NoCookieCallbackWebView;
import com.gallavio.util.SecureRandomUtils;
import com.gallavio.util.ObjectUtils;
import com.gallavio.util.Logger;
import com.google.android.material.snackbar.Snackbar;

import app.display.BaseScreen;
import app.display.IntentUtils;
import app.display.ResultRunnableHolder;
import app.display.ScreenContainer;
import app.display.ScreenNavigator;
import app.dialog.DialogHelper;
import app.dialog.PlatformLocator;
import app.factory.ServiceProvider;
import app.localization.MessageResolver;
import app.plugins.SyncSource;
import crouton.CroutonApi;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class AndroidDisplayManager implements ScreenNavigator {

    /**
     * Holds the application context taken in the constructor, so the manager keeps no reference to
     * a single activity; launches from it need FLAG_ACTIVITY_NEW_TASK when it is not an Activity.
     */
    private Context appContext;
    /**
     * Used only for crouton calls: show, createCrouton and hide all delegate to it.
     */
    private CroutonApi croutonManager;
    /**
     * Maps a dialog id from nextRequestCode to either a plain Dialog or a DialogFragment.
     * Hashtable synchronizes each call, which matters because ids are handed out on caller threads
     * while entries are put from runnables on the UI thread. Hashtable rejects null keys and
     * values.
     */
    private final Hashtable<Integer, Object> dialogs = new Hashtable<Integer, Object>();
	/**
	 * Started activities in start order; duplicates are allowed and removeStartedActivity drops
	 * one entry.
	 */
	private final List<Activity> activities = new ArrayList<>();
    /**
     * Activities currently registered as visible; isBusy reads only whether this list is empty.
     */
    private final List<Activity> visibleActivities = new ArrayList<>();

    /**
     * Passed on to ChannelIdProvider.create when a notification needs its channel id.
     */
    private final MessageResolver callback;
    /**
     * Static, so every instance draws from one sequence of dialog ids; read and increment happen
     * under the class lock in nextRequestCode.
     */
    private static int requestCodeCounter = 0;

    private static final String TAG_LOG = "AndroidDisplayManager";

    /**
     * Only the application context of the given context is kept, so passing an Activity here does
     * not tie the manager to that activity's lifetime.
     */
    public AndroidDisplayManager(Context context, MessageResolver callback){
        this.croutonManager = ServiceProvider.createBandwidthProbe();
        this.appContext = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    public void setLabelSelected(Label label, boolean andPlay) {
        // Selecting with andPlay true adds the MONTAGE_AUTO_PLAY extra in showLabel; no
        // notification type is passed.
        showLabel(label, null, andPlay);
    }

    @Override
    public void renameLabel(Label label, String newName) {
        // The new name travels through showLabel's notification-type parameter, so a non-null name
        // ends up as the EXTRA_LABEL_NOTIFICATION_TYPE extra on the launched view.
        showLabel(label, newName, false);
    }

    @Override
    public void deleteLabel(Label label) {
        // Delegates with a null name, so the label view opens with no notification-type extra and
        // no auto play, the same intent as a plain selection.
        renameLabel(label, null);
    }

    /**
     * Appends without checking for duplicates; the same activity added twice needs two
     * removeStartedActivity calls.
     */
    public void addActivity(Activity a){
        activities.add(a);
    }
    public void addVisibleActivity(Activity a){visibleActivities.add(a);}

    /**
     * Removes every entry equal to the argument, not just the first, by walking the list with an
     * iterator so removal during the walk is allowed.
     */
    public void removeVisibleActivity(Activity a){
        Iterator it = visibleActivities.iterator();
        while(it.hasNext()){
            Activity iterator = (Activity)it.next();
            if(iterator.equals(a)){
                it.remove();
            }
        }
    }
    /**
     * Scans from the end and stops after the first identity match, so only the most recent entry
     * for that activity is removed and older duplicates stay.
     */
    public void removeStartedActivity(Activity a){
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity currentActivityReference = activities.get(i);
            if(currentActivityReference == a){
                activities.remove(i);
                break;
            }
        }
    }

    @Override
    public boolean isBusy() {
        // True exactly when no activity is in the visible list, for example before the first
        // addVisibleActivity or after the last removeVisibleActivity.
        return visibleActivities.isEmpty();
    }

    public static ScreenNavigator getDisplayManager(Context context){
        // Returns the navigator held by the application's initializer rather than creating a new
        // manager.
        return AppInitializer.fromContext(context).getMainConfig();
    }

    /**
     * Hands out 0, 1, 2 and so on across all instances because the counter is static and guarded
     * by the class monitor; past Integer.MAX_VALUE the int wraps to negative values.
     */
    private int nextRequestCode() {
        synchronized (AndroidDisplayManager.class) {
            int code = requestCodeCounter;
            requestCodeCounter++;
            return code;
        }
    }

    /**
     * A null label returns without any launch. Labels whose origin parses as SHARED go to the
     * collection screen instead; an origin that cannot be parsed is logged and the label falls
     * through to the normal label view.
     */
    private void showLabel(final Label label, String mediaTypeNotification, boolean andPlay) {
        if (label == null) {
            return;
        }
        try{
            if(Labels.Origin.SHARED == Labels.Origin.from(label.getOrigin())) {
                showLabelCollection(label, mediaTypeNotification);
                return;
            }
        }catch(Labels.Origin.InvalidOriginException e){
            Logger.errorWith(TAG_LOG, ()->invalidOriginMessage(label));
        }

        // The label's icon source supplies both the source id extra and the input for choosing the
        // view class.
        Labels labels = Controller.getInstance().getLabels();
        BaseSource laBaseSource = labels.getLabelIcon(Controller.getInstance().getTaskQueue(), label);

        // The class to start is chosen based on the active source and the label type.
        Class viewClass = getLabelViewClass(label, laBaseSource);

        Intent intent = new Intent(appContext, viewClass);
        intent.putExtra("_sourceId", laBaseSource.getId());
        intent.putExtra("_label", label.getId());
        
        // The notification type is only added when given, so receivers can test for the extra's
        // presence.
        if (mediaTypeNotification != null) {
            intent.putExtra("EXTRA_LABEL_NOTIFICATION_TYPE", mediaTypeNotification);
        }
        
        if (andPlay) {
            intent.putExtra("MONTAGE_AUTO_PLAY", true);
        }

        // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity
        if (!(appContext instanceof Activity)) {
            Logger.info(TAG_LOG, ()->addNewTaskFlagsMessage());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        appContext.startActivity(intent);
    }

    /**
     * Runs only when hasPendingActions reports true, which needs cloud access to be enabled;
     * otherwise that check shows its own message and nothing opens. A label whose icon source is
     * labelled "gallery" opens the album collection with its item count; any other opens the set
     * collection.
     */
    protected void showLabelCollection(Label label, String notificationType) {

        if(hasPendingActions()) {
            Bundle extras = new Bundle();
            Controller.ScreenID screenID;

            Labels labels = Controller.getInstance().getLabels();
            if (labels.getLabelIcon(Controller.getInstance().getTaskQueue(), label).getLabel().equals("gallery")) {
                screenID = Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID;
                extras.putInt("EXTRA_ALBUM_ITEMS_COUNT",
                        label.getItemsCount());
            } else {
                screenID = Controller.ScreenID.SET_COLLECTION_SCREEN_ID;
            }
            extras.putString("EXTRA_LABEL_ID", label.getGuid());
            extras.putString("EXTRA_LABEL_NAME", label.getName());
            extras.putString("EXTRA_LABEL_ORIGIN", label.getOrigin());

            if (notificationType != null) {
                extras.putString("EXTRA_LABEL_NOTIFICATION_TYPE", notificationType);
            }

            openScreen(screenID, extras);
        }
    }
    /**
     * The checks run in order and the first match wins: a label that supports adding and removing
     * items gets the album or editable view even if it is also a highlight or a face label. For
     * example, a highlight label without add and remove support returns
     * AndroidSingleHighlightView.
     */
    private Class getLabelViewClass(Label label, BaseSource laBaseSource){
        if (label.isAddAndRemoveItemsSupported()) {
            if (laBaseSource.getUri().equals("gallery")) {
                return AndroidAlbumView.class;
            } else {
                return AndroidEditableLabelView.class;
            }
        }
        if (label.isHighlight()) {
            return AndroidSingleHighlightView.class;
        } else if (label.getOrigin().equals(Labels.Origin.FACE.toString())) {
            return AndroidFaceLabelView.class;
        } else {
            return AndroidSourceFilteredView.class;
        }
    }
    @Override
    public void setScreenEnabled(ScreenID id, boolean enable) {
        // The enable flag is passed as the addToNewTask argument, so true starts the screen with
        // the new-task flags from IntentUtils and false without them; no action, category or
        // extras are set.
        startScreenWithParams(id, null, null, enable);
    }

    /**
     * A null activity is ignored, so callers can pass a screen's UI activity without checking it.
     */
    public void closeScreen(Activity activity){
        if(activity != null) {
            activity.finish();
        }
    }

    @Override
    public void clearBackStack() {
        Logger.traceWith(TAG_LOG, ()->disableNotificationsMessage());
        // Cancels the system notification with id 64 through dismissDialog, then stops the
        // background music service.
        dismissDialog(64);
        BackgroundMusicPlayerService.stop(appContext);
    }
    @Override
    public void startClassScreen(Class<? extends BaseScreen> screenClass, String action, Set<String> category, Bundle params) {
        // Only the main screen class is started with the new-task flags; every other class uses
        // the plain intent from createScreenIntent.
        boolean addToNewTask = (screenClass == AndroidMainScreen.class);
        startActivityWithIntent(screenClass, action, category, params, addToNewTask);
    }
    @Override
    public void showScreen(BaseScreen screen) {
        // Finishes the screen's own activity; a null screen does nothing.
        if (screen != null) {
            closeScreen(screen.getUiScreen());
        }
    }
    @Override
    public void openScreen(ScreenID id, Bundle params){
        // A screen id that getScreenClass cannot map yields null, and startActivityWithIntent then
        // starts nothing.
        startActivityWithBundle(getScreenClass(id), params);
    }
    @Override
    public void goToScreen(ScreenID id) {
        startActivityWithBundle(getScreenClass(id), null);
    }
    @Override
    public void registerScreenListener(ScreenID id, SyncSource ss) {
        // The bundle is always created, so the launched screen gets an empty extras bundle when no
        // source is given.
        Bundle params = new Bundle();
        if (ss != null) {
            params.putInt("REFRESHABLE_PLUGIN_ID_PARAM", ss.getId());
        }
        startActivityWithBundle(getScreenClass(id), params);
    }
    @Override
    public void launchClassScreen(Class<? extends BaseScreen> screenClass, Bundle params, boolean addToNewTask) {
        startActivityWithIntent(screenClass, null, null, params, addToNewTask);
    }

    @Override
    public void openPreviewer(SyncSource ss, BaseQueryResultProvider item, int parentViewId,
                                     ScreenContainer fragmentContainer, PreviewerOption options) {
        // The previewer class depends on the source id: 512 opens AndroidOpenTrackScreen, 256
        // opens AndroidOpenItemScreen, 1024 opens AndroidOpenItemScreen only when the item is a
        // FamilyDocsQueryResultProvider, and anything else, including a null source, opens
        // AndroidOpenCollectionScreen. For example, source 1024 with another provider type gets
        // the collection screen.
        Bundle params = new Bundle();
        if (ss != null) {
            params.putInt("REFRESHABLE_PLUGIN_ID_PARAM", ss.getId());
        }
        Class controllerClass = AndroidOpenCollectionScreen.class;
        if (ss != null && ss.getId() == 512) {
            controllerClass = AndroidOpenTrackScreen.class;
        } else if (ss != null && ss.getId() == 256) {
            controllerClass = AndroidOpenItemScreen.class;
        } else if (ss != null && ss.getId() == 1024
                && item instanceof FamilyDocsQueryResultProvider){
            controllerClass = AndroidOpenItemScreen.class;
        }
        params.putSerializable("PreviewerOption", options);
        // The item is cast to AndroidQueryResultProvider to store it as a Parcelable, so any
        // non-null item must be of that type or the cast throws ClassCastException.
        if (item != null) {
            params.putParcelable("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM",
                    (AndroidQueryResultProvider) item);
        }
        // -1 means no parent view, and then the extra is left out.
        if (parentViewId != -1) {
            params.putInt("PARENT_VIEW_PARAM", parentViewId);
        }
        // A container must be a Fragment; the result comes back to that fragment under the
        // OPEN_ITEM_SCREEN_ID ordinal as request code. Without a container the previewer starts
        // from the application context and no result is delivered.
        if (fragmentContainer != null) {
            Fragment currentFragment = (Fragment) fragmentContainer;
            Intent intent = new Intent(currentFragment.getActivity(), controllerClass);
            intent.putExtras(params);
            int id = Controller.ScreenID.OPEN_ITEM_SCREEN_ID.ordinal();
            currentFragment.startActivityForResult(intent, id);
        } else {
            startActivityWithBundle(controllerClass, params);
        }
    }

    @Override
    public void openPreviewerWithoutOption(SyncSource ss, BaseQueryResultProvider item, int parentViewId,
                                     ScreenContainer fragmentContainer) {
        openPreviewer(ss, item, parentViewId, fragmentContainer, new PreviewerOption());
    }

    @Override
    public void openSearchScreen(Activity activity, SyncSource ss, String searchHint) {
        // Sources 256 and 512 both open the files and audio search, 2048 opens the gallery search,
        // and every other id opens the general search screen.
        int sourceId = ss.getId();
        Controller.ScreenID searchScreenId = sourceId != 256 && sourceId != 512
                ? sourceId != 2048 ? Controller.ScreenID.SEARCH_SCREEN_ID : Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID
                : Controller.ScreenID.SEARCH_SCREEN_FILES_ID;
        Bundle params = new Bundle();
        params.putInt("REFRESHABLE_PLUGIN_ID_PARAM", ss.getId());
        params.putString("EXTRA_SEARCH_HINT", searchHint);
        // Shared element transition from the search box and the app bar
        ContextCompat.startActivity(activity, createScreenIntent(getScreenClass(searchScreenId), null, null, params, false),
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                        Pair.create(activity.findViewById(R.id.searchView), "header:search:box"),
                        Pair.create(activity.findViewById(R.id.appbar), "header:appbar")).toBundle());
    }


    /**
     * Starts the mapped screen with an action and categories but no extras.
     */
    public void startScreenWithParams(ScreenID id, String action, Set<String> category, boolean addToNewTask) {
        Class<? extends BaseScreen> screenClass = getScreenClass(id);
        startActivityWithIntent(screenClass, action, category, null, addToNewTask);
    }

    @Override
    public void openWithTags(ScreenID id, String action, Set<String> category) {
        // Goes through startClassScreen, so only the main screen gets new-task flags regardless of
        // the caller.
        startClassScreen(getScreenClass(id), action, category, null);
    }

    public void startScreenWithMap(ScreenID id, Map<String, Object> params, boolean addToNewTask) {
        // Map values are converted by toBundle; entries of unsupported types are dropped.
        Bundle extras = toBundle(params);
        startActivityWithIntent(getScreenClass(id), null, null, extras, addToNewTask);
    }
    @Override
    public void startScreenWithResult(ScreenID id, Map<String, Object> params,
                                      int requestCode, BaseScreen screen) {
        Bundle extras = toBundle(params);
        Class screenClass = getScreenClass(id);
        // Only an Activity screen can receive a result; for any other screen nothing is started.
        if(screen instanceof Activity) {
            Intent mainIntent = new Intent(((Activity)screen), screenClass);
            mainIntent.putExtras(extras);
            ((Activity)screen).startActivityForResult(mainIntent, requestCode);
        }
    }

    @Override
    public void startScreenWithContainer(ScreenID id, Map<String, Object> params,
                                         int requestCode, ScreenContainer container) {
        Bundle extras = toBundle(params);
        Class screenClass = getScreenClass(id);
        // Only a Fragment container is handled, and the result comes back to that fragment with
        // the given request code; other containers start nothing.
        if(container instanceof Fragment) {
            Fragment fragment = (Fragment) container;
            Intent fragmentIntent = new Intent(fragment.getContext(), screenClass);
            fragmentIntent.putExtras(extras);
            fragment.startActivityForResult(fragmentIntent, requestCode);
        }
    }

    @Override
    public void startScreenWithResultCallback(ScreenID id, Map<String, Object> params,
                                        int requestCode, BaseScreen screen, Runnable runnable) {
        Bundle extras = toBundle(params);
        Class screenClass = getScreenClass(id);
        // The runnable is stored on the screen under the request code before the activity starts,
        // so it is in place when the result returns. A screen that is not a ResultRunnableHolder
        // still starts the activity, but only an error is logged and no runnable is kept.
        if(screen instanceof Activity) {
            Activity sourceActivity = (Activity)screen;
            if (screen instanceof ResultRunnableHolder) {
                if(runnable != null) {
                    ((ResultRunnableHolder)screen).setRunnableForResult(runnable, requestCode);
                    Logger.debugWith(TAG_LOG, ()->runnableSetMessage(requestCode));
                }
            } else {
                Logger.errorWith(TAG_LOG, ()->showScreenForRunnableMessage());
            }
            Intent mainIntent = new Intent(sourceActivity, screenClass);
            mainIntent.putExtras(extras);
            sourceActivity.startActivityForResult(mainIntent, requestCode);
        }
    }

    public void openLayoutSettings(int layoutId) {
        Bundle b = new Bundle();
        b.putInt("layout", layoutId);
        // The settings screen receives the layout id under the key "layout".
        openScreen(ScreenID.SETTINGS_SCREEN_ID, b);
    }

    @Override
    public void startScreen(ScreenID id, BaseScreen activity, Map<String, Object> params) {
        Bundle extras = toBundle(params);
        Class screenClass = getScreenClass(id);
        // The request code is the screen id's ordinal, so the caller's result handling matches
        // results by enum position; reordering ScreenID changes these codes.
        if((activity instanceof Activity) && screenClass != null) {
            Intent fragmentIntent = new Intent((Activity)activity, screenClass);
            fragmentIntent.putExtras(extras);
            ((Activity)activity).startActivityForResult(fragmentIntent,
                    id.ordinal());
        }
    }

    /**
     * Same as startScreen, but the result is delivered to the fragment; a null screen class starts
     * nothing.
     */
    public void startFragmentScreen(ScreenID id, Fragment fragment,
                                    Map<String, Object> params) {
        Bundle extras = toBundle(params);
        Class screenClass = getScreenClass(id);
        if(screenClass != null) {
            Intent fragmentIntent = new Intent(fragment.getContext(), screenClass);
            fragmentIntent.putExtras(extras);
            fragment.startActivityForResult(fragmentIntent,
                    id.ordinal());
        }
    }

    @Override
    public boolean isOnline() {
        ActivityManager activityManager =
                (ActivityManager) appContext.getSystemService(
                        Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo =
                activityManager.getRunningTasks( Integer.MAX_VALUE );
        // Returns whether the top activity of the first running task belongs to this package. An
        // empty task list (the app has no task) counts as not in front.
        return !taskInfo.isEmpty() && taskInfo.get(0).topActivity.getPackageName().equalsIgnoreCase(
                appContext.getPackageName() );
    }

    @Override
    public void replaceScreen(ScreenID id, Map<String, Object> params) {
        startScreenWithMap(id, params, false);
    }
    @Override
    public void showConfirmDialog(BaseScreen screen, String explanation, String actionButtonLabel,Runnable actionCallback, Runnable cancelCallback) {
        // The confirmation is a snackbar, not a dialog: actionCallback runs on the action button
        // and cancelCallback runs when the snackbar is dismissed in any other way.
        Activity sourceActivity = screen.getUiScreen();
        showAlertDialog(sourceActivity, explanation, actionButtonLabel, actionCallback, cancelCallback);
    }

    @Override
    public boolean hasPendingActions() {
        // Reads the stored "no_connection_toast" text and passes it to isValidUrl, which only
        // checks whether cloud access is enabled and, if not, shows that text as a toast and
        // returns false.
        return isValidUrl(Controller.getInstance().getStorage().getString("no_connection_toast"));
    }

    @Override
    public void dismissProgressDialog(BaseScreen screen, int requestCode) {
        // Despite the call below, no activity is started: startActivityForResult here dismisses
        // the dialog with the given id.
        if (screen == null) {
            Logger.traceWith(TAG_LOG, ()->dismissProgressScreenNullMessage());
            return;
        }
        startActivityForResult(screen.getUiScreen(), requestCode);
    }

    @Override
    public void startActivityForResult(Activity activity, int requestCode) {
        if (activity == null) {
            Logger.traceWith(TAG_LOG, ()->dismissProgressActivityNullMessage());
            return;
        }
        if (activity instanceof FragmentActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialogOnActivity(activity, requestCode);
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeDialogSafely(activity, requestCode);
                }
            });
            dialogs.remove(requestCode);
        }
    }

    /**
     * Any exception from removeDialog, such as for an id the activity never showed, is logged so
     * the posted runnable does not crash the UI thread.
     */
    private static void removeDialogSafely(Activity activity, int requestCode) {
        try {
            activity.removeDialog(requestCode);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, ()->dismissDialogFailedMessage(requestCode), e);
        }
    }

    @Override
    public void startActivityScreen(ScreenID id, Activity activity,
                                    Map<String, Object> params) {
        // Unlike startScreen, no instanceof check is done, so the activity must be non-null; the
        // request code is again the screen id's ordinal.
        Bundle extras = toBundle(params);
        Class screenClass = getScreenClass(id);
        if(screenClass != null) {
            Intent fragmentIntent = new Intent(activity, screenClass);
            fragmentIntent.putExtras(extras);
            activity.startActivityForResult(fragmentIntent, id.ordinal());
        }
    }

    public int showProgressDialog(BaseScreen screen, String message, boolean indeterminate,
                                  Runnable cancelCallback){
        // Returns -1 when there is no screen. Ids from nextRequestCode start at 0, so -1 never
        // matches a map entry and later progress or dismiss calls with it find nothing.
        if (screen == null) {
            Logger.traceWith(TAG_LOG, ()->cannotShowProgressMessage());
            return -1;
        }
        Activity sourceActivity = screen.getUiScreen();
        return showProgressDialogOnActivity(sourceActivity, message, indeterminate, cancelCallback);
    }

    @Override
    public int showInfoDialog(BaseScreen screen, String message) {
        // An info dialog is an indeterminate progress dialog with the message and no cancel
        // callback, so the user cannot cancel it.
        return showProgressDialogWithCancel(screen, message, true);
    }

    /**
     * Reserves the id first and returns it right away; the dialog itself appears later on the UI
     * thread. A FragmentActivity gets a DialogFragment whose content is built by
     * MultiChoiceDialogContent; any other activity gets a platform AlertDialog shown through
     * showDialog.
     */
    private int openMultiChoiceDialog(BaseScreen screen, String title, String yesLabel, String noLabel, String[] choices, boolean[] isChecked, DialogInterface.OnMultiChoiceClickListener listener, DialogInterface.OnClickListener yesOnlclick, DialogInterface.OnClickListener noOnClick){
        int requestCode = nextRequestCode();
        Activity sourceActivity = screen.getUiScreen();
        if(sourceActivity instanceof FragmentActivity){
            MultiChoiceDialogContent multi = new MultiChoiceDialogContent( title,  choices, isChecked,  requestCode, yesLabel,  noLabel,  listener, yesOnlclick,  noOnClick);
            DialogFragment fragment = AlertDialogFragment.DialogFragmentFactory.newCustomDialog(multi, null);
            showDialogFragment((FragmentActivity) screen.getUiScreen(), fragment);

        }
        else {
            AlertDialog.Builder mainDialogBuilder = new AlertDialog.Builder(sourceActivity)
                    .setCustomTitle(createCustomTitleView(sourceActivity, title, null, 18))
                    .setMultiChoiceItems(choices, isChecked, listener)
                    .setPositiveButton(yesLabel, yesOnlclick);
            // Without a no label the platform dialog has only the positive button.
            if(noLabel != null){
                mainDialogBuilder.setNegativeButton(noLabel, noOnClick);
            }
            sourceActivity.runOnUiThread(new AlertDialogRunnable(sourceActivity, mainDialogBuilder, requestCode));
        }
        return requestCode;
    }

    public int showMultiChoiceDialogWithListener(BaseScreen screen, String title, String yesLabel, String noLabel, String[] choices, boolean[] isChecked, NavigatorListener navigatorListener){
        // Adapts one listener to three callbacks: a checkbox change calls onProgress, the yes
        // button calls onSuccess with the dialog, and the no button calls onFailure only when a no
        // label exists; otherwise no negative listener is passed.
        return openMultiChoiceDialog(screen, title, yesLabel, noLabel, choices, isChecked, navigatorListener::onProgress, (dialog, which)->{ navigatorListener.onSuccess(dialog); }, noLabel != null ? (dialog, which)->{ navigatorListener.onFailure(dialog); } : null);
    }

    public int showProgressDialogWithCancel(BaseScreen screen, String message, boolean indeterminate){
        return showProgressDialog(screen, message, indeterminate, null);
    }
    /**
     * A FragmentActivity gets a DialogFragment through showAlertDialogOnUiThread, which passes its
     * indeterminate flag on; any other activity gets a ProgressDialog shown as a managed dialog.
     * Both return the id at once, before the dialog exists.
     */
    public int showProgressDialogOnActivity(Activity sourceActivity, final String text, final boolean indeterminate, final Runnable cancelCallback){
        if(sourceActivity instanceof FragmentActivity){
            return showAlertDialogOnUiThread((FragmentActivity)sourceActivity, text, indeterminate, cancelCallback);
        }
        int requestCode = nextRequestCode();
        sourceActivity.runOnUiThread(new ProgressDialogRunnable(sourceActivity, requestCode, text, indeterminate, cancelCallback));
        return requestCode;
    }
    /**
     * Builds and shows a ProgressDialog on the UI thread, storing it in the map before showDialog
     * so a lookup by the same id can find it.
     */
    public class ProgressDialogRunnable implements Runnable {
        private final Activity activity;
        private final int requestCode;
        private final String text;
        private final boolean indeterminate;
        private final Runnable cancelCallback;
        public ProgressDialogRunnable(final Activity activity, int requestCode, final String text, final boolean indeterminate, final Runnable cancelCallback) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.text = text;
            this.indeterminate = indeterminate;
            this.cancelCallback = cancelCallback;
        }
        private String showProgressDialogMessage(){
            return "Showing progress dialog: "+requestCode;
        }
        @Override
        public void run() {
            Logger.debugWith(TAG_LOG, ()->showProgressDialogMessage());
            ProgressDialog alert = new ProgressDialog(activity);
            alert.setMessage(text);
            alert.setIndeterminate(indeterminate);
            // Style 0 is ProgressDialog.STYLE_SPINNER and 1 is STYLE_HORIZONTAL, so a determinate
            // dialog shows a bar that setProgressMax and setProgressValue can move.
            alert.setProgressStyle(indeterminate ? 0 : 1);
            // The dialog is cancelable only when there is a callback; without one, back presses
            // and outside taps leave it open until it is dismissed by id.
            if (cancelCallback != null) {
                DialogInterface.OnCancelListener cancelListener = new DialogCancelListener(requestCode, cancelCallback, false);
                alert.setCancelable(true);
                alert.setOnCancelListener(cancelListener);
            } else {
                alert.setCancelable(false);
            }
            dialogs.put(requestCode, alert);
            activity.showDialog(requestCode);
        }
    }
    /**
     * Dismisses the dialog by id and then runs the caller's cancel callback; the flag picks the
     * fragment or the plain dismissal path.
     */
    private class DialogCancelListener implements DialogInterface.OnCancelListener {

        private final int requestCode;
        private final Runnable cancelCallback;
        private final boolean isFragmentAlert;

        public DialogCancelListener(int requestCode, Runnable callback, boolean isAlertFragment) {
            this.requestCode = requestCode;
            this.cancelCallback = callback;
            this.isFragmentAlert = isAlertFragment;
        }

        @Override
        public void onCancel(DialogInterface dialog) {

            // The owner activity is null if the dialog is not a Dialog or has no owner; the
            // fragment path then passes null on to dismissDialogFragment.
            Activity sourceActivity = null;
            if (dialog instanceof Dialog) {
                sourceActivity = ((Dialog) dialog).getOwnerActivity();
            }

            if (isFragmentAlert) {
                dismissDialogFragment((FragmentActivity)sourceActivity, requestCode);
            } else {
                dismissDialogOrActivity(sourceActivity, requestCode);
            }

            // The callback runs after the dismissal so it sees the dialog already gone from the
            // map when that dismissal succeeds.
            cancelCallback.run();
        }

    }
    /**
     * Creates the AlertDialog from the builder on the UI thread and stores it before showDialog;
     * with a null builder it only re-shows whatever is mapped under the id.
     */
    private class AlertDialogRunnable implements Runnable {
        private final Activity activity;
        private final int requestCode;
        private final AlertDialog.Builder builder;

        public AlertDialogRunnable(Activity activity, AlertDialog.Builder builder, int requestCode) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.builder = builder;
        }
        private String showDialogMessage(){
            return "Showing dialog: " + requestCode;
        }
        @Override
        public void run() {
            Logger.debugWith(TAG_LOG, ()->showDialogMessage());
            if (builder != null) {
                AlertDialog alert = builder.create();
                dialogs.put(requestCode, alert);
            }
            activity.showDialog(requestCode);
        }
    }
    /**
     * Dropping the entry makes later lookups for this id return null and lets dismissal paths skip
     * it.
     */
    private void removeDialogOnDismiss( int requestCode, DialogInterface dialog) {
        dialogs.remove(requestCode);
    }

    public Dialog getDialog(int requestCode) {
        Dialog theDialog = null;
        Object dialog = dialogs.get(requestCode);
        if (dialog != null) {
            if (dialog instanceof DialogFragment) {
                theDialog = ((DialogFragment) dialog).getDialog();
            } else {
                theDialog = (Dialog) dialog;
            }
        }
        if (theDialog != null) {
            // For a plain dialog, each lookup replaces its dismiss listener, so a listener set
            // elsewhere is lost. Dismissing the dialog then removes its map entry. A fragment's
            // dialog keeps the fragment's own listener.
            if (!(dialog instanceof DialogFragment)) {
                theDialog.setOnDismissListener(dismissed -> removeDialogOnDismiss(requestCode, dismissed));
            }
            return theDialog;
        }
        Logger.debugWith(TAG_LOG, ()->unknownDialogIdMessage(requestCode));
        return null;
    }

    /**
     * The id is reserved and returned before the fragment is shown, so setProgressMax or
     * setProgressValue called at once finds no map entry yet and does nothing.
     */
    private int showAlertDialogOnUiThread(FragmentActivity fragmentActivity, String text, boolean canceliable, Runnable callback){
        final int dialogId = nextRequestCode();
        DialogCancelListener cancelListener = null;
        if (callback != null) {
            cancelListener = new DialogCancelListener(dialogId, callback, true);
        }
        final DialogCancelListener cancelListenerTmp = cancelListener;
        fragmentActivity.runOnUiThread(()->showProgressDialogFragment(text, canceliable, cancelListenerTmp, fragmentActivity, dialogId));
        return dialogId;
    }

    /**
     * The fragment is cancelable only when a cancel listener exists, matching the plain
     * ProgressDialog path; it goes into the map after it is handed to showDialogFragment.
     */
    private void showProgressDialogFragment(String message, boolean canceliable, DialogCancelListener cancelListener, FragmentActivity fragmentActivity, int requestCode){
        DialogFragment dialog = AlertDialogFragment.DialogFragmentFactory.newProgressDialog(message, canceliable, cancelListener);
        dialog.setCancelable(cancelListener != null);
        showDialogFragment(fragmentActivity, dialog);
        dialogs.put(requestCode, dialog);
    }

    /**
     * A fragment's dialog is null until the fragment creates it, and then the call is skipped. The
     * fragment's dialog is cast to ProgressDialog, so a fragment entry must hold a progress
     * dialog; plain entries of other Dialog types are ignored.
     */
    public void setProgressMax(int requestCode, int max) {
        Object dialog = dialogs.get(requestCode);
        if (dialog != null) {
            if (dialog instanceof DialogFragment) {
                ProgressDialog pd = (ProgressDialog)((DialogFragment)dialog).getDialog();
                if (pd != null) {
                    pd.setMax(max);
                }
            } else if (dialog instanceof ProgressDialog) {
                ((ProgressDialog)dialog).setMax(max);
            }
        }
    }
    /**
     * Works like setProgressMax; the value only shows on a determinate, horizontal-style dialog.
     */
    public void setProgressValue(int requestCode, int progress) {
        Object dialog = dialogs.get(requestCode);
        if (dialog != null) {
            if (dialog instanceof DialogFragment) {
                ProgressDialog pd = (ProgressDialog)((DialogFragment)dialog).getDialog();
                if (pd != null) {
                    pd.setProgress(progress);
                }
            } else if (dialog instanceof ProgressDialog) {
                ((ProgressDialog)dialog).setProgress(progress);
            }
        }
    }

    @Deprecated
    @Override
    public int showChoiceDialog(BaseScreen screen, String message, Runnable yesAct, String actPos, Runnable noAct, String actNeg, Runnable actNeu, String actNeuText, long tmout) {
        // Arguments move into showLegacyDialog's begin, middle and end slots in the order given,
        // with no extra option; the returned id is always -1.
        return showLegacyDialog(screen, message, yesAct, actPos, noAct, actNeg, actNeu, actNeuText, null, tmout);
    }

    /**
     * The activity must be a FragmentActivity for this cast; startActivityForResult only calls
     * this after checking that.
     */
    private void dismissDialogOnActivity(final Activity activity, int requestCode) {
        dismissDialogFragment((FragmentActivity)activity, requestCode);
    }

    /**
     * Cancels the system notification with this id; an exception from the notification manager is
     * logged and the call returns normally.
     */
    @Override
    public void dismissDialog(int requestCode) {
        try {
            NotificationManager nm = getNotificationManager();
            nm.cancel(requestCode);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, ()->removeNotificationErrorMessage(requestCode), e);
        }
    }

    /**
     * Removes every notification this app has posted; failures are only logged.
     */
    @Override
    public void cancelAllNotifications() {
        try {
            getNotificationManager().cancelAll();
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, ()->removeAllNotificationsErrorMessage(), e);
        }
    }

    /**
     * Only a DialogFragment or a ProgressDialog entry is dismissed directly, and its map entry is
     * then removed. If neither is found, a FragmentActivity falls back to dismissing its current
     * fragment tagged "dialog"; other activities are left unchanged.
     */
    private void dismissDialogOrActivity(final Activity activity, int requestCode) {
        Dialog theDialog = null;
        Object dialog = dialogs.get(requestCode);
        if (dialog != null) {
            if(dialog instanceof DialogFragment){
                theDialog = ((DialogFragment)dialog).getDialog();
            }else if(dialog instanceof ProgressDialog){
                theDialog = (Dialog)dialog;
            }
        }

        if (theDialog != null) {
            final Dialog dialogFinal = theDialog;
            Logger.debugWith(TAG_LOG, ()->dismissingSelectionMessage(requestCode));
            // Only a showing dialog is dismissed, and dismiss exceptions are swallowed, so the
            // entry is removed even when the window is already gone.
            if (dialogFinal.isShowing()) {
                try {
                    dialogFinal.dismiss();
                } catch (Exception e) {
                    // Failures while dismissing are ignored
                }
            }
            dialogs.remove(requestCode);
        } else if (activity instanceof FragmentActivity) {
            dismissDialogFragment((FragmentActivity)activity, requestCode);
        }
    }

    @Deprecated
    @Override
    public int showTimedDialog(BaseScreen screen, String message, Runnable runnableOk, Runnable runnableCancel, long timeout) {
        // The OK action takes the positive button and Cancel the negative, with labels read from
        // string resources.
        return showLegacyDialogWithLabels(screen, message, runnableOk, appContext.getString(R.string.dialog_ok), runnableCancel, appContext.getString(R.string.dialog_cancel), null, timeout);
    }
    @Deprecated
    @Override
    public int showTimedDialogWithId(BaseScreen screen, String message, Runnable yesAct, Runnable noAct,  long tmout) {
        return showDialogWithOptions(screen, message, yesAct, noAct, null, tmout);
    }
    @Deprecated
    @Override
    public int showDialogWithOptions(BaseScreen screen, String message,
                                     Runnable runYes, Runnable runNo, String anotherOption, long timeout) {
        // runYes becomes the positive action with the yes label and runNo the negative with the no
        // label.
        return showLegacyDialogWithLabels(screen, message, runYes, appContext.getString(R.string.dialog_yes),
                runNo, appContext.getString(R.string.dialog_no), anotherOption,
                timeout);
    }
    @Deprecated
    public int showLegacyDialogWithLabels(final BaseScreen screen, final String message, final Runnable runLeft,
                                          final String leftLabel, final Runnable runRight, final String rightLabel,
                                          final String anotherOption, final long timeout) {
        // The left pair lands in the middle slot of showLegacyDialog, which becomes the positive
        // button, and the right pair becomes the negative button.
        return showLegacyDialog(screen, message, null, null, runLeft, leftLabel, runRight, rightLabel, anotherOption,
                timeout);
    }
    @Deprecated
    @Override
    public int showMultiChoiceDialog(BaseScreen screen, String choice,
                                     Runnable firstRun, String firstText,
                                     Runnable lastRun, String lastText, long timeout) {
        return showLegacyDialog(screen, choice, null, null, firstRun, firstText, lastRun, lastText,
                null, timeout);
    }
    @Deprecated
    public int showLegacyDialog(final BaseScreen screen, final String msg, final Runnable runBegin,
                                final String choiceBegin, final Runnable runMiddle, final String choiceMiddle,
                                final Runnable runEnd, final String choiceEnd,
                                final String anotherOption, final long timeoutVal){
        // Builds a DialogSpec from the middle pair as positive button and the end pair as negative
        // button and hands it to the platform dialog service. The dialog is not stored in the map,
        // so the -1 result cannot be used to dismiss or update it.
        DialogHelper.DialogSpec spec = new DialogHelper.DialogSpec();
        spec.message = msg;
        spec.positiveText = choiceMiddle;
        spec.positiveAction = runMiddle;
        spec.negativeText = choiceEnd;
        spec.negativeAction = runEnd;
        PlatformLocator.getDialogs().showDialog(screen, spec);
        return -1;
    }
    /**
     * Inflates the shared alert title layout and sets the title text at the given size, which
     * TextView.setTextSize reads in scaled pixels; callers here pass 18.
     */
    private View createCustomTitleView(Activity activity, String title, TitleOptions titleOptions, int size){
        LayoutInflater inf = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup titleView = (ViewGroup)inf.inflate(R.layout.alert_custom_title, null);
        TextView alertTitle = (TextView) titleView.findViewById(R.id.alert_title);
        SpannableStringBuilder titleSSB = new SpannableStringBuilder();
        titleSSB.append(title);
        alertTitle.setText(titleSSB);
        alertTitle.setTextSize(size);
        return titleView;
    }

    @Override
    public int showSimpleDialog(BaseScreen screen, String confirm, Runnable callback) {
        // Shows an indeterminate progress dialog with the text; the callback makes it cancelable
        // and runs on cancel.
        return showProgressDialog(screen, confirm, true, callback);
    }

    @Override
    public void showToast(String url){
        // Open url in external web browser.
        Logger.info(TAG_LOG, ()->openingUrlMessage(url));
        // setFlags replaces any flags on the intent; FLAG_ACTIVITY_NEW_TASK is needed because the
        // application context, not an activity, starts the browser.
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(webIntent);
    }

    /**
     * Must run on a looper thread; showMessage posts it to the main thread first.
     */
    private void showToastMessage(final String text){
        Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void openWithParams(ScreenID id, Hashtable<String, String> params) {
        // Every value is put as a String extra; an empty table opens the screen with an empty
        // bundle.
        Bundle extras = new Bundle();
        for(Map.Entry<String, String> entry : params.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        openScreen(id, extras);
    }
    @Override
    public Class<? extends BaseScreen> getScreenClass(@NonNull ScreenID id){
        // Returns null for OPEN_ITEM_SCREEN_ID, which needs a source to choose its screen (see
        // openPreviewer), and for any id without a case. Launch paths that check for null then
        // start nothing.
        switch (id){
            case SPLASH_SCREEN_ID:
                return AndroidSplashScreen.class;
            case ONBOARDING_SCREEN_ID:
                return OnboardingActivity.class;
            case LOGIN_SCREEN_ID:
                return AndroidLoginScreen.class;
            case SIGNUP_SCREEN_ID:
                return SignupActivity.class;

            case HOME_SCREEN_ID:
                return AndroidMainScreen.class;
            case CONTACTS_SCREEN_ID:
                return AndroidContactsScreen.class;
            case SEARCH_SCREEN_FILES_ID:
                return AndroidSearchScreenFilesAndAudio.class;
            case SEARCH_SCREEN_ID:
                return AndroidSearchScreen.class;
            case SEARCH_SCREEN_GALLERY_ID:
                return AndroidSearchScreenGallery.class;

            case CONFIGURATION_SCREEN_ID:
                return AndroidConfigurationScreen.class;
            case ACCOUNT_SETTINGS_SCREEN_ID:
                return AndroidAccountSettingsScreen.class;
            case DEBUG_TOOL_ID:
                return AndroidDebugToolScreen.class;
            case SETTINGS_SCREEN_ID:
                return AndroidSettingsScreen.class;

            case ABOUT_SCREEN_ID:
                return AboutActivity.class;
            case SERVICE_AUTHENTICATOR_SCREEN_ID:
                return AndroidServiceAuthenticatorScreen.class;
            case SERVICE_SETTINGS_SCREEN_ID:
                return AndroidServiceSettingsScreen.class;
            case SERVICE_VIEW_CONNECTION_SCREEN_ID:
                return AndroidServiceViewConnectionScreen.class;
            case RECEIVE_SHARE_SCREEN_ID:
                return AndroidReceiveShare.class;
            case OAUTH2_WEBVIEW_SCREEN_ID:
                return AndroidOAuth2WebViewScreen.class;

            case CHOOSE_SUBSCRIPTION_SCREEN_ID:
                return AndroidChooseSubscriptionScreen.class;
            case SAVE_TO_SCREEN_ID:
                return AndroidSaveToScreen.class;

            case SMS_BACKUP_SCREEN:
                return AndroidSmsBackupScreen.class;
            case CALL_LOG_BACKUP_SCREEN:
                return AndroidCallLogBackupScreen.class;
            case APP_LIST_BACKUP_SCREEN:
                return AndroidAppListBackupScreen.class;
            case APP_LIST_RESTORE_SCREEN:
                return AndroidAppListRestoreScreen.class;

            case WATCHFOLDER_SELECTION_SCREEN_ID:
                return AndroidWatchfolderSelectionScreen.class;
            case PICK_ITEMS_FROM_SOURCE_SCREEN_ID:
                return AndroidPickItemsFromSource.class;
            case SET_COLLECTION_SCREEN_ID:
                return AndroidSetCollectionScreen.class;
            case TRACK_PLAYBACK_QUESTION_SCREEN_ID:
                return TrackPlaybackQuestion.class;
            case CLOUD_STATUS_SCREEN:
                return CloudStatusActivity.class;
            case WEBVIEW_ERROR_SCREEN_ID:
                return WebviewGenericError.class;
            case MY_CONNECTIONS_SCREEN_ID:
                return AndroidMyConnectionsScreen.class;
            case EMAIL_REQUEST_SCREEN_ID:
                return AndroidEmailRequestScreen.class;
            case TERMS_OF_SERVICE_SCREEN_ID:
                return AndroidTermsOfServiceScreen.class;

            case INVITE_FAMILY_MEMBERS_SCREEN_ID:
                return AndroidFamilyInviteScreen.class;
            case INTRODUCE_YOURSELF_SCREEN_ID:
                return IntroduceYourselfEditProfileActivity.class;
            case BASIC_EDIT_PROFILE_SCREEN_ID:
                return SimpleEditProfileActivity.class;
            case EXPAND_PHONE_SCREEN_ID:
                return ExpandPhoneActivity.class;

            case LABELS_SCREEN:
                return AndroidLabelsScreen.class;
            case LABEL_PICKER_SCREEN_ID:
                return AndroidLabelPickerScreen.class;
            case COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID:
                return AndroidCollectionMediaItemPreview.class;
            case COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID:
                return AndroidCollectionFileItemPreview.class;
            case ALBUM_COLLECTION_SCREEN_ID:
                return AndroidAlbumCollectionScreen.class;
            case SOURCE_FILTERED_VIEW_SCREEN_ID:
                return AndroidSourceFilteredView.class;
            case SHARED_ALBUMS_SCREEN_ID:
                return SharedAlbumsScreen.class;
            case SHARED_SETS_SCREEN_ID:
                return SharedSetsScreen.class;
            case LABEL_MEMBERS_SCREEN_ID:
                return AndroidLabelMembersScreen.class;
            case PIC_OF_THE_DAY_PREVIEW_SCREEN_ID:
                return AlveLinItemPreviewerScreen.class;

            case WEB_VIEW_SCREEN_ID:
                return NoCookieCallbackWebView.class;

            case SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID:
                return SubscriptionPlanUpdateConfirmationActivity.class;

            case PROMOTED_PLAN_SCREEN_ID:
                return AndroidPromotedPlanScreen.class;

            case MOBILECONNECT_LOGIN_SCREEN:
                return MobileConnectLoginScreen.class;
            case FAMILY_INVITATION_INTERMEDIATE_SCREEN:
                return FamilyIntermediateScreen.class;
            case PRIVACY_WEBVIEW:
                return PrivacyWebViewScreen.class;
            case DOCS_SCREEN:
                return DocsScreen.class;
            case MUSIC_SCREEN:
                return MusicScreen.class;
            case FOLDERS_SEARCH_SCREEN:
                return FoldersSearchScreen.class;
            case FOLDERS_PICKER:
                return FoldersPickerScreen.class;
            case FAMILY_SCREEN:
                return FamilyActivity.class;
            case FOLDER_LINKS_SCREEN_ID:
                return FolderLinksScreen.class;
            case FOLDER_SCREEN_ID:
                return FoldersScreen.class;
            case POTD_PREVIEW_SCREEN_ID:
                return POTDPreviewActivity.class;
            case PUZZLE_SCREEN_ID:
                return PuzzleActivity.class;

            case PREMIUM_FEATURE_HOOK_UPGRADE_SCREEN_ID:
                return PremiumFeatureHookUpgradeScreen.class;
            case MARKETING_FRAMES_SCREEN_ID:
                return MarketingFramesScreen.class;

            case SELECT_DEVICE_BACKUP_SCREEN_ID:
                return SelectDeviceBackupScreen.class;

            case SHARE_APP_SCREEN_ID:
                return ShareAppScreen.class;
            case MEDIA_ITEMS_SECURE_LINK_SCREEN:
                return MediaItemsSecureLinkScreen.class;
            case LABEL_SECURE_LINK_SCREEN:
                return LabelSecureLinkScreen.class;

            case OPEN_ITEM_SCREEN_ID:
                Logger.errorWith(TAG_LOG, ()->screenIdMustBeCombinedMessage(id));
                return null;
            default:
                Logger.errorWith(TAG_LOG, ()->unknownScreenMessage(id));
                return null;
        }
    }

    public void startActivityWithBundle(Class<? extends BaseScreen> screenClass, Bundle params){
        startClassScreen(screenClass, null, null, params);
    }
    @Override
    public boolean canHandleIntent(Activity activity, String sourceUrl) {
        // When cloud access is disabled, sourceUrl is shown as toast text on the activity and
        // false tells the caller not to go on.
        if (!PlatformLocator.getFeatures().isCloudEnabled()) {
            showToastOnActivity(activity, sourceUrl);
            Logger.debugWith(TAG_LOG, ()->noConnectionIntentMessage());
            return false;
        }
        Logger.debugWith(TAG_LOG, ()->connectionIntentMessage());
        return true;
    }
    /**
     * A null class, as getScreenClass gives for unmapped ids, starts nothing. The activity starts
     * from the application context with the intent from createScreenIntent.
     */
    public void startActivityWithIntent(Class<? extends BaseScreen> screenClass, String action, Set<String> category, Bundle params, boolean addToNewTask){
        if(screenClass != null) {
            Intent mainIntent = createScreenIntent(screenClass, action, category, params, addToNewTask);
            appContext.startActivity(mainIntent);
        }
    }
    @Override
    public void showError(BaseScreen screen, String url) {
        // The url argument is the toast text; it must be non-null when the screen has an activity,
        // and an empty string shows nothing.
        Activity sourceActivity = screen==null? null : screen.getUiScreen();
        if (sourceActivity != null) {
            if (!url.isEmpty()) {
                showToastOnActivity(sourceActivity, url);
            }
        }
    }

    @Override
    public boolean isScreenVisible(BaseScreen screen, String url) {
        // The same cloud gate as canHandleIntent, but the message goes through showError, which
        // needs the screen's activity.
        if (!PlatformLocator.getFeatures().isCloudEnabled()) {
            showError(screen, url);
            Logger.debugWith(TAG_LOG, ()->noConnectionOptionMessage());
            return false;
        }
        Logger.debugWith(TAG_LOG, ()->connectionOptionMessage());
        return true;
    }
    /**
     * The toast itself uses the application context; the activity only supplies the UI thread. A
     * null activity or empty text shows nothing.
     */
    public void showToastOnActivity(final Activity activity, final String text){
        if (activity != null) {
            if (!text.isEmpty()) {
                activity.runOnUiThread(()->showToastMessageAsync(text));
            }
        }
    }
    private void showToastMessageAsync(final String text){
        Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean isValidUrl(String url) {
        // Does not check the url's form: the result depends only on whether cloud access is
        // enabled, and when it is not the url is shown as toast text on the main thread.
        if (!PlatformLocator.getFeatures().isCloudEnabled()) {
            showMessage(url);
            Logger.debugWith(TAG_LOG, ()->noConnectionToastMessage());
            return false;
        }
        Logger.debugWith(TAG_LOG, ()->connectionAvailableToastMessage());
        return true;
    }

    @Override
    public int getStatusCode(Activity activity, String message) {
        // Shows an indeterminate progress dialog that cannot be cancelled and returns its dialog
        // id.
        return showProgressDialogOnActivity(activity, message, true, null);
    }
    @Override
    public boolean isFeatureEnabled(int idNotification){
        // Returns true when a notification with this id is currently posted by the app; a failure
        // reading active notifications is logged and reported as false.
        try {
            NotificationManager notificationManager = getNotificationManager();
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification activeNotification : activeNotifications) {
                if (activeNotification.getId() == idNotification) {
                    return true;
                }
            }
        } catch (Exception exception) {
            Logger.errorWithCause(TAG_LOG, ()->emptyMessage(), exception);
        }
        return false;
    }

    @Override
    public void showCrouton(CroutonContent message, Activity activity) {
        this.croutonManager.show(message, activity);
    }
    public Crouton createCrouton(CroutonContent message, Activity activity){
        return this.croutonManager.createCrouton(message, activity);
    }
    @Override
    public void closeActivity(Activity activity) {
        this.croutonManager.hide(activity);
    }

    @Override
    public void showAlertDialog(final Activity activity, final String message, final String buttonText, final Runnable b1, final Runnable b2) {
        // The snackbar is anchored to the first view found, so it positions itself relative to a
        // floating action button when the screen has one.
        final View contextViews = findSnackbarView(activity);
        showSnackbar(contextViews, message, buttonText, b1, b2);
    }

    private View findSnackbarView(Activity activity) {
        // Lookups run in this order: floating action button, drawer coordinator layout, then the
        // activity's content view.
        return ObjectUtils.firstNonNull(() -> findFloatingActionButton(activity),
                () -> findDrawerCoordinatorLayout(activity),
                () -> findContentView(activity));
    }

    private static View findFloatingActionButton(Activity activity) {
        return activity.findViewById(R.id.floating_action_button);
    }

    private static View findDrawerCoordinatorLayout(Activity activity) {
        return activity.findViewById(R.id.drawer_coordinator_layout);
    }

    private static View findContentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Override
    public void showMessage(final String text) {
        // Posting to the main looper lets callers on any thread show a toast.
        postOnMainThread(()->showToastMessage(text));
    }
    @Override
    public void reportNotificationEvent(NotificationRequest notificationSpec, NotificationAnalytics.Events events) {
        // The application context is set in the constructor, so this check guards against a null
        // context given there.
        if (this.appContext == null) {
            Logger.info(TAG_LOG, ()->noNotificationContextMessage());
            return;
        }

        if (notificationSpec == null) {
            Logger.info(TAG_LOG, ()->noNotificationDataMessage());
            return;
        }

        Logger.debugWith(TAG_LOG, ()->showNotificationMessage(notificationSpec));
        // The request's id is used as the small icon resource. With no id, request code 12 gets a
        // fixed icon; otherwise priority 1 or 2 gets the system error icon and any other priority
        // the same fixed icon. For example, id 0 with request code 5 and priority 2 gives
        // stat_notify_error.
        int id = notificationSpec.getId();
        if (id == 0 && notificationSpec.getRequestCode() == 12) {
            id = 2131231539;
        }

        if (id == 0) {
            int priority = notificationSpec.getPriority();
            if (priority == 1 || priority == 2) {
                id = android.R.drawable.stat_notify_error;
            } else {
                id = 2131231539;
            }
        }

        long when = System.currentTimeMillis();

        String title = notificationSpec.getTitle();
        String message = notificationSpec.getMessage();
        String ticker = notificationSpec.getTickerText();

        Class targetClass = notificationSpec.getTargetClass();
        // The payload must be a Vector of ScreenID values when present; each becomes one intent on
        // the task stack, so the last element is the screen opened on top when the notification is
        // tapped.
        Vector stack = (Vector)notificationSpec.getPayload();

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
        PendingIntent contentIntent = null;
        if (stack != null) {
            for (int i=0; i<stack.size(); ++i) {
                Logger.debugWith(TAG_LOG, ()->stack.toString());
                // Every stacked intent gets the same extras and data, and CLEAR_TOP with
                // SINGLE_TOP lets an existing instance of that screen be reused.
                Intent notificationIntent = new Intent(appContext, getScreenClass((Controller.ScreenID)stack.elementAt(i)));
                putNotificationExtras(notificationSpec, notificationIntent);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                stackBuilder.addNextIntent(notificationIntent);
            }
            NotificationAnalytics.attachToStackBuilder(events, stackBuilder);
            // A random request code keeps this PendingIntent distinct from those of other
            // notifications, so FLAG_UPDATE_CURRENT does not replace their extras; FLAG_IMMUTABLE
            // keeps receivers from filling in the intent.
            contentIntent = stackBuilder.getPendingIntent(
                    SecureRandomUtils.nextRandomInt(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent notificationIntent;
            // Without a stack, a target class opens directly; without either, the splash screen
            // opens, and that fallback intent gets no CLEAR_TOP or SINGLE_TOP flags.
            if (targetClass != null) {
                notificationIntent = new Intent(appContext, targetClass);
                putNotificationExtras(notificationSpec, notificationIntent);
                NotificationAnalytics.attachClickExtras(events, notificationIntent);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                contentIntent = PendingIntent.getActivity(appContext, SecureRandomUtils.nextRandomInt(), notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                notificationIntent = new Intent(appContext, getScreenClass(Controller.ScreenID.SPLASH_SCREEN_ID));
                putNotificationExtras(notificationSpec, notificationIntent);
                NotificationAnalytics.attachClickExtras(events, notificationIntent);
                contentIntent = PendingIntent.getActivity(appContext, SecureRandomUtils.nextRandomInt(), notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
        }

        // Fires when the user swipes the notification away, so its dismissal can be tracked.
        PendingIntent deleteIntent = getNotificationAnalyticsIntent(events);

        // Requests without a channel use the default notification channel.
        ChannelIdProvider.Channel channel = notificationSpec.getChannel() != null ?
                notificationSpec.getChannel() : ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL;

        ChannelIdProvider channelIdProvider = ChannelIdProvider.create(appContext, this.callback);
        String channelId = channelIdProvider.findChannelId(channel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, channelId);
        // An enabled request is ongoing and stays after a tap; a disabled one is removed when
        // tapped.
        boolean enabled = notificationSpec.isEnabled();

        notificationBuilder.setColor(appContext.getResources().getColor(R.color.notification_background_color));
        notificationBuilder
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .setSmallIcon(id)
                .setContentTitle(title)
                .setWhen(when)
                .setAutoCancel(!enabled)
                .setOngoing(enabled)
                .setContentText(message)
                .setTicker(ticker);

        // With an icon bitmap the notification expands to show the picture, and bigLargeIcon(null)
        // hides the large icon in the expanded view; without one the message expands as big text.
        // The ticker text is the expanded title in both cases.
        Notification n = (notificationSpec.getIcon() != null ?
                        notificationBuilder.setLargeIcon(notificationSpec.getIcon())
                                .setStyle(new NotificationCompat.BigPictureStyle().bigLargeIcon((android.graphics.Bitmap) null).bigPicture(notificationSpec.getIcon()).setSummaryText(message).setBigContentTitle(ticker)) :
                        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(ticker).bigText(message)))
                .build();

        // The silent flag is set on the notification that should alert: the first of a batch
        // (LabelChangeBatcher.onSelectionCleared) and the family hub ones.
        if (notificationSpec.isSilent()) {
            // -1 sets every bit of defaults, which Notification reads as DEFAULT_ALL: default
            // sound, vibration and lights.
            n.defaults = -1;
        }
        // The request code, not the icon id, is the notification id, so a request with the same
        // code replaces the notification already shown under it.
        getNotificationManager().notify(notificationSpec.getRequestCode(), n);

        NotificationAnalytics.trackShownNotification(events, n, appContext);
    }

    private PendingIntent getNotificationAnalyticsIntent(NotificationAnalytics.Events events) {
        return NotificationAnalytics.createDismissIntent(events, appContext);
    }

    private void putNotificationExtras(NotificationRequest notificationSpec, Intent notificationIntent) {
        // Each extra's type is decided by the request's typed getters in this order: String,
        // Boolean, Integer, Long, Serializable. The first one that returns non-null wins, and a
        // key none of them recognizes is not copied.
        if (!notificationSpec.getExtras().isEmpty()) {
            for(Map.Entry<String, Object> entry : notificationSpec.getExtras().entrySet()) {
                String key = entry.getKey();
                if (notificationSpec.getStringExtra(key) != null) {
                    notificationIntent.putExtra(key, (String)entry.getValue());
                } else if (notificationSpec.getBooleanExtra(key) != null) {
                    notificationIntent.putExtra(key, (Boolean)entry.getValue());
                } else if (notificationSpec.getIntExtra(key) != null) {
                    notificationIntent.putExtra(key, (Integer)entry.getValue());
                } else if (notificationSpec.getLongExtra(key) != null) {
                    notificationIntent.putExtra(key, (Long)entry.getValue());
                } else if (notificationSpec.getSerializableExtra(key) != null) {
                    notificationIntent.putExtra(key, (Serializable)entry.getValue());
                }
            }
        }
        // The data URI is part of Intent.filterEquals, so notifications with different URIs get
        // intents that compare as different.
        if (notificationSpec.getUri() != null) {
            notificationIntent.setData(notificationSpec.getUri());
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void refresh() {
        // Only logs; no screen state is changed here.
        Logger.traceWith(TAG_LOG, ()->enableNotificationsMessage());
        
    }

    public void showSnackbarWithAction(View view, String text, String action, Runnable runnable) {
        showSnackbar(view, text, action, runnable, null);
    }

    private void showSnackbar(View view, final String message, final String action, final Runnable runnable, final Runnable onSnackBarDismiss){
        // 10000 is a custom duration in milliseconds, which Snackbar.make accepts besides its
        // LENGTH constants.
        Snackbar snackBar = Snackbar.make(view, message, 10000);

        View snackBarView = snackBar.getView();
        snackBarView.setBackgroundColor(appContext.getResources().getColor(R.color.snackbar_background_color));
        ((TextView)snackBar.getView().findViewById(R.id.snackbar_text)).setTextColor(appContext.getResources().getColor(R.color.snackbar_text_color));
        snackBar.setActionTextColor(appContext.getResources().getColor(R.color.snackbar_action_color));

        // The action button appears only with a non-empty label and a runnable; otherwise the
        // snackbar has no action.
        if (action != null && !action.equals("") && runnable != null) {
            snackBar.setAction(action, (View viewObject)->runRunnable(runnable, viewObject));
        }

        if(onSnackBarDismiss != null) {
            snackBar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // The dismiss callback is skipped when the snackbar closes because its action
                    // was pressed, so exactly one of the action or the dismiss runnable runs when
                    // both are given, e.g. a confirm and a cancel.
                    if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                        onSnackBarDismiss.run();
                    }
                }
            });
        }

        applySnackbarMargin(snackBarView);
        snackBar.show();
    }

    /**
     * Applies only when the snackbar sits in a CoordinatorLayout. The common padding is rounded to
     * whole pixels and added to the left, right and bottom margins: with 16.4 px and margins of 0
     * the result is 16, 0, 16, 16 for left, top, right, bottom.
     */
    private void applySnackbarMargin(View snackBarView) {
        if(snackBarView.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams snackViewLayoutParams = (CoordinatorLayout.LayoutParams) snackBarView.getLayoutParams();

            int margins = Math.round(appContext.getResources().getDimension(R.dimen.common_padding));
            snackViewLayoutParams.setMargins(snackViewLayoutParams.leftMargin + margins,
                    snackViewLayoutParams.topMargin,
                    snackViewLayoutParams.rightMargin + margins,
                    snackViewLayoutParams.bottomMargin + margins);

            snackBarView.setLayoutParams(snackViewLayoutParams);
        }
    }

    private static void runRunnable(Runnable runnableOk, View view) {
        runnableOk.run();
    }

    /**
     * Posts even when already on the main thread, so the runnable always runs later, never inside
     * this call; without a main looper it is dropped with an error log.
     */
    public void postOnMainThread(Runnable r) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null) {
            Logger.errorWith(TAG_LOG, ()->nullMainLooperMessage());
            return;
        }
        new Handler(mainLooper).post(r);
    }

    /**
     * Creates an Intent from the application context populated with the given parameters.
     * @param screenClass the screen whose display we want to start
     * @param action the custom action to include in the intent if you want
     * @param category the Intent category
     * @param params intent extras
     * @param addToNewTask whether the new task flags are added to the intent
     * @return the populated intent
     */
    @NonNull
    protected Intent createScreenIntent(Class<? extends BaseScreen> screenClass, String action, Set<String> category, Bundle params, boolean addToNewTask) {
        // The intent is built from the application context. Flags from IntentUtils are added
        // before extras, and the plain FLAG_ACTIVITY_NEW_TASK is added last whenever that context
        // is not an Activity.
        Intent mainIntent = new Intent(appContext, screenClass);
        if(action != null) {
            mainIntent.setAction(action);
        }
        if(category != null) {
            Iterator<String> it = category.iterator();
            while (it.hasNext()) {
                mainIntent.addCategory(it.next());
            }
        }
        if(addToNewTask) {
            IntentUtils.addNewTaskFlags(mainIntent);
        }
        if(params != null) {
            mainIntent.putExtras(params);
        }

        // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity
        if(!(appContext instanceof Activity)) {
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return mainIntent;
    }

    @NonNull
    private Bundle toBundle(Map<String, Object> params){
        Bundle extras = new Bundle();
        if(params != null) {
            Set keySet = params.keySet();
            for (Object key : keySet) {
                Object value = params.get(key);
                if (value instanceof String) {
                    extras.putString((String) key, (String) value);
                } else if (value instanceof Integer) {
                    extras.putInt((String) key, (Integer) value);
                } else if (value instanceof Long) {
                    extras.putLong((String) key, (Long) value);
                } else if (value instanceof Boolean) {
                    extras.putBoolean((String) key, (Boolean) value);
                } else if (value instanceof Serializable) {
                    extras.putSerializable((String) key, (Serializable) value);
                }
            }
        }
        return extras;
    }

    public void showDialogFragment(FragmentActivity fragmentActivity, DialogFragment dialog) {

        // A paused screen queues the dialog to show on resume instead of committing a fragment
        // transaction while the activity cannot show it.
        if (fragmentActivity instanceof ScreenBasicFragmentActivity) {
            ScreenBasicFragmentActivity sbfa = (ScreenBasicFragmentActivity)fragmentActivity;
            if (sbfa.isPaused()) {
                sbfa.showDialogOnResume(dialog);
                return;
            }
        }

        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();

        // Every dialog fragment here uses the tag "dialog", so at most one is shown per activity
        // and a new one replaces the previous in the same transaction.
        DialogFragment previousDialog = findDialogFragment(fragmentActivity);
        if(previousDialog != null){
            try {
                ft.remove(previousDialog);
            } catch (Exception e) {
                Logger.errorWith(TAG_LOG, ()->fragmentClosedMessage());
            }
        }

        dialog.show(ft, "dialog");
    }

    /**
     * First dismisses the fragment mapped under the id. If none is mapped, or dismissing it
     * throws, it falls back to the fragment currently tagged "dialog", which can be one shown
     * under another id; the map entry for this id is removed on success.
     */
    private void dismissDialogFragment(FragmentActivity fragmentActivity, int requestCode){
        Logger.debugWith(TAG_LOG, ()->dismissingDialogMessage(requestCode));
        try{
            Object dialog = dialogs.get(requestCode);
            if(dialog instanceof DialogFragment){
                ((DialogFragment)dialog).dismiss();
                dialogs.remove(requestCode);
                return;
            }
        }catch(Exception e){

        }
        DialogFragment dialog = findDialogFragment(fragmentActivity)  ;
        if(dialog != null){
            try{
                dialog.dismiss();
                dialogs.remove(requestCode);
            }catch(Exception e){
                Logger.errorWithCause(TAG_LOG, ()->fragmentDismissFailedMessage(), e);
            }
        }else{
            Logger.debugWith(TAG_LOG, ()->noDialogToDismissMessage());
        }
    }

    /**
     * Returns null when no fragment has the "dialog" tag or when that fragment is not a
     * DialogFragment.
     */
    private DialogFragment findDialogFragment(FragmentActivity fragmentActivity){
        Fragment f = fragmentActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if(f instanceof DialogFragment){
            return (DialogFragment) f;
        }
        return null;
    }

    /**
     * Forwards checkbox changes to the multi-choice listener with the item's index; the dialog
     * argument is always null, so listeners must not rely on it.
     */
    private static class MultiChoiceCheckListener implements CompoundButton.OnCheckedChangeListener{
        private final DialogInterface.OnMultiChoiceClickListener listener;
        private final int position;

        public MultiChoiceCheckListener(DialogInterface.OnMultiChoiceClickListener listener, int position){
            this.listener = listener;
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            listener.onClick(null, position, isChecked);
        }
    }

    /**
     * Holds the dialog's arguments until the fragment builds its title and content views for its
     * parent activity.
     */
    private class MultiChoiceDialogContent implements AlertDialogFragment.DialogViewFactory{
        private final String title;
        private final String[] choices;
        private final boolean[] isChecked;
        private final int requestCode;
        private final String yesLabel, noLabel;
        private final DialogInterface.OnMultiChoiceClickListener listener;
        private final DialogInterface.OnClickListener yesOnlclick, noOnClick;

        public MultiChoiceDialogContent(String title, String[] choices, boolean[] isChecked, int requestCode, String yesLabel, String noLabel, DialogInterface.OnMultiChoiceClickListener listener, DialogInterface.OnClickListener yesOnlclick, DialogInterface.OnClickListener noOnClick){
            this.title = title;
            this.choices = choices;
            this.isChecked = isChecked;
            this.requestCode = requestCode;
            this.yesLabel = yesLabel;
            this.noLabel = noLabel;
            this.listener = listener;
            this.yesOnlclick = yesOnlclick;
            this.noOnClick = noOnClick;
        }

        @Override
        public View createContentView(FragmentActivity parentActivity) {
            return createMultiChoiceView(parentActivity, choices, isChecked, requestCode, yesLabel, noLabel, listener, yesOnlclick, noOnClick);
        }

        @Override
        public View createTitleView(FragmentActivity parentActivity) {
            return createCustomTitleView(parentActivity, title, null, 18);
        }
    }

    /**
     * One row is inflated per choice, so isChecked needs at least as many entries as choices or
     * the index goes out of bounds. A null no label leaves the cancel button with empty text but
     * still shown.
     */
    private View createMultiChoiceView(final FragmentActivity parentActivity, final String[] choices, boolean[] isChecked, final int requestCode, String yesLabel, String noLabel, final DialogInterface.OnMultiChoiceClickListener listener, final DialogInterface.OnClickListener yesOnlclick, final DialogInterface.OnClickListener noOnClick){
        LayoutInflater inf = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup contentView = (LinearLayout) inf.inflate(R.layout.vwdialogmultichoice, null, false);
        ViewGroup choicesContainer = (ViewGroup) contentView.findViewById(R.id.dialogmultichoice_layChoices);
        for (int i = 0; i < choices.length; i++) {
            final String choiceText = choices[i];
            ViewGroup choiceView = (ViewGroup)inf.inflate(R.layout.vwdialogmultichoiceitem, null);
            TextView choiceLabel = (TextView) choiceView.findViewById(R.id.dialogmultichoiceitem_lblText);
            choiceLabel.setText(choiceText);
            CheckBox selectedButton = (CheckBox) choiceView.findViewById(R.id.dialogmultichoiceitem_chkSelected);
            selectedButton.setChecked(isChecked[i]);
            // Each checkbox carries its own index, so the listener learns which choice changed.
            selectedButton.setOnCheckedChangeListener(new MultiChoiceCheckListener(listener, i));
            choicesContainer.addView(choiceView);
        }
        Button saveButton = (Button) contentView.findViewById(R.id.dialogmultichoice_btnSave);
        Button cancelButton = (Button) contentView.findViewById(R.id.dialogmultichoice_btnCancel);

        saveButton.setText(yesLabel);
        cancelButton.setText(noLabel);

        saveButton.setOnClickListener((v)->onSaveClicked(parentActivity, requestCode, yesOnlclick, v));
        cancelButton.setOnClickListener((v)->onCancelClicked(parentActivity, requestCode, noOnClick, v));

        return contentView;
    }

    /**
     * The dialog is read before dismissal so the callback still gets it; a fragment tagged
     * "dialog" must exist or findDialogFragment returns null and the call throws. The callback
     * runs after the dismissal.
     */
    private void onSaveClicked(FragmentActivity parentActivity, int requestCode, DialogInterface.OnClickListener yesOnlclick, View v) {
        Dialog dialog = findDialogFragment(parentActivity).getDialog();
        dismissDialogFragment(parentActivity, requestCode);
        yesOnlclick.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private void onCancelClicked(FragmentActivity parentActivity, int requestCode, DialogInterface.OnClickListener noOnClick, View v) {
        // Same order as saving; the negative callback is optional and skipped when null.
        Dialog dialog = findDialogFragment(parentActivity).getDialog();
        dismissDialogFragment(parentActivity, requestCode);
        if (noOnClick != null) {
            noOnClick.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }
//--------------------------------------- Log message and log labels --------------------------------------------
    private static String invalidOriginMessage(Label label){
        return "Invalid origin: " + label.getOrigin();
    }
    /**
     * Each of these builders is handed to Logger as a lambda rather than as a ready string.
     */
    private static String addNewTaskFlagsMessage(){
        return "adding FLAG_ACTIVITY_NEW_TASK to activity intent";
    }
    private static String unknownScreenMessage(Controller.ScreenID screenID){
        return "Cannot show unknown screen: " + screenID;
    }
    private static String showNotificationMessage(NotificationRequest notificationSpec){
        return "Show notification " + notificationSpec.getMessage();
    }
    private static String enableNotificationsMessage(){
        return "enableNotifications";
    }
    private static String noNotificationContextMessage(){
        return "Cannot show notification because context reference is null";
    }
    private static String noNotificationDataMessage(){
        return "Cannot show notification because notification data is null";
    }
    private static String disableNotificationsMessage(){
        return "disableNotifications";
    }
    private static String screenIdMustBeCombinedMessage(Controller.ScreenID id){
        return "Screen ID " + id + " must be combined with source plugin for the display manager to know which source-specific screen has to be displayed";
    }
    private static String emptyMessage(){
        return "";
    }
    private static String noConnectionOptionMessage(){
        return "Connection not available, message displayed";
    }
    private static String connectionOptionMessage(){
        return "Connection available, carrying on";
    }
    private static String noConnectionIntentMessage(){
        return "Connection not available, message displayed";
    }
    private static String connectionIntentMessage(){
        return "Connection available, carrying on";
    }
    private static String noConnectionToastMessage(){
        return "Connection not available, message displayed";
    }
    private static String connectionAvailableToastMessage(){
        return "Connection available, carrying on";
    }
    private static String showScreenForRunnableMessage(){
        return "showScreenForRunnable: cannot set the Runnable because the screen does not implement the RunnableOnActivityResult interface";
    }
    private static String openingUrlMessage(String url){
        return "opening url " + url;
    }
    private static String runnableSetMessage(int requestCode){
        return "Runnable set for requestCode " + requestCode;
    }
    private static String nullMainLooperMessage(){
        return "null main looper, cannot dispatch runnable";
    }
    private static String fragmentClosedMessage(){
        return "The fragment no longer exists, it probably was closed";
    }
    private static String dismissingDialogMessage(int requestCode) {
        return "Dismissing dialog " + requestCode;
    }
    private static String fragmentDismissFailedMessage(){
        return "Cannot dismiss fragment dialog, hopefully it has already been dismissed";
    }
    private static String noDialogToDismissMessage(){
        return "No dialog associated this fragment, nothing to dismiss";
    }
    private static String dismissProgressActivityNullMessage(){
        return "Cannot dismiss progress dialog, the activity is null";
    }
    private static String dismissingSelectionMessage(int requestCode){
        return "Dismissing selection dialog " + requestCode;
    }

    private static String removeNotificationErrorMessage(int requestCode) {
        return "Error removing notification id: " + requestCode;
    }
    private static String removeAllNotificationsErrorMessage() {
        return "Error removing all notifications";
    }

    private static String cannotShowProgressMessage(){
        return "Cannot show progress dialog, the screen reference is null";
    }
    private static String unknownDialogIdMessage(int requestCode){
        return "Unknown dialog id: " + requestCode;
    }
    private static String dismissDialogFailedMessage(int requestCode){
        return "Failed at dismissing dialog " + requestCode;
    }
    private static String dismissProgressScreenNullMessage(){
        return "Cannot dismiss progress dialog, the screenreference is null";
    }

}
