/*
 * A bottom options bar for a story editor that opens one of several horizontal list panels
 * (transitions, filters, audio tracks, styles) inside a shared holder view and passes the user's
 * picks to a StoryEditor. A tap on an option button reaches onClick, which bumps a navigation
 * counter on the broadcast event (for every option but styles) and calls that option's handler.
 * Each handler calls beginEditing to show its frame, then builds or attaches the matching
 * RecyclerView adapter. Item taps come back through the adapter listener interfaces, go to the
 * StoryEditor, and mostly end in close, which animates the holder away and drops adapters.
 * setStoryEditor and setBroadcastEvent must be called before any option is tapped, because the
 * handlers use both without checks.
 */
package com.altarel.IMP.activity.gallery;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.realtimes.sdksupport.StoryStyleInfo;

import java.util.ArrayList;
import java.util.Objects;

import app.resources.ColorIds;
import app.resources.ResourceIds;
import app.resources.LayoutIds;
import resources.StringIds;

import app.media4.SdkBridge;
import app.media4.AppConfigHolder;

public class StoryEditorConfigView extends FrameLayout
        implements View.OnClickListener, StoryTransitionsAdapter.StoryTransitionItemClickListener, StoryFiltersAdapter.StoryFilterItemClickListener,
        StoryMusicAdapter.StoryAudioItemClickListener, StoryStylesAdapter.StoryStyleItemClickListener, WindowInsetsChangeListener {

    /**
     * Duration of the holder's show and hide animations, in milliseconds as
     * ViewPropertyAnimator.setDuration expects.
     */
    private static final long CONFIG_ANIMATION_DURATION = 200;

    /**
     * Rebuilt each time the effects panel opens and handed to a new StoryTransitionsAdapter.
     */
    private final ArrayList<RealTimesTransition> mTransitions = new ArrayList<>();
    /**
     * Rebuilt each time the filters panel opens and handed to a new StoryFiltersAdapter.
     */
    private final ArrayList<RealTimesFilter> mFilters = new ArrayList<>();
    private final ArrayList<RealTimesFilter> mStyles = new ArrayList<>();
    private StoryTransitionsAdapter mStoryTransitionsAdapter;
    private StoryFiltersAdapter mStoryFilterAdapter;
    private StoryMusicAdapter mStoryMusicAdapter;
    private StoryStylesAdapter mStoryStylesAdapter;
    /**
     * Private copy made in setAudioTracks; stays null until that is called, yet the audio handler
     * passes it straight to a new adapter.
     */
    private ArrayList<MediaItem> mAudioTracks;
    private StoryEditorBroadcastEvent broadcastEvent;
    /**
     * Global persistent ID of the chosen audio track, updated by selection, by deletion of the
     * chosen track and by setAudioTracks.
     */
    private String selectedTrackGpid;

    /**
     * Set when a panel opens and cleared only when the collapse animation ends, so calls made
     * during that animation still see a panel as open.
     */
    private boolean mIsEditing;
    private View mOptionsFrame;
    private View mFrameHolder;
    private View mEffectsFrame;
    private View mFiltersFrame;
    private View mAudioFrame;
    private View mStylesFrame;
    private View mOptionEditPrerollButton;
    private View mOptionEditScenesButton;
    private View mOptionFiltersButton;
    private View mOptionEffectsButton;
    private View mOptionAudioButton;
    private View mOptionStylesButton;
    private TextView mOptionEditPrerollButtonText;
    private TextView mOptionEditScenesButtonText;
    private TextView mOptionFiltersButtonText;
    private TextView mOptionAudioButtonText;
    private TextView mOptionStylesButtonText;
    private TextView mOptionEffectsButtonText;
    /**
     * Button drawn as active by updateButtons; null means no panel is open and every button is
     * drawn selected.
     */
    private View mActiveButton;
    private View mActiveFrame;
    private RecyclerView mEffectsTransitionsList;
    private RecyclerView mEffectsFiltersList;
    private RecyclerView mAudioList;
    private RecyclerView mStylesList;
    /**
     * Read from the theme when the effects panel opens; a tap on this same transition is ignored.
     */
    private RealTimesTransition mSelectedTransition;
    /**
     * Read from the theme when the filters panel opens; a tap on this same filter is ignored.
     */
    private RealTimesFilter mSelectedFilter;
    private StoryEditor mStoryEditor;
    private CoachMarkPopover mCoachMarkPopover;

    public StoryEditorConfigView(Context context) {
        this(context, null);
    }

    public StoryEditorConfigView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoryEditorConfigView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Layout is inflated into this view before init, because init looks up every child by ID.
        LayoutInflater.from(context).inflate(LayoutIds.story_editor_config, this);
        init();
    }

    /**
     * Returns false only when the requested frame is already the open one, which callers treat as
     * a toggle and close the panel; e.g. tap Filters to open, tap Filters again and the handler
     * calls onCancelButton.
     */
    private boolean beginEditing(final View frame, final View button) {
        if (mIsEditing) {
            if (frame == mActiveFrame) {
                return false;
            }

            // Switching from one open panel to another just swaps frame visibility, with no
            // animation and no edit-mode callback.
            mActiveButton = button;

            frame.setVisibility(VISIBLE);
            mActiveFrame.setVisibility(GONE);

            mActiveFrame = frame;
        } else {
            mIsEditing = true;
            mActiveButton = button;
            mActiveFrame = frame;
            mActiveFrame.setVisibility(VISIBLE);
            // Pivot is set from the holder's bottom so the vertical scale from its hidden 0 grows
            // from that edge.
            mFrameHolder.setPivotY(mFrameHolder.getBottom());
            mFrameHolder.animate().setListener(
                            new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    // Holder is made visible only as the animation starts, so it
                                    // draws while scaling up from the scale and alpha left by
                                    // endEditing.
                                    mFrameHolder.setVisibility(VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            })
                    .scaleY(1.0f)
                    .alpha(1.0f)
                    .setDuration(CONFIG_ANIMATION_DURATION);

            // Posted so the StoryEditor hears of edit mode after the current click handling and
            // layout changes have finished.
            post(new Runnable() {
                @Override
                public void run() {
                    mStoryEditor.onConfigEditModeChanged(true);
                }
            });
        }

        updateButtons();

        return true;
    }

    /**
     * Returns true when a panel was open and the collapse animation was started; otherwise only
     * refreshes the buttons and returns false.
     */
    private boolean endEditing() {
        if (mIsEditing) {
            mFrameHolder.setPivotY(mFrameHolder.getBottom());
            mFrameHolder.animate().setListener(
                            new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // All teardown waits for the animation end so the frame stays
                                    // drawn while shrinking.
                                    mFrameHolder.setVisibility(GONE);
                                    mActiveFrame.setVisibility(GONE);
                                    mActiveButton = null;
                                    updateButtons();
                                    mIsEditing = false;
                                    // Detaching and dropping these adapters makes the next open
                                    // build fresh ones; the music adapter is rebuilt in the audio
                                    // handler if null.
                                    mEffectsTransitionsList.setAdapter(null);
                                    mEffectsFiltersList.setAdapter(null);
                                    mAudioList.setAdapter(null);

                                    mStoryMusicAdapter = null;
                                    mStoryFilterAdapter = null;
                                    mStoryTransitionsAdapter = null;

                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mStoryEditor.onConfigEditModeChanged(false);
                                        }
                                    });
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    // A cancelled collapse only redraws the buttons; frames,
                                    // adapters and mIsEditing are left as they were.
                                    updateButtons();
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            })
                    .scaleY(0f)
                    .alpha(0f)
                    .setDuration(CONFIG_ANIMATION_DURATION);

            return true;
        }

        updateButtons();
        return false;
    }

    private void init() {
        mOptionsFrame = findViewById(ResourceIds.story_editor_config_options);
        mFrameHolder = findViewById(ResourceIds.story_editor_config_frame_holder);

        mEffectsFrame = findViewById(ResourceIds.story_editor_config_result_effects);
        mFiltersFrame = findViewById(ResourceIds.story_editor_config_result_filters);
        mAudioFrame = findViewById(ResourceIds.story_editor_config_result_audio);
        mStylesFrame = findViewById(ResourceIds.story_editor_config_result_styles);

        mOptionEditPrerollButton = findViewById(ResourceIds.story_editor_config_option_edit_preroll);
        mOptionEditScenesButton = findViewById(ResourceIds.story_editor_config_option_edit_scenes);
        mOptionFiltersButton = findViewById(ResourceIds.story_editor_config_option_filters);
        mOptionEffectsButton = findViewById(ResourceIds.story_editor_config_option_effects);
        mOptionAudioButton = findViewById(ResourceIds.story_editor_config_option_audio);
        mOptionStylesButton = findViewById(ResourceIds.story_editor_config_option_styles);

        mOptionEditPrerollButtonText = (TextView) findViewById(ResourceIds.story_editor_config_option_edit_preroll_text);
        mOptionEditScenesButtonText = (TextView) findViewById(ResourceIds.story_editor_config_option_edit_scenes_text);
        mOptionFiltersButtonText = (TextView) findViewById(ResourceIds.story_editor_config_option_filters_text);
        mOptionAudioButtonText = (TextView) findViewById(ResourceIds.story_editor_config_option_audio_text);
        mOptionStylesButtonText = (TextView) findViewById(ResourceIds.story_editor_config_option_styles_text);
        mOptionEffectsButtonText = (TextView) findViewById(ResourceIds.story_editor_config_option_effects_text);

        // Style option is hidden entirely when the SDK bridge reports it is not enabled.
        if (!SdkBridge.INSTANCE.isEnabled()) {
            mOptionStylesButton.setVisibility(View.GONE);
            mOptionStylesButtonText.setVisibility(View.GONE);
        }

        mAudioList = (RecyclerView) mAudioFrame.findViewById(ResourceIds.story_editor_config_result_audio_list);
        mEffectsTransitionsList = (RecyclerView) mEffectsFrame.findViewById(ResourceIds.story_editor_config_result_effects_transition_list);
        mEffectsFiltersList = (RecyclerView) mFiltersFrame.findViewById(ResourceIds.story_editor_config_result_filters_list);
        mStylesList = (RecyclerView) mStylesFrame.findViewById(ResourceIds.story_editor_config_result_styles_list);

        mOptionEditPrerollButton.setOnClickListener(this);
        mOptionAudioButton.setOnClickListener(this);
        mOptionEditScenesButton.setOnClickListener(this);
        mOptionFiltersButton.setOnClickListener(this);
        mOptionEffectsButton.setOnClickListener(this);
        mOptionStylesButton.setOnClickListener(this);

        // Every option starts disabled until a caller enables them through
        // setConfigControlsEnabled.
        setConfigControlsEnabled( false );

        // Each list scrolls horizontally; setHasFixedSize tells RecyclerView that adapter content
        // changes do not alter the list's own size.
        mEffectsTransitionsList.setLayoutManager(new LinearLayoutManager(
                getContext(), LinearLayoutManager.HORIZONTAL, false));
        mEffectsTransitionsList.setHasFixedSize(true);

        mEffectsFiltersList.setLayoutManager(new LinearLayoutManager(
                getContext(), LinearLayoutManager.HORIZONTAL, false));
        mEffectsFiltersList.setHasFixedSize(true);

        mStylesList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mStylesList.setHasFixedSize(true);

        mAudioList.setLayoutManager(new LinearLayoutManager(
                getContext(), LinearLayoutManager.HORIZONTAL, false));
        mAudioList.setHasFixedSize(true);

        // mActiveButton is still null here, so every button starts drawn selected with white text.
        updateButtons();
    }

    private void onCancelButton() {
        close();
    }

    /**
     * Reuses the adapter created by setAudioTracks when there is one, so the audio list keeps its
     * data across opens.
     */
    private void onOptionAudioButton() {
        if (beginEditing(mAudioFrame, mOptionAudioButton) == false) {
            onCancelButton();
            return;
        }

        if (mStoryMusicAdapter == null) {
            mStoryMusicAdapter = new StoryMusicAdapter(mAudioTracks, selectedTrackGpid, this);
        }

        mAudioList.setAdapter(mStoryMusicAdapter);
        showSelectedAudioTrack();
    }

    private void onOptionEditPrerollButton() {
        endEditing();
        mStoryEditor.onEditedPreroll();
    }

    private void onOptionEditScenesButton() {
        endEditing();
        mStoryEditor.onEditedScenes();
    }

    private void onOptionEffectsButton() {
        if (beginEditing(mEffectsFrame, mOptionEffectsButton) == false) {
            onCancelButton();
            return;
        }

        // Falls back to position 0 when the theme's transition is not among the selectable ones.
        int selectedPosition = 0;
        mTransitions.clear();
        mSelectedTransition = mStoryEditor.getTheme().getRealTransitionType();

        int index = 0;
        // Position counts only selectable transitions; e.g. values A (selectable), B (not), C
        // (selectable) with the theme on C give the list [A, C] and selectedPosition 1.
        for (RealTimesTransition transition : RealTimesTransition.values()) {
            if (transition.isUserSelectable()) {
                if (mSelectedTransition == transition) {
                    selectedPosition = index;
                }

                index++;
                mTransitions.add(transition);
            }
        }

        mStoryTransitionsAdapter = new StoryTransitionsAdapter(mTransitions, selectedPosition, this);
        mEffectsTransitionsList.setAdapter(mStoryTransitionsAdapter);

        final LinearLayoutManager layoutManager = (LinearLayoutManager) mEffectsTransitionsList.getLayoutManager();
        layoutManager.scrollToPosition(selectedPosition);
    }

    private void onOptionFiltersButton() {
        if (beginEditing(mFiltersFrame, mOptionFiltersButton) == false) {
            onCancelButton();
            return;
        }

        int selectedPosition = 0;
        mFilters.clear();
        mSelectedFilter = mStoryEditor.getTheme().getFilterType();

        int index = 0;
        // Every filter is listed, so the selected position equals the filter's index in values(),
        // or 0 if none matches.
        for (RealTimesFilter filter : RealTimesFilter.values()) {
            if (mSelectedFilter == filter) {
                selectedPosition = index;
            }
            index++;
            mFilters.add(filter);
        }

        mStoryFilterAdapter = new StoryFiltersAdapter(mFilters, selectedPosition, this);
        mEffectsFiltersList.setAdapter(mStoryFilterAdapter);

        final LinearLayoutManager layoutManager = (LinearLayoutManager) mEffectsFiltersList.getLayoutManager();
        layoutManager.scrollToPosition(selectedPosition);
    }

    private void onOptionStylesButton() {
        // Same toggle rule as the other panels: tapping Styles while its frame is open closes the
        // panel.
        if (!beginEditing(mStylesFrame, mOptionStylesButton)) {
            onCancelButton();
            return;
        }

        if (mStoryStylesAdapter == null) {
            // No styles adapter is available at this point
            SdkBridge.INSTANCE.getSession();
            throw new NullPointerException();
        }

        mStoryStylesAdapter.setApplyingStyle(false);
        mStylesList.setAdapter(mStoryStylesAdapter);
    }

    /**
     * Tapping the filter already in use does nothing and leaves the panel open; any other one is
     * applied and the panel closes.
     */
    @Override
    public void onFilterItemClick(RealTimesFilter filter) {
        if ( filter != mSelectedFilter ) {
            mStoryEditor.configFilterTypeDidChange( filter, false, 0 );
            close();
        }
    }

    @Override
    public void onStyleItemClick(@NonNull StoryStyleInfo styleInfo) {
        mStoryEditor.configStyleDidChange(styleInfo);
        close();
    }

    /**
     * Same rule as filters: only a different transition is applied, then the panel closes.
     */
    @Override
    public void onTransitionItemClick( RealTimesTransition transition ) {
        if ( transition != mSelectedTransition ) {
            mStoryEditor.configTransitionTypeDidChange( transition, false, 0 );
            close();
        }
    }

    @Override
    public void onAudioSelected(MediaItem mediaItem) {
        // Stored before notifying so a later setAudioTracks without an ID keeps this track
        // selected.
        selectedTrackGpid = mediaItem.getGlobalPersistentID();
        mStoryEditor.configAudioTrackDidChange(mediaItem);

        close();
    }

    @Override
    public void onEditAudio(MediaItem mediaItem) {
        mStoryEditor.configAudioTrackDidChange(mediaItem);
        mStoryEditor.onEditAudioTrack(mediaItem);
    }

    @Override
    public void onAddAudioCommandClick() {
        mStoryEditor.onAudioOptions();
    }

    /**
     * When the removed track was the selected one, selection falls back to the first entry of this
     * view's own track list and the StoryEditor is told of the new track.
     */
    @Override
    public void onAudioDeleted(@NonNull final MediaItem audioToDelete) {
        mStoryEditor.removeAudioTrack(audioToDelete);

        if (Objects.equals(selectedTrackGpid, audioToDelete.getGlobalPersistentID())) {

            MediaItem newAudioTrack = mAudioTracks.get(0);
            selectedTrackGpid = newAudioTrack.getGlobalPersistentID();
            mStoryEditor.configAudioTrackDidChange(newAudioTrack);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == VISIBLE && mFrameHolder != null) {
            if (mFrameHolder.getVisibility() == INVISIBLE) {
                mFrameHolder.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mOptionEditPrerollButton) {
            broadcastEvent.incrementNavigateToTitleCount();
            onOptionEditPrerollButton();
        } else if (v == mOptionEditScenesButton) {
            broadcastEvent.incrementNavigateToScenesCount();
            onOptionEditScenesButton();
        } else if (v == mOptionFiltersButton) {
            broadcastEvent.incrementNavigateToFiltersCount();
            onOptionFiltersButton();
        } else if (v == mOptionEffectsButton) {
            broadcastEvent.incrementNavigateToEffectsCount();
            onOptionEffectsButton();
        } else if (v == mOptionAudioButton) {
            broadcastEvent.incrementNavigateToMusicCount();
            onOptionAudioButton();
        }else if (v == mOptionStylesButton) {
            onOptionStylesButton();
        }
    }

    /**
     * Scrolls the audio list to the adapter's selected row; callers only reach here with
     * mStoryMusicAdapter set.
     */
    private void showSelectedAudioTrack() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mAudioList.getLayoutManager();

        if (layoutManager != null) {
            layoutManager.scrollToPosition(mStoryMusicAdapter.getSelectedPosition());
        }
    }

    /**
     * With no active button, all six are selected with white text; with one active, the rest are
     * deselected with neutral_100 text and only the active one is selected and white.
     */
    private void updateButtons() {
        final boolean selected = mActiveButton == null;
        final int textColor = selected ? Color.WHITE : getResources().getColor(ColorIds.neutral_100);

        mOptionEditPrerollButton.setSelected(selected);
        mOptionEditPrerollButtonText.setTextColor(textColor);

        mOptionEditScenesButton.setSelected(selected);
        mOptionEditScenesButtonText.setTextColor(textColor);

        mOptionFiltersButton.setSelected(selected);
        mOptionFiltersButtonText.setTextColor(textColor);

        mOptionEffectsButton.setSelected(selected);
        mOptionEffectsButtonText.setTextColor(textColor);

        mOptionAudioButton.setSelected(selected);
        mOptionAudioButtonText.setTextColor(textColor);

        mOptionStylesButton.setSelected(selected);
        mOptionStylesButtonText.setTextColor(textColor);

        if (mActiveButton != null) {
            mActiveButton.setSelected(true);
            if (mOptionEditPrerollButton == mActiveButton) {
                mOptionEditPrerollButtonText.setTextColor(Color.WHITE);
            } else if (mOptionEditScenesButton == mActiveButton) {
                mOptionEditScenesButtonText.setTextColor(Color.WHITE);
            } else if (mOptionFiltersButton == mActiveButton) {
                mOptionFiltersButtonText.setTextColor(Color.WHITE);
            } else if (mOptionEffectsButton == mActiveButton) {
                mOptionEffectsButtonText.setTextColor(Color.WHITE);
            } else if (mOptionAudioButton == mActiveButton) {
                mOptionAudioButtonText.setTextColor(Color.WHITE);
            } else if (mOptionStylesButton == mActiveButton) {
                mOptionStylesButtonText.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Keeps the current selection ID while replacing the track list.
     */
    public void setAudioTracks(@NonNull ArrayList<MediaItem> audioTracks) {
        setAudioTracks(audioTracks, selectedTrackGpid);
    }

    /**
     * Copies the list so later changes to the caller's list do not reach the adapter.
     */
    public void setAudioTracks(@NonNull ArrayList<MediaItem> audioTracks, String selectedGpid) {
        mAudioTracks = new ArrayList<>(audioTracks);

        // True when the selection ID changes; e.g. current "a" and new "b" give true and the open
        // list scrolls to "b", while the same ID updates rows without scrolling.
        boolean previousModuleExists = !Objects.equals(selectedGpid, selectedTrackGpid);
        selectedTrackGpid = selectedGpid;

        if (mStoryMusicAdapter != null) {
            mStoryMusicAdapter.updateData(mAudioTracks, selectedTrackGpid);

            if (previousModuleExists) {
                showSelectedAudioTrack();
            }
        } else {
            this.mStoryMusicAdapter = new StoryMusicAdapter(mAudioTracks, selectedTrackGpid, this);
        }
    }

    public void setBroadcastEvent(@NonNull StoryEditorBroadcastEvent broadcastEvent) {
        this.broadcastEvent = broadcastEvent;
    }

    /**
     * App config can veto enabling: true only sticks when story editing is enabled there, and
     * false always disables every option.
     */
    public void setConfigControlsEnabled( boolean allow ) {
        allow = allow
                && AppConfigHolder.getAppConfig().isStoryEditingEnabled();

        mOptionEditPrerollButton.setEnabled(allow);
        mOptionEffectsButton.setEnabled(allow);
        mOptionFiltersButton.setEnabled(allow);
        mOptionEditScenesButton.setEnabled(allow);
        mOptionAudioButton.setEnabled(allow);
        mOptionStylesButton.setEnabled( allow );
    }

    /**
     * Returns endEditing's result: true when an open panel started to collapse, false when nothing
     * was open.
     */
    public boolean close() {
        return endEditing();
    }

    /**
     * Recording mode hides the whole bar with GONE, so it takes no layout space.
     */
    public void setRecordingMode( boolean allow ) {
        int newVisibility = allow ? GONE : VISIBLE;
        setVisibility( newVisibility );
    }

    /**
     * Only the left system inset is applied; top, right and bottom padding keep their current
     * values.
     */
    @Override
    public void onApplyWindowInsets(WindowInsetsCompat insets) {
        setPadding(insets.getSystemWindowInsetLeft(), getPaddingTop(), getPaddingRight(),
                getPaddingBottom());
    }

    /**
     * Popover is created once and reused; its texts are set again before each show, anchored to
     * the options frame.
     */
    public void showCoachMarkPopup(CoachMarkPopover.CompletionHandler completionHandler) {
        if (mCoachMarkPopover == null) {
            mCoachMarkPopover = new CoachMarkPopover();
        }
        mCoachMarkPopover.setMessageResId(StringIds.storyEditorConfigPopupMessage);
        mCoachMarkPopover.setSubtitleResId(StringIds.storyEditorConfigPopupSubtitle);
        mCoachMarkPopover.setButtonTextResId(StringIds.genericGotIt);
        mCoachMarkPopover.show(mOptionsFrame, completionHandler);
    }

    /**
     * Returns whether a popover existed; the reference is dropped so the next show builds a new
     * one.
     */
    public boolean dismissCoachMarkPopup() {
        if (mCoachMarkPopover != null) {
            mCoachMarkPopover.dismiss();
            mCoachMarkPopover = null;
            return true;
        }

        return false;
    }

    /**
     * True only while a popover exists and reports itself as showing.
     */
    public boolean isShowingCoachmarkPopup() {
        return mCoachMarkPopover != null && mCoachMarkPopover.isShowing();
    }

    /**
     * Must be set before any option or item tap, since those paths call the editor
     * unconditionally.
     */
    public void setStoryEditor(StoryEditor mStoryEditor) {
        this.mStoryEditor = mStoryEditor;
    }
}
