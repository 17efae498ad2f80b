package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import app.media4.DeviceType;
import app.media4.NotificationCenter;
import resources.StyleIds;
import com.altarel.IMP.ui.application.ApplicationState;

/**
 * A view controller manages the Android views of an application.
 */
public abstract class ViewController extends Fragment
        implements DialogInterface.OnDismissListener, DialogInterface.OnKeyListener
{
    /** Interface definition for a callback to be invoked when a modal view controller finishes it's presentation. */
    public static interface PresentationCompletionHandler
    {
        /**
         * Called once per presentation, with the code passed to dismiss(int).
         */
        void viewControllerDidFinishPresentation(ViewController viewController, int resultCode);
    }

    /** Automatic value of modal width or height percentage. If set, the height or width will comply to the maximum height or width of the modal theme used for this view controller. The dimension will contain the view. */
    public static final float AUTOMATIC = 0f;

    /** The notification indicating a modal dialog is visible. Notification contains the dialog tag as the notification object .*/
    public static final String NOTIFICATION_MODAL_DIALOG_WILL_SHOW = "dialog.will.show";

    /** The notification indicating a modal dialog is not visible. Notification contains the dialog tag as the notification object .*/
    public static final String NOTIFICATION_MODAL_DIALOG_WILL_HIDE = "dialog.will.hide";

    /** Result code for a "Ok" type of response. */
    public static final int RESULT_OK = 1;

    /**
     * The result reported by dismiss() without arguments.
     */
    public static final int RESULT_CANCEL = 0;

    /** The view id used to host the fragment this view controller belongs to. */
    protected int mContainerViewId = generateViewId();

    /** Identifier for clients of this class. */
    private int mId;

    /**
     * Exists only while shown modally. It is created in onActivityCreated and released in
     * dismiss(int) or onDestroyView.
     */
    private Dialog mDialog;

    /** Handler used to display the virtual keyboard. */
    private Handler mShowVirtualKeyboardTimer;

    /** Parent view controller. */
    private ViewController mParentViewController;

    /** Handler called on modal view controller completion. */
    private PresentationCompletionHandler mPresentationHandler;

    /** The fragment mamager used to host the fragment this view controller belongs to. */
    private FragmentManager mFragmentManager;

    /** The content view associated with this view controller. */
    private View mContentView;

    /** Flag indicating if this view controller is visible in a Dialog. */
    private boolean mIsShownModally;

    /** The width of the dialog. Supported values are :
     *  - Float: relative size width to the display frame
     *           (i.e. case where width == AUTOMATIC,
     *           the dimension will contain the view/parent layout).
     */
    private float[] mModalWidth = new float[] {AUTOMATIC, AUTOMATIC};

    /** The height of the dialog. Supported values are :
     *  - Float: relative size height to the display frame
     *           (i.e. case where height == AUTOMATIC,
     *           the dimension will contain the view/parent layout).
     */
    private float[] mModalHeight = new float[] {AUTOMATIC, AUTOMATIC};

    /** A stack of active dialogs */
    private static Stack<ViewController> sActiveDialogs = new Stack<ViewController>();

    /** The default view id counter used for all ViewController instances. */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * A null timer means no keyboard reveal is pending.
     */
    private void cancelShowVirtualKeyboardTimer()
    {
        if (mShowVirtualKeyboardTimer != null)
        {
            mShowVirtualKeyboardTimer.removeCallbacksAndMessages(null);
            mShowVirtualKeyboardTimer = null;
        }
    }

    /**
     * Dismisses all active dialogs.
     */
    public static void dismissActiveDialogs()
    {
        // Dialogs close from the most recent down. Each one stays on the stack during dismiss, so
        // dismiss removes it and posts WILL_HIDE.
        while (!sActiveDialogs.isEmpty())
        {
            ViewController dialog = sActiveDialogs.peek();
            dialog.dismiss();
            sActiveDialogs.remove(dialog);
        }
    }

    /**
     * Generates a unique value suitable for use in {@link View#setId(int)}
     */
    public static int generateViewId() {
        // This is a compare-and-set loop that retries when another thread changed the counter
        // first. It returns the old value and stores the next one, e.g. 5 returns 5 and stores 6.
        // The 0x00FFFFFF cap keeps the top byte zero, apart from generated resource ids.
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Returns the currently active dialog.
     * @returns The currently active dialog.
     */
    public static ViewController getActiveDialog()
    {
        // Null when no modal controller is on the stack.
        return sActiveDialogs.isEmpty() ? null : sActiveDialogs.peek();
    }

    /** Creates the dialog used to show this fragment as a modal dialog. Should not be called if the view is not being shown as a modal dialog. */
    protected Dialog createDialog(Bundle savedInstanceState)
    {
        // Runs from onActivityCreated, after onCreateView, so this is the container built by
        // initUI.
        View contentView = getView();
        Dialog dialog = onCreateDialog(savedInstanceState);

        dialog.setContentView(contentView);
        dialog.setOwnerActivity(getActivity());
        // Routes dialog dismissals back through onDismiss.
        dialog.setOnDismissListener(this);

        return dialog;
    }

    /**
     * Dismisses this dialog without a specific result.
     */
    public void dismiss()
    {
        dismiss(RESULT_CANCEL);
    }

    /**
     * Gets the content view associated with this view controller.
     * @returns The content view associated with this view controller.
     */
    public final View getContentView()
    {
        return mContentView;
    }

    /**
     * Gets the identifier set on this view controller by clients of this class.
     * @returns The identifier set on this view controller by clients of this class.
     */
    public final int getIdentifier()
    {
        return mId;
    }

    /**
     * Returns the theme to be used when this view controller is being shown modally.
     * @returns The theme to be used when this view controller is being shown modally.
     */
    public int getModalTheme()
    {
        // Tablets and TVs share one modal style. All other devices use the phone style.
        return isTablet() || isTv() ? StyleIds.tabletModal : StyleIds.phoneModal;
    }

    /**
     * Gets the best navigation controller currently managing this view controller.
     * @returns The best navigation controller currently managing this view controller.
     */
    public final NavigationController getNavigationController()
    {
        // The search starts at the parent, not this controller. It returns null if no ancestor is
        // a NavigationController.
        ViewController viewController = getParentViewController();
        while (viewController != null)
        {
            if (viewController instanceof NavigationController)
                return (NavigationController)viewController;

            viewController = viewController.getParentViewController();
        }

        return null;
    }

    /**
     * Gets the parent view controller containing this view controller.
     * @returns The parent view controller.
     */
    public final ViewController getParentViewController()
    {
        return mParentViewController;
    }

    /**
     * Forces the virtual keyboard to be hidden and cancels any pending keyboard reveal timer.
     */
    public final void hideVirtualKeyboard()
    {
        if (mContentView != null)
        {
            // Requires an attached activity.
            InputMethodManager inputMethod = (InputMethodManager)getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            inputMethod.hideSoftInputFromWindow(mContentView.getWindowToken(), 0);

            // cancel pending show keyboard event
            cancelShowVirtualKeyboardTimer();
        }
    }

    /**
     * Initializes the view structure for this view controller.
     *
     * @param inflater - The layout inflater used to instantiate the views.
     * @param container - The parent view for the content.
     * @param bundle - A bundle that contains persisted view controller state.
     */
    protected View initUI(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        // create container view
        FrameLayout view = new FrameLayout(getActivity());
        FrameLayout.LayoutParams layoutParams = null;
        int theme = getModalTheme();

        // Wrapping to content applies only to modal themes that are not full-screen or phone
        // styles. Everything else fills its parent.
        boolean isAutomaticSize = (mIsShownModally &&
                (theme != android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen &&
                        theme != StyleIds.fullScreen &&
                        theme != StyleIds.phoneModal &&
                        theme != StyleIds.fullScreenSecondary));

        if (isAutomaticSize)
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        else
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);

        view.setLayoutParams(layoutParams);
        view.setId(mContainerViewId);

        // create content view
        mContentView = onCreateContentView(inflater, view, bundle);
        // The default onCreateContentView returns null, which leaves an empty container.
        if (mContentView != null)
            view.addView(mContentView);

        // update width if needed based on screen orientation and device type.
        if (mIsShownModally)
            updateModalContentViewSize();

        return view;
    }

    /** Returns true if the device is in landscape mode. */
    protected boolean isLandscape()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Returns true if the device is a phone. */
    protected boolean isPhone()
    {
        return DeviceType.getInstance().isPhone();
    }

    /** Returns true if this view controller is shown modally, false otherwise. */
    public final boolean isShownModally()
    {
        return mIsShownModally;
    }

    /** Returns true if the device is a tablet. */
    protected boolean isTablet()
    {
        return DeviceType.getInstance().isTablet();
    }

    /** Returns true if the device is a tv. */
    protected boolean isTv()
    {
        return DeviceType.getInstance().isTv();
    }

    /**
     * Called when the activity manager finished its creation phase. Creates the
     * modal dialog if this view controller is shown modally.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // onStart shows mDialog whenever mIsShownModally is set, so the dialog must be created
        // here.
        if (mIsShownModally)
        {
            mDialog = createDialog(savedInstanceState);
            mDialog.setOnKeyListener(this);
        }
    }

    /** Callback received when the back key is pressed. Default implementation
     *  dismisses a modally shown view controller and returns true indicating
     *  that the key was handled and the system doesn't need to take additional action.
     *  @returns true if the event was handled, false otherwise.
     */
    public boolean onBackKeyPressed()
    {
        // by default clients call dismiss when shown modally. Do not propagate back key to framework (default implementation).
        if (isShownModally())
        {
            dismiss();
            return true;
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (mIsShownModally)
        {
            // The resize is posted, so it runs after this callback returns rather than inside it.
            Handler handler = new Handler();
            handler.post(new Runnable()
            {
                public void run()
                {
                    updateModalContentViewSize();
                }
            });
        }

        super.onConfigurationChanged(newConfig);
    }

    /** Creates and returns the content view. Default implementation returns null. */
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        return null;
    }

    /** Creates the view hierarchy for this view controller. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        return initUI(inflater, container, bundle);
    }

    /** Creates the dialog used to show this fragment as a modal dialog. Should not be called if the view is not being shown as a modal dialog. */
    public Dialog onCreateDialog(Bundle bundle)
    {
        Dialog dialog = new Dialog(getActivity(), getModalTheme());
        // The dialog cannot be cancelled by default. Back keys go through onKey to
        // onBackKeyPressed, which dismisses with RESULT_CANCEL.
        dialog.setCancelable(false);

        return dialog;
    }

    /** Callback for when the view controller is being destroyed. */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // cancel pending show keyboard timer
        cancelShowVirtualKeyboardTimer();

        // The key listener is detached, and the modal flag cleared, so a destroyed controller
        // neither handles keys nor shows a dialog again.
        if (mDialog != null)
        {
            mDialog.dismiss();
            mDialog.setOnKeyListener(null);
            mDialog = null;
            mIsShownModally = false;

            if (sActiveDialogs.remove(this))
                NotificationCenter.getInstance().postNotification(NOTIFICATION_MODAL_DIALOG_WILL_HIDE, getTag(), this);
        }

        mContentView = null;
    }

    /** The dialog was dismissed by the system. */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Only the current dialog counts. Once mDialog has been cleared, a late dismissal callback
        // is ignored.
        if (mDialog == dialog)
            dismiss();
    }

    /** Method called when the view controller is hidden. Allows clients to perform implementation specific operations */
    protected void onHidden()
    {
        // cancel pending show keyboard timer
        cancelShowVirtualKeyboardTimer();
    }

    /** Callback method received when this fragment becomes visible or invisible. */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Keeps the user-visible hint in step with the hidden state before running the callbacks.
        setUserVisibleHint(!hidden);
        if (!hidden)
            onVisible();
        else
            onHidden();
    }

    /** Callback method received by the fragment when a key event occurs. */
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent)
    {
        switch (keyEvent.getAction())
        {
            // Repeated key events are handled like key down.
            case KeyEvent.ACTION_MULTIPLE:
            case KeyEvent.ACTION_DOWN:
                return onKeyDown(keyCode, keyEvent);
            case KeyEvent.ACTION_UP:
                return onKeyUp(keyCode, keyEvent);
            default:
                return false;
        }
    }

    /** Callback method received by the fragment when a key down event occurs. Allows clients to override with their own custom behavior */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_ESCAPE:
        case KeyEvent.KEYCODE_BUTTON_B:
        case KeyEvent.KEYCODE_BACK:
            // Only the first event of a held key counts, so holding Back dismisses once.
            return (keyEvent.getRepeatCount() == 0) ? onBackKeyPressed() : false;
        default:
            return false;
        }
    }

    /** Callback method received by the fragment when a key up event occurs. Allows clients to override with their own custom behavior */
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent)
    {
        return false;
    }

    /**
     * Called to display the fragment.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // A failing onVisible must not stop the modal dialog from showing.
        try
        {
            onVisible();
        }
        catch (Exception e)
        {
            // failures of the client callback are logged and ignored
            e.printStackTrace();
        }

        // fire up the modal dialog if it was created
        if (mIsShownModally)
            mDialog.show();
    }

    /**
     * Called to hide the fragment.
     */
    @Override
    public void onStop()
    {
        // The dialog is hidden, not dismissed, so the next onStart can show it again.
        if (mDialog != null)
            mDialog.hide();

        try
        {
            onHidden();
        }
        catch (Exception e)
        {
            // failures of the client callback are logged and ignored
            e.printStackTrace();
        }

        super.onStop();
    }

    /** Method called when the view controller is visible. Allows clients to perform implementation specific operations */
    protected void onVisible()
    {
        // do nothing by default
    }

    public final void runOnUiThread(Runnable action)
    {
        // skip running action on the UI thread if the application is closing.
        ApplicationState appState = ApplicationState.getInstance();
        // While the application is finishing, the action is dropped. Otherwise getActivity must be
        // non-null.
        if (!appState.isFinishedOrDestroyed())
            getActivity().runOnUiThread(action);
    }

    /** Sets the identifier for this view controller. */
    public final void setIdentifier(int id)
    {
        mId = id;
    }

    /**
     * Updates the height of the modal view, for a given orientation and relative to screen size.
     */
    public void setModalHeight(float height, int orientation)
    {
        // Index 1 holds the landscape value. Index 0 holds every other orientation. The value is a
        // fraction of the visible display; AUTOMATIC or less means default sizing.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            mModalHeight[1] = height;
        else
            mModalHeight[0] = height;

        // update dialog size
        updateModalContentViewSize();
    }

    /**
     * Updates the width of the modal view, for a given orientation and relative to screen size.
     */
    public void setModalWidth(float width, int orientation)
    {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            mModalWidth[1] = width;
        else
            mModalWidth[0] = width;

        // update dialog size
        updateModalContentViewSize();
    }

    /**
     * Sets the parent view controller manging this view.
     * @param viewController The view's parent view controller.
     */
    protected void setParentViewController(ViewController viewController)
    {
        mParentViewController = viewController;
    }

    /**
     * Presents this view controller as a modal dialog.
     *
     * @param completionHandler The handler to call when the presentation finishes.
     */
    public void showModal(PresentationCompletionHandler completionHandler)
    {
        FragmentManager fragmentManager = ApplicationState.getInstance().getSupportFragmentManager();
        showModal(fragmentManager, completionHandler);
    }

    /**
     * Invokes the virtual keyboard for the specified view.
     * @param view The view to which the keyboard will issue events.
     * @param flags Provides additional operating flags. Currently may be 0 or have the InputMethodManager.SHOW_IMPLICIT bit set.
     */
    public final void showVirtualKeyboard(final View view, final int flags)
    {
        // Does nothing until both views exist. A new call replaces any reveal still pending.
        if (view != null && mContentView != null)
        {
            // show keyboard after 150ms if not cancelled by another call to hideVirtualKeyboard
            cancelShowVirtualKeyboardTimer();
            // The Handler uses the calling thread's Looper, so this must run on a thread that has
            // one.
            mShowVirtualKeyboardTimer = new Handler();
            mShowVirtualKeyboardTimer.postDelayed(new Runnable()
            {
                public void run()
                {
                    InputMethodManager inputMethod = (InputMethodManager)getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    inputMethod.showSoftInput(view, flags);
                    // Clearing the field marks the reveal as done.
                    mShowVirtualKeyboardTimer = null;
                }
            }, 150);
        }
    }

    /**
     * Method called before the dialog is dismissed.
     *
     * @param resultCode A result code indicating the reason why the dialog is being dismissed.
     */
    protected void willDismiss(int resultCode)
    {
        // override to perform operations prior to dialog dismissal.
    }

    /**
     * Closes and dismisses the dialog.
     *
     * @param resultCode A result code indicating the reason why the dialog is being dismissed.
     */
    public final void dismiss(int resultCode)
    {
        // Steps run in this order: willDismiss, then the keyboard is hidden, then the handler is
        // notified once, then the dialog and fragment are removed.
        if (mIsShownModally)
        {
            willDismiss(resultCode);
            hideVirtualKeyboard();

            // notify completion handler
            if (mPresentationHandler != null)
            {
                mPresentationHandler.viewControllerDidFinishPresentation(this, resultCode);
                // Cleared so the handler is never called twice for one presentation.
                mPresentationHandler = null;
            }

            Activity activity = getActivity();
            // With no activity, or one that is finishing, nothing is removed here. onDestroyView
            // later releases the dialog.
            if (activity != null && !activity.isFinishing())
            {
                // dismiss dialog
                if (mDialog != null)
                {
                    mDialog.dismiss();
                    mDialog = null;
                }

                // remove the fragment from the parent
                FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                fragmentTransaction.remove(this);
                // State loss is tolerated here, as on the non-modal path.
                fragmentTransaction.commitAllowingStateLoss();
            }

            mIsShownModally = false;

            // remove from active dialogs stack and notify observers
            if (!sActiveDialogs.isEmpty())
            {
                // Removal is by identity. It does nothing if dismissActiveDialogs already popped
                // this entry.
                sActiveDialogs.remove(this);

                // notify dialog change
                NotificationCenter.getInstance().postNotification(NOTIFICATION_MODAL_DIALOG_WILL_HIDE, getTag(), this);
            }
        }
        else if (mFragmentManager != null)
        {
            // remove the fragment from the parent
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commitAllowingStateLoss();
        }

        // Cleared so a later dismiss does nothing until showModal runs again.
        mFragmentManager = null;
    }

    /** Presents this view controller as a modal dialog using the given fragment manager. */
    public void showModal(FragmentManager fragmentManager, PresentationCompletionHandler completionHandler)
    {
        mPresentationHandler = completionHandler;
        mFragmentManager = fragmentManager;
        // The flag is set before commit. commit runs asynchronously, so onCreateView and
        // onActivityCreated later see modal mode.
        mIsShownModally = true;

        // add the fragment
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(this, String.valueOf(mContainerViewId));
        fragmentTransaction.commit();

        // add to active dialogs stack and notify observers
        sActiveDialogs.push(this);

        // notify dialog change
        NotificationCenter.getInstance().postNotification(NOTIFICATION_MODAL_DIALOG_WILL_SHOW, getTag(), this);
    }

    /** Updates the content view size when this view controller is being shown modally. */
    private void updateModalContentViewSize()
    {
        // Sizing applies only to tablets with a theme that is not full-screen or phone style. The
        // view is sized as a fraction of the visible frame, e.g. 0.6 of 2000 px gives 1200 px.
        // Otherwise width matches the parent and height wraps the content.
        View contentView = getContentView();
        int theme = getModalTheme();

        if (contentView != null && isTablet() &&
                (theme != StyleIds.phoneModal &&
                        theme != StyleIds.fullScreenSecondary &&
                        theme != StyleIds.fullScreen))
        {
            // calculate and assign width and height dimensions for the content view. Shrink dialog to content for all other devices
            Configuration configuration = getResources().getConfiguration();
            // The cast assumes the parent is the FrameLayout container from initUI.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)contentView.getLayoutParams();
            Rect display = new Rect();
            // Sizes are relative to the window's visible display frame, not the raw screen size.
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(display);
            float displayWidth = (display.right - display.left);
            float displayHeight = (display.bottom - display.top);
            float width = ViewGroup.LayoutParams.WRAP_CONTENT;
            float height = ViewGroup.LayoutParams.WRAP_CONTENT;

            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                if (mModalWidth[1] > AUTOMATIC)
                    width = displayWidth * mModalWidth[1];
                else
                    width = ViewGroup.LayoutParams.MATCH_PARENT;

                if (mModalHeight[1] > AUTOMATIC)
                    height = displayHeight * mModalHeight[1];
                else
                    height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            else
            {
                if (mModalWidth[0] > AUTOMATIC)
                    width = displayWidth * mModalWidth[0];
                else
                    width = ViewGroup.LayoutParams.MATCH_PARENT;

                if (mModalHeight[0] > AUTOMATIC)
                    height = displayHeight * mModalHeight[0];
                else
                    height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // assign the calculated height/width and refresh layout
            layoutParams.width = (int)width;
            // MATCH_PARENT and WRAP_CONTENT pass through the floats unchanged. Fractions are
            // truncated to whole pixels.
            layoutParams.height = (int)height;
            contentView.requestLayout();
        }
    }
}
