/*
 * Lets the user edit a title slide: its title and description text, the scene or color behind
 * them, the text alignment and the font. setGroup supplies the group and its theme, and
 * onCreateContentView wires the views and then calls init, which records the theme's starting
 * values and fills the editor. Scene and color picks only change local fields until Done runs
 * commitChanges, which writes each difference to the theme or group and flags it on the broadcast
 * event. Alignment and font choices go to the theme as soon as they are made. Image scenes are
 * rendered into the preview on a single background thread, and a keyboard-visibility notification
 * hides the option tabs while the user types.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.text.DownloadedFont;
import com.altarel.IMP.ui.text.DownloadedFontsManager;
import com.altarel.IMP.ui.text.TextAlignment;
import com.altarel.IMP.ui.text.FontCatalog;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.TabLayout;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.resources.ResourceIds;
import app.resources.LayoutIds;
import resources.StringIds;

import app.media4.AppConfigHolder;
import app.media4.DeviceType;
import app.media4.DisplayUtils;
import app.media4.FontListAdapter;
import app.media4.NotificationCenter;
import app.media4.NotificationHandler;
import app.media4.RtLog2;
import app.media4.StoryThumbnailRenderer;

/**
 * Acts as its own listener for Cancel and Done clicks, tab changes, color and scene picks, and the
 * keyboard-visibility notification.
 */
public class TitleSlideEditController
        extends ViewController
        implements View.OnClickListener, TabLayout.TabLayoutDelegate, ColorPickerView.OnColorPickListener, SceneSelectionPickerView.OnScenePickListener, NotificationHandler {
    /**
     * The option values are used as tab tags, as pager positions and as the selector in
     * newOptionsView, so each must stay in the range 0 to EDITOR_OPTIONS_COUNT - 1.
     */
    private static final int COLOR_PICKER_OPTION = 1;
    private static final int EDITOR_OPTIONS_COUNT = 2;
    private static final int IMAGE_PICKER_OPTION = 0;
    /**
     * Created in init with exactly one thread, so preview renders run one at a time in the order
     * they were submitted; it stays null if init exits early.
     */
    ThreadPoolExecutor executorPool;
    private AlertDialog fontSelectionDialog;
    private DownloadedFontsManager fontsManager;
    private EditorPagerAdapter mAdapter;
    private int mBackgroundColor;
    private String mBackgroundItemGPID;
    private long mBackgroundItemStartTime;
    private ImageButton mCancelButton;
    private View mColorOverlayView;
    private TextView mDescriptionView;
    private Button mDoneButton;
    private RealTimesGroup mGroup;
    private LayoutInflater mInflater;
    /**
     * The mInitial fields keep the theme's values as they were when init ran, and commitChanges
     * compares the edited values against them.
     */
    private int mInitialBackgroundColor;
    private String mInitialBackgroundItemGPID;
    private long mInitialBackgroundItemStartTime;
    private String mInitialDescription;
    private String mInitialTitle;
    private boolean mIsDescriptionEdited;
    /**
     * A boxed Boolean because it is only set from the notification's extra, and it stays null
     * until the first notification arrives.
     */
    private Boolean mIsKeyboardVisible;
    /**
     * Set only by commitChanges when the title really changed; isTileEdited reports it after the
     * editor closes.
     */
    private boolean mIsTileEdited;
    /**
     * The orientation that onVisible saves before forcing portrait, and that onHidden restores.
     */
    private int mOrientation;
    private CustomPager mPager;
    private ImageView mScenePreviewImage;
    private List<SceneSelection> mScenes;
    private int mSelectedScenePosition;
    private TabLayout mTabBar;
    private Theme mTheme;
    private TextView mTitleView;
    private int selectedFontResId;
    private Button textAlignCenter;
    private Button textAlignLeft;
    private Button textAlignRight;
    private TextView textToolCurrentFont;

    private final StoryEditorBroadcastEvent broadcastEvent;

    public TitleSlideEditController(@NonNull StoryEditorBroadcastEvent broadcastEvent) {
        this.broadcastEvent = broadcastEvent;
    }

    /**
     * Writes back only the values that differ from the snapshot, and raises the matching broadcast
     * flag for each, so pressing Done with no edits leaves the theme untouched.
     */
    private void commitChanges() {
        // An initial color of 0 means the theme had none, and init shows the default color in that
        // case. For example, if the initial color is 0 and the user leaves the default as it is,
        // the second test stops the default from being written back as though it had been picked.
        if (this.mInitialBackgroundColor != this.mBackgroundColor
                && !(this.mInitialBackgroundColor == 0 && this.mBackgroundColor == Theme.DEFAULT_BACKGROUND_COLOR)) {
            this.mTheme.setBackgroundColor(this.mBackgroundColor);
            broadcastEvent.setCoverColorChanged(true);
        }
        if (!Objects.equals(this.mInitialBackgroundItemGPID, this.mBackgroundItemGPID)) {
            this.mTheme.setBackgroundItemGpid(this.mBackgroundItemGPID);
            broadcastEvent.setCoverPhotoChanged(true);
        }

        // The start time changes together with the GPID when a scene is picked, but it raises no
        // broadcast flag of its own.
        if (this.mInitialBackgroundItemStartTime != this.mBackgroundItemStartTime) {
            this.mTheme.setBackgroundItemStartTime(this.mBackgroundItemStartTime);
        }


        String newTitle = this.mTitleView.getText().toString();
        String newDescription = this.mDescriptionView.getText().toString();

        // The title goes to both the group and the theme, and the description only to the theme.
        if (newTitle.compareTo(this.mInitialTitle) != 0) {
            broadcastEvent.setTitleEdited(true);
            mIsTileEdited = true;

            this.mGroup.setTitle(newTitle);
            this.mTheme.setPresentationTitle(newTitle);
        }
        if (newDescription.compareTo(this.mInitialDescription) != 0) {
            broadcastEvent.setSubtitleEdited(true);
            mIsDescriptionEdited = true;

            this.mTheme.setPresentationDescription(newDescription);
        }
    }

    /**
     * Finds the first scene whose segment has both the same media GPID and the same source start
     * time. Returns -1 when the GPID is null or empty, or when no scene matches, so a matching
     * GPID with a different start time does not count.
     */
    private int getSelectedScenePosition(List<SceneSelection> scenes, String backgroundGPID, long startTime) {
        if ((backgroundGPID == null) || backgroundGPID.isEmpty()) {
            return -1;
        }
        int itemCount = scenes.size();
        for (int itemIdx = 0; itemIdx < itemCount; itemIdx++) {
            Segment scene = scenes.get(itemIdx).getSegment();
            long sourceStartTime = scene.getSourceStartTime();
            String mediaItemGPID = scene.getMediaItemGPID();
            if ((sourceStartTime == startTime) && (backgroundGPID.compareTo(mediaItemGPID) == 0)) {
                return itemIdx;
            }
        }
        return -1;
    }

    /**
     * Needs mGroup and mTheme from setGroup and the views found in onCreateContentView, so
     * setGroup has to run before the content view is created.
     */
    private void init() {
        this.mInitialBackgroundItemStartTime = this.mTheme.getBackgroundItemStartTime();
        this.mInitialBackgroundItemGPID = this.mTheme.getBackgroundItemGpid();
        this.mInitialTitle = this.mGroup.getTitle();
        this.mInitialDescription = this.mTheme.getPresentationDescription();
        this.mInitialBackgroundColor = this.mTheme.getBackgroundColor();

        this.mTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        this.mDescriptionView.setGravity(Gravity.CENTER_HORIZONTAL);

        // Turns 0, meaning no color set, into the theme default so that the overlay and later
        // compares work with a real color.
        this.mBackgroundColor = this.mInitialBackgroundColor == 0 ? Theme.DEFAULT_BACKGROUND_COLOR : this.mInitialBackgroundColor;
        this.mBackgroundItemGPID = this.mInitialBackgroundItemGPID;

        this.mScenes = this.mTheme.getActiveSceneSelections();
        // With no active scenes there is nothing to pick, so the editor closes at once. In that
        // case the executor, the tabs and the texts are never set up.
        if (this.mScenes.isEmpty()) {
            dismiss(RESULT_CANCEL);
            return;
        }
        // An unset or unmatched background falls back to scene 0. For example, a -1 from the
        // lookup becomes max(0, -1) = 0.
        this.mSelectedScenePosition = Math.max(0, getSelectedScenePosition(mScenes, this.mInitialBackgroundItemGPID, this.mInitialBackgroundItemStartTime));

        Segment scene = mScenes.get(this.mSelectedScenePosition).getSegment();

        // The executor must exist before onScenePick below, which may submit work to it. A single
        // thread runs the renders one at a time, in the order they were submitted.
        executorPool = new ThreadPoolExecutor(1,1,
                1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

        this.mScenePreviewImage.setImageURL(scene.getThumbnailUrl());
        // onScenePick overwrites the background GPID and start time with this scene's values. If
        // the theme had no background, scene 0's GPID then differs from the null snapshot, and a
        // later Done writes it as a cover photo change.
        onScenePick(scene);
        if (this.mBackgroundItemGPID == null) {
            this.mBackgroundItemGPID = scene.getMediaItemGPID();
        }
        this.mColorOverlayView.setBackgroundColor(this.mBackgroundColor);

        this.mTitleView.setText(this.mInitialTitle);
        this.mTitleView.setTextColor(Theme.DEFAULT_THEME_COLOR);
        this.mDescriptionView.setText(this.mInitialDescription);
        this.mDescriptionView.setTextColor(Theme.DEFAULT_THEME_COLOR);

        // The second argument to addTab is the option index, which tabLayoutSelectedTabDidChange
        // later reads back from the tab as the pager position.
        this.mTabBar.addTab(StringIds.imageTab, IMAGE_PICKER_OPTION);
        this.mTabBar.addTab(StringIds.colorTab, COLOR_PICKER_OPTION);
        this.mTabBar.selectTab(IMAGE_PICKER_OPTION);

        // Applies the theme's saved alignment to the text views and the buttons. Writing the same
        // value back to the theme changes nothing.
        updateAlignment(this.mTheme.getTitleAlignment());

        initFontUsed();
    }

    /**
     * A title font id of 0 means no font was chosen, and the catalog default is used instead. The
     * font loads asynchronously, so the views are updated through DisplayUtils.runOnUiIfActive
     * with the current activity instead of directly inside the callback.
     */
    private void initFontUsed() {
        int fontId = this.mTheme.getTitleFontId();
        if(fontId == 0){
            fontId = FontCatalog.getDefaultFontId();
        }

        FontCatalog.loadFontAsync(getContext(), fontId, font -> {
            if( font != null && font.getTypeface() != null) {
                DisplayUtils.runOnUiIfActive(getActivity(), () -> {
                    mTitleView.setTypeface(font.getTypeface());
                    mDescriptionView.setTypeface(font.getTypeface());

                    textToolCurrentFont.setText(font.getFamily());
                });
            }
        });
    }

    /**
     * Marks exactly one of the three buttons as selected, so the buttons match the gravity applied
     * in updateAlignment.
     */
    private void updateAlignButtonsState(boolean isLeftSelected, boolean isCenterSelected, boolean isRightSelected){
        textAlignLeft.setSelected(isLeftSelected);
        textAlignCenter.setSelected(isCenterSelected);
        textAlignRight.setSelected(isRightSelected);
    }

    /**
     * Maps each alignment to a horizontal gravity for both text views and stores it on the theme
     * at once. Because it does not wait for commitChanges, Cancel does not undo it. Any value
     * other than LEFT, CENTER or RIGHT ends in the AssertionError.
     */
    private void updateAlignment(TextAlignment newAlignment){
        int alignmentGravity;
        switch(newAlignment){
            default:
                throw new AssertionError("Invalid alignment");
            case LEFT:
                updateAlignButtonsState(true, false, false);
                alignmentGravity = Gravity.LEFT;
                break;
            case CENTER:
                updateAlignButtonsState(false, true, false);
                alignmentGravity = Gravity.CENTER_HORIZONTAL;
                break;
            case RIGHT:
                updateAlignButtonsState(false, false, true);
                alignmentGravity = Gravity.RIGHT;
                break;
        }
        this.mTitleView.setGravity(alignmentGravity);
        this.mDescriptionView.setGravity(alignmentGravity);
        this.mTheme.setTitleAlignment(newAlignment);
    }

    /**
     * Hides the tab bar and the pager while the keyboard is up so that the text fields get the
     * room. When the keyboard goes away, focus is cleared from both fields. The null check skips
     * notifications that arrive before the views exist.
     */
    private void updateUIOnKeyboardChange()
    {
        if(this.mTabBar != null)
        {
            this.mTabBar.setVisibility(mIsKeyboardVisible ? View.GONE : View.VISIBLE);
            this.mPager.setVisibility(mIsKeyboardVisible ? View.GONE : View.VISIBLE);

            if (mIsKeyboardVisible == false)
            {
                this.mDescriptionView.clearFocus();
                this.mTitleView.clearFocus();
            }
        }
    }

    @Override
    public void handleNotification(String name, Object extra, Object object) {
        if ("app.keyboard_visibility_changed".equals(name)) {
            this.mIsKeyboardVisible = (Boolean) extra;
            updateUIOnKeyboardChange();
        }
    }

    public boolean isDescriptionEdited() {
        return mIsDescriptionEdited;
    }

    /**
     * Returns true for phones and for devices whose model name contains a certain string. Those
     * devices are held in portrait while the editor is visible.
     */
    public boolean isOrientationLockEnabled()
    {
        DeviceType deviceType = DeviceType.getInstance();

        return deviceType.isPhone()
                || Build.MODEL.toLowerCase().contains("nexus 7");
    }

    public boolean isTileEdited() {
        return mIsTileEdited;
    }


    @Override
    public void onClick(View view) {
        if (this.mCancelButton == view) {
            dismiss(RESULT_CANCEL);
        } else if (this.mDoneButton == view) {
            commitChanges();
            dismiss(RESULT_OK);
        }
    }

    @Override
    public void onColorPick(int color) {
        if (this.mColorOverlayView != null) {
            this.mBackgroundColor = color;
            this.mColorOverlayView.setBackgroundColor(this.mBackgroundColor);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mInflater = inflater;

        // The rest of the view setup has to finish before init runs at the end, because init reads
        // the title, description, preview, overlay, tab bar and alignment views.
        View contentView = inflater.inflate(LayoutIds.titleSlideEditor, container, false);
        TextView titleView = (TextView) contentView.findViewById(ResourceIds.headerTitle);
        if (titleView != null) {
            titleView.setText(StringIds.titleSlideEditorHeader);
        }

        this.mTitleView = (TextView) contentView.findViewById(ResourceIds.titleText);
        this.mDescriptionView = (TextView) contentView.findViewById(ResourceIds.descriptionText);

        // When the app config gives a set of allowed characters, both text fields accept only
        // input made of those characters.
        final String digits = AppConfigHolder.getAppConfig().getAllowedTextCharacters();
        if( digits != null){
            InputFilter filter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end,
                                           Spanned dest, int dstart, int dend) {
                    // Each inserted character is lowercased and then looked up in the allowed
                    // string. If any one character is missing, the whole insertion is dropped by
                    // returning an empty string. For example, with allowed "abc", pasting "ab" is
                    // kept, while pasting "ad" inserts nothing.
                    for (int i = start; i < end; i++) {
                        final char charToCheck = source.charAt(i);
                        boolean containsCharacter = digits.contains(String.valueOf(charToCheck).toLowerCase());

                        if (!containsCharacter) { // Not a valid char
                            return "";
                        }
                    }
                    return null; // All valid chars
                }
            };

            this.mTitleView.setFilters(new InputFilter[]{filter});
            this.mDescriptionView.setFilters(new InputFilter[]{filter});
        }

        this.mCancelButton = (ImageButton) contentView.findViewById(ResourceIds.cancelButton);
        this.mCancelButton.setOnClickListener(this);
        this.mDoneButton = (Button) contentView.findViewById(ResourceIds.doneButton);
        this.mDoneButton.setText(StringIds.done);
        this.mDoneButton.setVisibility(View.VISIBLE);
        this.mDoneButton.setOnClickListener(this);

        this.mAdapter = new EditorPagerAdapter();
        this.mScenePreviewImage = (ImageView) contentView.findViewById(ResourceIds.scenePreviewImage);
        this.mScenePreviewImage.setContentMode(2);
        this.mColorOverlayView = contentView.findViewById(ResourceIds.colorOverlay);
        this.mPager = (CustomPager) contentView.findViewById(ResourceIds.optionsPager);
        // Swiping is turned off, so the only way to change page is through the tab bar.
        this.mPager.setPagingEnabled(false);
        this.mPager.setAdapter(this.mAdapter);
        this.mPager.setCurrentItem(IMAGE_PICKER_OPTION);
        this.mTabBar = (TabLayout) contentView.findViewById(ResourceIds.tabBar);
        this.mTabBar.setDelegate(this);

        textAlignLeft = (Button)contentView.findViewById(ResourceIds.alignLeftButton);
        textAlignCenter = (Button)contentView.findViewById(ResourceIds.alignCenterButton);
        textAlignRight = (Button)contentView.findViewById(ResourceIds.alignRightButton);

        textAlignLeft.setOnClickListener(x-> {
            updateAlignment(TextAlignment.LEFT);
        });

        textAlignCenter.setOnClickListener(x-> {
            updateAlignment(TextAlignment.CENTER);
        });

        textAlignRight.setOnClickListener(x-> {
            updateAlignment(TextAlignment.RIGHT);
        });

        textToolCurrentFont = (TextView)contentView.findViewById(ResourceIds.currentFontText);

        this.fontsManager = new DownloadedFontsManager(getContext());
        DownloadedFont defaultFont = this.fontsManager.getDefaultFont();
        textToolCurrentFont.setText(defaultFont.getFamily());
        // Builds a new font dialog on each tap. The field fontSelectionDialog is assigned after
        // show, so it is already set when a font in the list is chosen.
        textToolCurrentFont.setOnClickListener(view-> {
            Context context = this.getContext();
            if(context == null)
            {
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            final View fontSelectionView = getLayoutInflater().inflate(LayoutIds.fontSelectionDialog, null);
            dialogBuilder.setView(fontSelectionView);

            String dialogTitle = context.getResources().getString(StringIds.fontSelectionTitle);
            dialogBuilder.setTitle(dialogTitle);

            RecyclerView recyclerView = fontSelectionView.findViewById(ResourceIds.fontList);
            // selectedFontResId marks the current font in the list. A choice updates both text
            // views, stores the font id on the theme at once and closes the dialog.
            recyclerView.setAdapter(new FontListAdapter(
                    this.fontsManager.getFonts(),
                    context,
                    selectedFontResId,
                    (font) -> {
                this.mTitleView.setTypeface(font.getTypeface());
                this.mDescriptionView.setTypeface(font.getTypeface());

                this.mTheme.setTitleFontId(font.getId());

                fontSelectionDialog.cancel();

                this.selectedFontResId = font.getId();
                textToolCurrentFont.setText(font.getFamily());
            }));
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            AlertDialog alert = dialogBuilder.show();
            fontSelectionDialog = alert;
        });

        init();

        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The executor is null if init returned early or onDestroy already ran. shutdown lets any
        // queued render finish but accepts no new one.
        if(this.executorPool != null ) {
            this.executorPool.shutdown();
            this.executorPool = null;
        }
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        NotificationCenter.getInstance().removeObserver(this, "app.keyboard_visibility_changed");

        // Puts back the orientation request that onVisible saved.
        if(isOrientationLockEnabled()) {
            getActivity().setRequestedOrientation(mOrientation);
        }
    }

    @Override
    public void onScenePick(Segment scene) {
        if (this.mScenePreviewImage != null) {
            this.mBackgroundItemGPID = scene.getMediaItemGPID();
            this.mBackgroundItemStartTime = scene.getSourceStartTime();
            if (scene.isImageSegment()) {
                this.executorPool.execute(()-> {
                    try {
                        // Renders the thumbnail with an empty title and description, centered
                        // alignment and zero for both numeric arguments.
                        StoryThumbnailRenderer renderer = new StoryThumbnailRenderer(scene.getThumbnailUrl(), "", "", TextAlignment.CENTER, 0, 0);
                        Bitmap currentBitmap = this.mScenePreviewImage.getImage();
                        Bitmap bitmap = renderer.render();
                        this.mScenePreviewImage.setImage(bitmap);
                        // The bitmap that was shown before is recycled only when it is a different
                        // object and is not already recycled. Any exception from the render is
                        // logged, and the old preview is kept.
                        if (bitmap != currentBitmap && currentBitmap != null && !currentBitmap.isRecycled()) {
                            currentBitmap.recycle();
                        }
                    } catch (Exception e) {
                        RtLog2.warn("RP-RealTimes", "Error creating title photo");
                    }
                });
            }
        }

    }

    @Override
    protected void onVisible() {
        super.onVisible();
        NotificationCenter.getInstance().addObserver(this, "app.keyboard_visibility_changed");

        if(isOrientationLockEnabled()) {
            // The current request is saved first so that onHidden can restore it after portrait
            // has been forced.
            mOrientation = getActivity().getRequestedOrientation();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Position IMAGE_PICKER_OPTION gets the scene picker, and any other position gets the color
     * picker. The scene picker opens on the position worked out in init, and the color picker is
     * seeded with the initial color.
     */
    private View newOptionsView(int option, ViewGroup container) {
        View optionView;
        if (option == IMAGE_PICKER_OPTION) {
            optionView = this.mInflater.inflate(LayoutIds.scenePickerOption, container, false);
            SceneSelectionPickerView scenePicker = (SceneSelectionPickerView) optionView.findViewById(ResourceIds.scenePicker);
            scenePicker.setScenes(this.mScenes, this.mSelectedScenePosition);
            scenePicker.setOnScenePickListener(this);
        } else {
            optionView = this.mInflater.inflate(LayoutIds.colorPickerOption, container, false);
            ColorPickerView colorPicker = (ColorPickerView) optionView.findViewById(ResourceIds.colorPicker);
            colorPicker.setSelectedColor(this.mInitialBackgroundColor);
            colorPicker.setOnColorPickListener(this);
        }
        return optionView;
    }

    public void setGroup(RealTimesGroup group) {
        this.mGroup = group;
        this.mTheme = group.getTheme();
    }

    @Override
    public void tabLayoutSelectedTabDidChange(TabLayout tabLayout, View tab) {
        if (this.mPager != null) {
            this.mPager.setCurrentItem(((Integer) tab.getTag()).intValue());
        }
    }

    /**
     * Serves the two option pages, which are created on demand through newOptionsView. Because
     * each page object is its own view, isViewFromObject is a plain identity check, and
     * destroyItem simply removes that view.
     */
    private class EditorPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return EDITOR_OPTIONS_COUNT;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = TitleSlideEditController.this.newOptionsView(position, container);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
