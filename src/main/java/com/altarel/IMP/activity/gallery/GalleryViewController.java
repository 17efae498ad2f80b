/*
 * Shows a story presentation through a single fragment-based controller kept in sInstance under
 * sLock. startPresentation creates the controller. doStartPresentation validates the info,
 * switches the app into gallery mode, subscribes to dialog and menu notifications and adds the
 * fragment to the activity's gallery container after a short delay. A later request replaces the
 * page if initUI has already run; otherwise it is parked and applied once initUI finishes.
 * Lifecycle callbacks, phone call state and dialogs pause and resume the StoryEditor page, and
 * window insets are fanned out to listeners. doCleanUp, run on detach, reverses gallery mode and
 * clears sInstance.
 */
package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;

import java.util.HashSet;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.MessageIds;
import app.resources.StyleRes;

import app.media4.NotificationCenter;
import app.media4.MediaScanController;
import app.media4.RtLog2;
import app.media4.AppConfigHolder;
import app.media4.NotificationHandler;

public final class GalleryViewController extends ViewController implements NotificationHandler, OnApplyWindowInsetsListener {
    /**
     * Guards sInstance and sDelayedMediaPresentationInfo; onBackPressed reads sInstance without
     * it.
     */
    private static final Object sLock = new Object();
    private static GalleryViewController sInstance = null;
    /**
     * Only the latest request made before initUI survives, since each one overwrites the last;
     * initUI takes it and clears it.
     */
    private static MediaPresentationInfo sDelayedMediaPresentationInfo = null;
    /**
     * Receives window insets. The set is emptied whenever the page is rebuilt and in doCleanUp,
     * and the new page is added back each time.
     */
    private final HashSet<WindowInsetsChangeListener> mListeners = new HashSet<>();
    private MyPhoneStateListener phoneStateListener;
    private ViewGroup mPageFrame;
    private StoryEditor mPresenterPage;
    private MediaPresentationInfo mMediaPresentationInfo;

    /**
     * Senders of dialogs and menus that the page agreed to track; the page is told when the last
     * one hides.
     */
    private HashSet<Object> mActiveDialogs = new HashSet<Object>(4);

    private View mView;
    /**
     * The last insets seen, replayed to every new page so it does not have to wait for the next
     * insets change.
     */
    private WindowInsetsCompat mInsets;

    private void doCleanUp() {
        // This block runs only once initUI has set mView, and nulling mView makes a repeated call
        // skip it.
        if (mView != null) {
            mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE);

            NotificationCenter.getInstance().removeObserver(this, "dialog.will.show");
            NotificationCenter.getInstance().removeObserver(this, "dialog.will.hide");
            NotificationCenter.getInstance().removeObserver(this, "menucontroller.will.show");
            NotificationCenter.getInstance().removeObserver(this, "menucontroller.did.hide");
            mActiveDialogs.clear();

            NotificationCenter.getInstance().postNotification("app.resume.background.activity", null, this);
            MediaScanController.getInstance().exitGallery();
            mView = null;
            mListeners.clear();

        }

        if (mPageFrame != null) {
            mPresenterPage.destroy();
            mPageFrame.removeAllViews();
            mPresenterPage = null;
        }

        // With sInstance cleared, the next startPresentation builds a fresh controller instead of
        // updating this one.
        synchronized (sLock) {
            sInstance = null;
        }
    }

    /**
     * The caller has already stored this controller in sInstance. On invalid info it is never
     * attached, so sInstance is cleared here before the error is shown.
     */
    private void doStartPresentation(MediaPresentationInfo presentationInfo, final Activity activity) {
        if (!MediaPresentationInfo.isValidInfo(presentationInfo)) {
            doCleanUp();
            endPresentationWithError(MessageIds.invalidPresentationMessage);
            return;
        }

        if (null == activity) {
            return;
        }

        RtLog2.debug("RP-Gallery", "startPresentation: " + presentationInfo.getInitalItem());

        // doCleanUp later leaves gallery mode, posts the matching resume notification and removes
        // these observers.
        MediaScanController.getInstance().enterGallery();
        NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null, this);
        ImageManager.getInstance().clearCache();
        mMediaPresentationInfo = presentationInfo;
        NotificationCenter.getInstance().addObserver(this, "dialog.will.show");
        NotificationCenter.getInstance().addObserver(this, "dialog.will.hide");
        NotificationCenter.getInstance().addObserver(this, "menucontroller.will.show");
        NotificationCenter.getInstance().addObserver(this, "menucontroller.did.hide");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The add runs on the UI thread 50 ms later and adds whatever sInstance holds at
                // that moment. The activity must be a FragmentActivity, and
                // commitAllowingStateLoss lets the commit go through even after the activity has
                // saved its state.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fragment = ((FragmentActivity) activity).getSupportFragmentManager();
                        fragment.beginTransaction()
                                .add(ResourceIds.galleryContainer, sInstance).commitAllowingStateLoss();
                    }

                }, 50);
            }
        });
    }

    /**
     * Does nothing when no presentation is active; the dismiss itself runs while sLock is held.
     */
    public static void endPresentation() {
        RtLog2.debug("RP-Gallery", "endPresentation");
        synchronized (sLock) {
            if (sInstance != null) {
                sInstance.dismiss();
            }
        }
    }

    /**
     * The error dialog is shown whether or not a presentation was active.
     */
    public static void endPresentationWithError(int errorCode) {
        endPresentation();
        OptionDialogController.showFromResources(MessageIds.errorTitle, errorCode, MessageIds.dialogButton, null);
    }

    /**
     * Senders never added by handleDialogWillShow are ignored. The flag tells the page whether
     * every tracked dialog is now gone.
     */
    private void handleDialogWillHide(Object sender) {
        if (mActiveDialogs.remove(sender)) {
            if (mPresenterPage != null) {
                mPresenterPage.dialogDidDeactivated(sender, mActiveDialogs.isEmpty());
            }

        }

    }

    /**
     * The page decides per sender whether to track it. dialogDidActivated is called on every
     * accepted show, even for a sender already in the set.
     */
    private void handleDialogWillShow(Object sender) {
        if (mPresenterPage != null && mPresenterPage.shouldReceiveDialogActivationCallbacks(sender)) {
            mActiveDialogs.add(sender);
            mPresenterPage.dialogDidActivated();
        }
    }

    public static boolean isActiveDialog() {
        return (ViewController.getActiveDialog() == null);
    }

    /**
     * True from initUI until doCleanUp clears mView.
     */
    private boolean isLayoutInitialized() {
        return mView != null;
    }

    public static boolean isPresentationActive() {
        synchronized (sLock) {
            return sInstance != null;
        }
    }

    /**
     * Returns false when there is no presentation; otherwise true, because onBackKeyPressed always
     * consumes the key.
     */
    public static boolean onBackPressed() {
        GalleryViewController instance = sInstance;
        return (instance != null) && instance.onBackKeyPressed();
    }

    /**
     * A RealTimesGroup gives a one-entry playlist holding the group, and the auto-start setting
     * comes from the app config.
     */
    public static void playStory(RealTimesGroup group, Activity activity) {
        MediaPresentationInfo info = MediaPresentationInfo.getPresentationInfoForEntities(group, null);
        info.setIsAutoStartMode(AppConfigHolder.getInstance().isStoryAutoStartEnabled());
        startPresentation(info, activity);
    }

    public static void showPreparationSpinnerForTargetGroup(RealTimesGroup group, Activity activity) {
        startPresentation(MediaPresentationInfo.getPresentationInfoWithSpecialTypeGroup(group), activity);
    }

    /**
     * Registers at most one listener. If listen throws SecurityException, the field is reset so a
     * later call tries again.
     */
    private void startPhoneStateListener() {
        final Activity activity = getActivity();
        if (null == phoneStateListener && activity != null) {
            TelephonyManager telephonyManager =
                    ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
            phoneStateListener = new MyPhoneStateListener();
            try {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (SecurityException ex) {
                phoneStateListener = null;
            }
        }
    }

    /**
     * There are three cases. With no instance, a new controller is created and started. While one
     * exists with its layout built, the content is replaced in place. Before initUI runs, the info
     * is parked in sDelayedMediaPresentationInfo.
     */
    public static void startPresentation(final MediaPresentationInfo presentationInfo, final Activity activity) {
        if (null == presentationInfo) {
            throw new IllegalArgumentException("GalleryViewController: presentation info!");
        }

        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new GalleryViewController();
                sInstance.doStartPresentation(presentationInfo, activity);
            } else {
                if (sInstance.isLayoutInitialized()) {
                    sInstance.updatePresentation(presentationInfo);
                } else {
                    sDelayedMediaPresentationInfo = presentationInfo;
                }
            }
        }
    }

    /**
     * The field is cleared in both branches so startPhoneStateListener can register again;
     * repeated stop calls then do nothing.
     */
    private void stopPhoneStateListener() {
        Activity activity = getActivity();
        if (phoneStateListener != null && activity != null) {
            try {
                TelephonyManager telephonyManager =
                        ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            } catch (SecurityException ex) {
            }
            phoneStateListener = null;
        } else {
            phoneStateListener = null;
        }
    }

    /**
     * The new page is built, bound and placed in the frame before the old one is destroyed. The
     * first playlist entry must be a RealTimesGroup, otherwise the cast throws ClassCastException.
     */
    private void updatePageContent() {
        mListeners.clear();
        StoryEditor oldPresenterPage = mPresenterPage;
        mPresenterPage = new StoryEditor(getActivity(), getViewLifecycleOwner());

        mPresenterPage.instantiate(mPageFrame);

        boolean isAutoStart = mMediaPresentationInfo.getIsAutoStartMode();
        mPresenterPage.bindGroup((RealTimesGroup) mMediaPresentationInfo.getMediaEntities().get(0), isAutoStart);

        mPageFrame.removeAllViews();
        mPageFrame.addView(mPresenterPage.getRootView());
        mListeners.add(mPresenterPage);

        if (null != mInsets) {
            mPresenterPage.onApplyWindowInsets(mInsets);
        }

        if (oldPresenterPage != null) {
            oldPresenterPage.destroy();
        }
    }


    private void updatePresentation(MediaPresentationInfo presentationInfo) {
        // Invalid info ends the whole presentation with an error dialog instead of keeping the
        // current page.
        if (!MediaPresentationInfo.isValidInfo(presentationInfo)) {
            endPresentationWithError(MessageIds.invalidPresentationMessage);
            return;
        }

        mMediaPresentationInfo = presentationInfo;
        updatePageContent();
    }

    /**
     * Listeners added here are dropped the next time the page is rebuilt.
     */
    void addWindowInsetsChangeListener(WindowInsetsChangeListener listener) {
        mListeners.add(listener);
    }

    @Override
    public int getModalTheme() {
        return StyleRes.galleryModalTheme;
    }

    @Override
    public void handleNotification(String notification, Object oldValue, Object newValue) {
        // Dialog notifications about this controller itself are ignored; menu notifications count
        // whatever their sender.
        if ((notification == "dialog.will.show" && newValue != this)
                || notification == "menucontroller.will.show") {
            handleDialogWillShow(newValue);
        } else if ((notification == "dialog.will.hide" && newValue != this)
                || notification == "menucontroller.did.hide") {
            handleDialogWillHide(newValue);
        }
    }

    @Override
    protected View initUI(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {

        mView = inflater.inflate(LayoutIds.galleryLayout, container, false);
        // The phone listener starts before any page exists, and its callback checks for a null
        // page.
        startPhoneStateListener();
        mPageFrame = (ViewGroup) mView.findViewById(ResourceIds.pageFrame);

        final MediaPresentationInfo tDelayedInfo;

        ViewCompat.setOnApplyWindowInsetsListener(mView.findViewById(ResourceIds.insetsView), this);

        mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE);

        updatePageContent();

        // Once mView is set above, later startPresentation calls go straight to
        // updatePresentation, so only requests made before that point are found here.
        synchronized (sLock) {
            tDelayedInfo = sDelayedMediaPresentationInfo;
            sDelayedMediaPresentationInfo = null;
        }

        if (null != tDelayedInfo) {
            // Posted so the update runs after initUI returns; it is skipped if doCleanUp has
            // cleared mView by then.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (GalleryViewController.this.isLayoutInitialized()) {
                        GalleryViewController.this.updatePresentation(tDelayedInfo);
                    }
                }
            });
        }

        return mView;
    }

    @Override
    public boolean onBackKeyPressed() {
        // The page gets the key first; if it does not handle it, the controller dismisses itself.
        // The key is always reported as consumed.
        if (mPresenterPage == null || !mPresenterPage.onBackKeyPressed()) {
            dismiss();
        }

        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopPhoneStateListener();
    }

    @Override
    public void onDetach() {
        doCleanUp();
        super.onDetach();
    }

    /**
     * onHidden and onVisible suspend and resume the page, separate from the pause and resume pair
     * used by onPause and onResume.
     */
    @Override
    protected void onHidden() {
        super.onHidden();

        if (mPresenterPage != null) {
            mPresenterPage.suspendPresentation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mPresenterPage != null) {
            mPresenterPage.pausePresentation();
        }
        // The phone listener is stopped in onPause, onStop and onDestroyView, and restarted only
        // in onResume.
        stopPhoneStateListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mPresenterPage != null) {
            mPresenterPage.resumePresentationAfterPause();
        }
        startPhoneStateListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPhoneStateListener();
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        if (mPresenterPage != null) {
            mPresenterPage.resumePresentationAfterSuspend();
        }
    }

    public void removeWindowInsetsChangeListener(WindowInsetsChangeListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, final WindowInsetsCompat insets) {
        // Insets are compared by reference. New insets are posted to the view's queue, handed to
        // each listener, and returned unconsumed.
        if (mInsets != insets) {
            mInsets = insets;
            v.post(new Runnable() {
                @Override
                public void run() {
                    for (WindowInsetsChangeListener l : mListeners) {
                        l.onApplyWindowInsets(insets);
                    }
                }
            });
        }

        return insets;
    }

    public class MyPhoneStateListener extends PhoneStateListener {
        /**
         * Set only when this listener paused the page, so the end of a call resumes only a pause
         * it caused. For example, ringing pauses the page and sets the flag, off-hook changes
         * nothing, and idle resumes the page and clears the flag.
         */
        private boolean pausedPresentation = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if (mPresenterPage != null) {
                        mPresenterPage.pausePresentation();
                        pausedPresentation = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (mPresenterPage != null && pausedPresentation) {
                        mPresenterPage.resumePresentationAfterPause();
                        pausedPresentation = false;
                    }
                    break;
            }
        }
    }

}
