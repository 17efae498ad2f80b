/*
 * A top bar that switches between a player header (back, title, share, save, menu) and an
 * audio-recorder header (close, save), and forwards each click and the menu key to the StoryEditor
 * given through setStoryEditor. The editor must be set before any of these events arrive, because
 * the handlers call it without a null check. The popup menu is built only when the menu is opened:
 * getMenu wraps the editor's bound group in a MediaActionViewController, a MenuController shows
 * it, and menuControllerDidComplete clears that controller and hands the chosen item back. The
 * action controller's delegate callbacks then report to the editor. Window insets pad only the
 * left and top edges.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;

import app.media4.AppConfigHolder;
import app.media4.MediaTypeSet;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;

/**
 * Provides user UI view for header part: top bar, containing back button,
 * title, share button and menu button
 */

public class StoryEditorHeaderView extends RelativeLayout implements View.OnClickListener,
        MediaActionViewController.Delegate, MenuController.MenuCompletionListener, WindowInsetsChangeListener
{
    // reference to story editor in order to handle UI events appropriately
    private StoryEditor          mStoryEditor;

    // header layout
    private View                 mPlayerHeaderFrame;
    private View                 mPlayerBackButton;
    private TextView             mPlayerTitleView;
    private View                 mPlayerShareButton;
    private View                 mPlayerMenuButton;
    private View                 mPlayerSaveButton;

    // audio recorder frame
    private View                 mAudioRecorderFrame;
    private View                 mRecorderCloseButton;
    private View                 mRecorderSaveButton;


    // observes media transfer operations and displays their total
    // progress
    private MediaTransferProgressView mTransferProgressBarView;

    // Controls the popup menu
    private MenuController       mMenuController;

    // provides the actions of the popup menu
    private MediaActionViewController mActionMenuController;


    /**
     * Chains through the two-argument constructor to the three-argument one, so every creation
     * path inflates the layout and runs init.
     */
    public StoryEditorHeaderView(Context context)
    {
        this(context, null);
    }

    public StoryEditorHeaderView(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    /**
     * Standard View constructor
     */
    public StoryEditorHeaderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // inflate UI of the header view
        LayoutInflater.from(context).inflate(LayoutIds.storyEditorHeader, this);

        // Must follow the inflate call, since init looks up children that exist only after
        // inflation.
        init();
    }


    // Generate menu items
    private Menu getMenu()
    {
        Menu menu = Menu.createPopup();

        // The editor's bound group becomes the selection the actions work on, so opening the menu
        // requires mStoryEditor to be set.
        RealTimesGroup hubGroup = mStoryEditor.getBoundMediaEntity();
        Selection selection = new Selection(hubGroup);

        // media type restriction for the action menu
        MediaTypeSet mediaTypes = new MediaTypeSet();
        mediaTypes.add(38);

        // A fresh controller is created each time the menu opens and replaces the previous one.
        // The field is cleared again when the presentation completes.
        mActionMenuController = new MediaActionViewController(null, null, selection, mediaTypes);

        // Registering this view as delegate routes the three delegate callbacks below back to the
        // editor.
        mActionMenuController.setDelegate(this);

        // add items to menu
        mActionMenuController.addMenuItems(menu);

        return menu;
    }

    // Find UI components and configure from them from code,
    // where it's impossible to do from XML layout file
    private void init()
    {
        mTransferProgressBarView = (MediaTransferProgressView) findViewById(ResourceIds.transferProgressBarView);
        mPlayerHeaderFrame       = findViewById(ResourceIds.playerHeaderFrame);
        mAudioRecorderFrame      = findViewById(ResourceIds.audioRecorderFrame);

        mPlayerTitleView       = (TextView) findViewById(ResourceIds.playerTitleView);
        mPlayerBackButton      = findViewById(ResourceIds.playerBackButton);
        mPlayerShareButton     = findViewById(ResourceIds.playerShareButton);
        mPlayerSaveButton      = findViewById(ResourceIds.playerSaveButton);
        mPlayerMenuButton      = findViewById(ResourceIds.playerMenuButton);

        // hide menu button by default
        mPlayerMenuButton.setVisibility(View.GONE);

        // The cast requires the save button in the inflated layout to be a Button; the config can
        // strip its text here and its icon below.
        if (!AppConfigHolder.getAppConfig().showSaveText()) {
            ((Button) mPlayerSaveButton).setText("");
        }
        if (!AppConfigHolder.getAppConfig().showSaveIcon()) {
            ((Button) mPlayerSaveButton).setCompoundDrawables(null, null, null, null);
        }

        // GONE rather than INVISIBLE, so a hidden share button leaves no gap in the bar.
        mPlayerShareButton.setVisibility((AppConfigHolder.getAppConfig().showShareButton()) ? View.VISIBLE : View.GONE);

        mRecorderCloseButton   = findViewById(ResourceIds.recorderCloseButton);
        mRecorderSaveButton    = findViewById(ResourceIds.recorderSaveButton);

        mPlayerSaveButton.setOnClickListener(this);
        mPlayerBackButton.setOnClickListener(this);
        mPlayerMenuButton.setOnClickListener(this);
        mPlayerShareButton.setOnClickListener(this);
        mRecorderCloseButton.setOnClickListener(this);
        mRecorderSaveButton.setOnClickListener(this);
    }

    @Override
    public void onApplyWindowInsets(WindowInsetsCompat insets)
    {
        // Only the left and top insets are applied; the right and bottom padding keep their
        // current values.
        setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                   getPaddingRight(), getPaddingBottom());
    }

    @Override
    public void onClick(View view)
    {
        // Views are matched by identity against the references stored in init, and a click from
        // any other view is ignored.
        if (view == mPlayerBackButton) {
            onBackButtonClick();
        } else if (view == mPlayerMenuButton) {
            onMenuButtonClick();
        } else if (view == mPlayerShareButton) {
            onShareButtonClick();
        } else if (view == mRecorderCloseButton) {
            onCancelRecordingButtonClick();
        } else if (view == mRecorderSaveButton) {
            onCommitRecordingButtonClick();
        } else if (view == mPlayerSaveButton) {
            onSaveButtonClick();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {

        // The hardware menu key toggles the popup exactly like the menu button and is consumed.
        // Every other key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            onMenuButtonClick();
            return true;
        }

        return super.onKeyUp(keyCode, event);

    }



    // Handles clicks on back button
    private void onBackButtonClick()
    {
        mStoryEditor.onBackKeyPressed();
    }

    // Notifies {@link mStoryEditor} about cancelling recording
    private void onCancelRecordingButtonClick()
    {
        mStoryEditor.handleCancelRecordingAction();
    }

    // Notifies {@link mStoryEditor} about comitting recording
    private void onCommitRecordingButtonClick()
    {
        mStoryEditor.handleCommitRecordingAction();
    }

    // Shows popup menu, or dismisses it if it's already shown
    private void onMenuButtonClick()
    {
        // A non-null controller means a popup is showing, so the press dismisses it instead. The
        // field is reset only in menuControllerDidComplete, and after that the next press builds a
        // new menu.
        if (mMenuController == null) {

            // The editor is notified before the menu and its actions are built.
            mStoryEditor.onMenuWillShow();

            Menu menu = getMenu();

            // create and display popup menu
            mMenuController = new MenuController(menu);
            // Anchored to the menu button, with this view receiving the completion callback.
            mMenuController.show(mPlayerMenuButton, this);

        } else {
            mMenuController.dismiss();
        }
    }


    private void onSaveButtonClick()
    {
        mStoryEditor.onSaveAction();
    }

    // Handles clicks on share button
    private void onShareButtonClick()
    {
        mStoryEditor.handleShareButton();
    }

    // Sets the title text
    public void setTitle(String title)
    {
        mPlayerTitleView.setText(title);
    }

    // Set transfer observer to handle media transfer operations
    public void setTransferObserver(MediaTransferObserver observer)
    {
        // A null observer is ignored. Otherwise the observer reports its transfer progress into
        // this view's progress bar.
        if (observer != null) {
            observer.setDisplay(mTransferProgressBarView);
        }
    }

    // Enables or disables commit recording button
    public void setCommitRecordingButtonEnabled(boolean enabled)
    {
        mRecorderSaveButton.setEnabled(enabled);
    }

    // Sets the state of the player options ---- options are menu, share and
    // save button
    public void setPlayerOptionsEnabled(boolean enabled)
    {
        // Each option is enabled only when both the argument and its config flag allow it. For
        // example, enabled=true with sharing disabled in the config leaves the share button
        // disabled.
        mPlayerMenuButton.setEnabled(enabled && AppConfigHolder.getAppConfig().isMenuEnabled());
        mPlayerShareButton.setEnabled(enabled && AppConfigHolder.getAppConfig().isShareEnabled());
        mPlayerSaveButton.setEnabled(enabled && AppConfigHolder.getAppConfig().isSaveEnabled());
    }

    // Sets the story editor handling header events
    public void setStoryEditor(StoryEditor storyEditor)
    {
        mStoryEditor = storyEditor;
    }

    public void setRecorderModeEnabled(boolean enabled)
    {
        // The two frames are mutually exclusive: exactly one is visible and the other is GONE.
        mAudioRecorderFrame.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mPlayerHeaderFrame.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void mediaActionViewControllerActionDidComplete(MediaActionViewController controller, int actionId,
                                                           Object extraData)
    {
        // The action id and extra data from the completed action are passed on to the editor
        // unchanged.
        mStoryEditor.onMenuActionDidComplete(actionId, extraData);
    }

    @Override
    public void mediaActionViewControllerPresentationDidComplete(MediaActionViewController controller, int actionId,
                                                                 boolean opened)
    {
        // Drops the reference once the action's presentation has finished; getMenu creates a new
        // one on the next opening.
        mActionMenuController = null;
    }

    @Override
    public void mediaActionViewControllerWillPerformAction(MediaActionViewController controller, int actionId)
    {
        // Lets the editor prepare before the action runs.
        mStoryEditor.mediaActionViewControllerWillPerformAction(controller, actionId);
    }


    @Override
    public void menuControllerDidComplete(MenuController menuController, MenuItem menuItem, int reason)
    {
        // Cleared first, so the next menu press builds a fresh menu instead of dismissing. The
        // selected item is then handed to the action controller to perform.
        mMenuController = null;
        mActionMenuController.onMenuItemSelected(menuItem);

    }

};
