/*
 * Abstract tile view that shows one media entity, bound either directly or as an item of a
 * section, and mirrors that entity's transfer progress. A caller sets the entity, and then the
 * section if any, and calls updateContent. That call binds content through subclass hooks, decides
 * whether the shared MediaTransferObserver follows the entity, and requests layout. Measure,
 * layout and draw skip their content hooks while no entity is set, and otherwise pass each hook
 * the padded inner rectangle. Touches are mapped to a numbered part through getPartAt and reported
 * to the click handler on release, while transfer display calls are forwarded to an optional
 * progress view supplied by a subclass.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;

import java.util.List;

import app.resources.DrawableIds;

public abstract class MediaTile extends ViewGroup implements MediaTransferObserver.Display, View.OnTouchListener {
    protected Section section;
    protected MediaEntity mediaEntity;
    protected Device device;
    /**
     * Only stored and returned here; isItemWithoutDeviceMask reads the entity's own mask, not this
     * field.
     */
    protected int deviceTypeMask;
    private boolean hero;
    private boolean enabled;
    private boolean touchable;
    private boolean selected;
    private boolean selectable;
    /**
     * Cached orientation, compared in onConfigurationChanged so that a relayout happens only when
     * it differs.
     */
    private boolean landscape;
    private Drawable focusDrawable;
    private OnClickHandler onClickHandler;
    /**
     * Part index under the current press, or -1 for none; every change goes through setTouchedPart
     * so that onTouchedPartChanged fires.
     */
    private int touchedPart;
    /**
     * Position of the last down event, the origin for the 28 px move slop in onTouch.
     */
    private PointF touchDownPoint;
    /**
     * Created lazily for each press and set back to null when cancelled or when its timer fires,
     * so a non-null value means a press timer is pending.
     */
    private Handler longPressHandler;
    /**
     * Receives this tile as its display only while attached; the entity it follows is chosen in
     * updateContent and cleared in reset.
     */
    private MediaTransferObserver transferObserver;

    /**
     * Receives the tile and a part index: 0 from performClick, otherwise the value getPartAt gave
     * on the down event.
     */
    public interface OnClickHandler {
        void onClick(View view, int part);
    }

    public interface OnLongPressHandler {
    }

    public MediaTile(Context context) {
        super(context);
        init(context);
    }

    /**
     * Called by updateContent instead of bindMediaEntity while a section is set; the entity is
     * cast to MediaItem first, so a section tile must hold a MediaItem.
     */
    protected void bindSectionItem(Section section, MediaItem mediaItem) {
    }

    public void onRecycle() {
    }

    protected void drawBackground(Canvas canvas, int left, int top, int width, int height) {
    }

    /**
     * Drawn only while the tile has focus; dispatchDraw passes the whole view bounds here, not the
     * padded rectangle.
     */
    protected void drawFocusRing(Canvas canvas, int left, int top, int right, int bottom) {
        if (this.focusDrawable == null || !isFocused()) {
            return;
        }
        this.focusDrawable.setBounds(left, top, right, bottom);
        // The state is forced to enabled plus focused, so the drawable shows its focused look
        // whatever the view's own drawable state is.
        this.focusDrawable.setState(ENABLED_FOCUSED_STATE_SET);
        this.focusDrawable.draw(canvas);
    }

    protected boolean handleLongClick(int part) {
        return false;
    }

    /**
     * True only for a MediaItem whose mask is 0; onTouch, performClick and performLongClick all
     * refuse input in that case. An entity that is not a MediaItem never counts, even with a mask
     * of 0.
     */
    public boolean isItemWithoutDeviceMask() {
        return (this.mediaEntity instanceof MediaItem) && this.mediaEntity.getDeviceTypeMask() == 0;
    }

    public final boolean isSelectableAndEnabled() {
        return this.selectable && this.enabled;
    }

    /** Hides all children, clears their images and stops observing transfers. */
    protected void reset() {
        // Reached through updateContent when no entity is set. The setters at the end also make
        // the tile unfocusable, because focusable needs both flags.
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            child.setVisibility(View.GONE);
            if (child instanceof ImageView) {
                ImageView imageView = (ImageView) child;
                imageView.setBorderWidth(0.0f);
                imageView.setMaskType(0);
                imageView.setPlaceholderImage(null);
                imageView.setImageURL(null);
            }
        }
        // Detaching the entity stops progress updates from reaching a cleared tile.
        this.transferObserver.setMediaEntity(null);
        setTouchable(false);
        setEnabled(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the background and focus ring painted below land on top of
        // them.
        super.dispatchDraw(canvas);
        if (this.mediaEntity != null) {
            int width = getWidth();
            int height = getHeight();
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            // With width 300 and 10 px padding on each side the background gets 280; Math.max
            // keeps the size at 0 when padding exceeds the view.
            drawBackground(canvas, paddingLeft, paddingTop, Math.max((width - paddingLeft) - getPaddingRight(), 0), Math.max((height - paddingTop) - getPaddingBottom(), 0));
            drawFocusRing(canvas, 0, 0, width, height);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        boolean isLandscape;
        // A relayout is requested only when the orientation actually flips.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        if (isLandscape != this.landscape) {
            this.landscape = isLandscape;
            requestLayout();
        }
        super.onConfigurationChanged(configuration);
    }

    /**
     * The default change hooks only invalidate, so the new state is redrawn.
     */
    protected void onEnabledChanged(boolean enabled) {
        invalidate();
    }

    protected void onSelectableChanged(boolean selectable) {
        invalidate();
    }

    protected void onSelectedChanged(boolean selected) {
        invalidate();
    }

    protected void onTouchableChanged(boolean touchable) {
    }

    /**
     * Subclasses opt in to transfer observing; this is consulted only for entities bound without a
     * section.
     */
    protected boolean shouldObserveTransfer(MediaEntity mediaEntity) {
        return false;
    }

    public final void updateContent() {
        if (this.mediaEntity != null) {
            // Section items are bound through bindSectionItem and never observe transfers.
            if (this.section != null) {
                bindSectionItem(this.section, (MediaItem) this.mediaEntity);
                this.transferObserver.setMediaEntity(null);
            } else {
                bindMediaEntity(this.mediaEntity);
                if (shouldObserveTransfer(this.mediaEntity)) {
                    this.transferObserver.setMediaEntity(this.mediaEntity);
                } else {
                    this.transferObserver.setMediaEntity(null);
                }
            }
        } else {
            reset();
        }
        // Layout is always requested, since the measured size depends on whether an entity is set.
        requestLayout();
    }

    protected void drawContent(Canvas canvas, int left, int top, int width, int height) {
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Both dimensions default to WRAP_CONTENT.
        return new ViewGroup.LayoutParams(-2, -2);
    }

    public Device getDevice() {
        return this.device;
    }

    public int getDeviceTypeMask() {
        return this.deviceTypeMask;
    }

    public final MediaEntity getMediaEntity() {
        return this.mediaEntity;
    }

    public OnClickHandler getOnClickHandler() {
        return this.onClickHandler;
    }

    public OnLongPressHandler getOnLongPressHandler() {
        return null;
    }

    /**
     * With the default null view, every transfer text, colour and progress setter below does
     * nothing and getTransferDisplayOptions returns 0.
     */
    protected MediaTransferProgressView getProgressView() {
        return null;
    }

    public final Section getSection() {
        return this.section;
    }

    protected final int getTouchedPart() {
        return this.touchedPart;
    }

    @Override
    public int getTransferDisplayOptions() {
        MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            return progressView.getTransferDisplayOptions();
        }
        return 0;
    }

    protected void init(Context context) {
        // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE.
        this.landscape = context.getResources().getConfiguration().orientation == 2;
        // Created here, before any attach, so that onAttachedToWindow and reset can use it without
        // a null check.
        this.transferObserver = new MediaTransferObserver();
        this.enabled = true;
        this.touchable = true;
        this.touchedPart = -1;
        this.touchDownPoint = new PointF();
        setOnTouchListener(this);
        // The drawable may come back null; drawFocusRing checks for that.
        this.focusDrawable = ContextCompat.getDrawable(context, DrawableIds.tileFocusHighlight);
        setFocusable(true);
        // Focus lands on the tile itself and never on its children.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final boolean isSelected() {
        return this.selected;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Same guard as performClick and performLongClick; when it fails the event is not
        // consumed.
        if (!this.enabled || !this.touchable || isItemWithoutDeviceMask()) {
            return false;
        }
        switch (motionEvent.getAction()) {
            // Down (action 0): record the point, pick the part under it and start the press timer.
            case 0:
                PointF pointF = new PointF(motionEvent.getX(), motionEvent.getY());
                this.touchDownPoint = pointF;
                setTouchedPart(getPartAt(pointF.x, pointF.y));
                startLongPressTimer();
                break;
            // Up (action 1): a click fires only if the part was not cleared by a move away or by
            // the 500 ms timer. The finally block resets the part even if the handler throws.
            case 1:
                try {
                    cancelPendingPress();
                    if (this.touchedPart != -1 && this.onClickHandler != null) {
                        this.onClickHandler.onClick(this, this.touchedPart);
                        break;
                    }
                    break;
                } finally {
                    setTouchedPart(-1);
                }
            case 2:
                // Moving more than 28 px on either axis cancels the timer; for example, a down at
                // (100,100) and a move to (130,100) differ by 30, so the timer stops while the
                // part stays set.
                if (Math.abs(motionEvent.getX() - this.touchDownPoint.x) > 28.0f || Math.abs(motionEvent.getY() - this.touchDownPoint.y) > 28.0f) {
                    cancelPendingPress();
                }
                // Leaving the part clears it, and coming back does not restore it because the part
                // is already -1, so the release then gives no click.
                if (getPartAt(motionEvent.getX(), motionEvent.getY()) != this.touchedPart) {
                    setTouchedPart(-1);
                    break;
                } else {
                    break;
                }
            // Cancel (3) and outside (4) drop the part and the pending timer.
            case 3:
            case 4:
                setTouchedPart(-1);
                cancelPendingPress();
                break;
        }
        // Once the guard passes, every action is consumed, so the tile keeps receiving the rest of
        // the gesture.
        return true;
    }

    /**
     * Returns whether a handler was present to receive the click.
     */
    protected boolean notifyClick(int part) {
        OnClickHandler handler = this.onClickHandler;
        if (handler != null) {
            handler.onClick(this, part);
            return true;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        if (!this.enabled || !this.touchable || isItemWithoutDeviceMask()) {
            return false;
        }
        // Part 0 is reported for clicks that do not come from the touch path.
        notifyClick(0);
        return true;
    }

    @Override
    public boolean performLongClick() {
        if (!this.enabled || !this.touchable || isItemWithoutDeviceMask()) {
            return false;
        }
        // The result of handleLongClick is ignored, so true is returned whenever the guard passes.
        handleLongClick(0);
        return true;
    }

    /**
     * Called by updateContent for an entity bound without a section.
     */
    protected abstract void bindMediaEntity(MediaEntity mediaEntity);

    protected final void cancelPendingPress() {
        if (this.longPressHandler != null) {
            // All callbacks are removed and the handler dropped, so the next startLongPressTimer
            // creates a fresh one.
            this.longPressHandler.removeCallbacksAndMessages(null);
            this.longPressHandler = null;
        }
    }

    protected final boolean isLandscape() {
        return this.landscape;
    }

    protected abstract void onLayoutContent(int left, int top, int width, int height);

    protected abstract void onMeasureContent(int widthMeasureSpec, int heightMeasureSpec);

    /**
     * Called on each down event; a new Handler() binds to the calling thread's looper.
     */
    protected final void startLongPressTimer() {
        if (this.longPressHandler == null) {
            this.longPressHandler = new Handler();
        }
        this.longPressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // No long-press handler is kept, so an expired press only clears the touched part.
                MediaTile.this.longPressHandler = null;
                MediaTile.this.setTouchedPart(-1);
            }
        }, 500L);
    }

    @Override
    public List<Transfer> filterTransfers(List<Transfer> list) {
        return list;
    }

    /**
     * The default of -1 means a down selects no part, so without an override the click handler is
     * reached only through performClick.
     */
    protected int getPartAt(float x, float y) {
        return -1;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.mediaEntity != null) {
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            drawContent(canvas, paddingLeft, paddingTop, Math.max((getWidth() - paddingLeft) - getPaddingRight(), 0), Math.max((getHeight() - paddingTop) - getPaddingBottom(), 0));
        }
    }

    protected void onTouchedPartChanged(int part) {
        invalidate();
    }

    /**
     * Notifies only on an actual change, so repeated -1 resets cost nothing.
     */
    protected final void setTouchedPart(int part) {
        if (this.touchedPart != part) {
            this.touchedPart = part;
            onTouchedPartChanged(this.touchedPart);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The display is attached here and detached in onDetachedFromWindow, so the observer
        // updates the tile only while it is in a window.
        this.transferObserver.setDisplay(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        this.transferObserver.setDisplay(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are not positioned here; onLayoutContent must place them inside the padded
        // rectangle.
        if (this.mediaEntity != null) {
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            onLayoutContent(paddingLeft, paddingTop, Math.max((getWidth() - paddingLeft) - getPaddingRight(), 0), Math.max((getHeight() - paddingTop) - getPaddingBottom(), 0));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no entity both sizes stay 0, so an empty tile takes no space.
        int width = 0;
        int height;
        if (this.mediaEntity != null) {
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            width = View.MeasureSpec.getSize(widthMeasureSpec);
            height = View.MeasureSpec.getSize(heightMeasureSpec);
            // The sizes read next are whatever onMeasureContent last passed to
            // setMeasuredDimension, taken as content size without padding.
            onMeasureContent(widthMeasureSpec, heightMeasureSpec);
            int measuredWidth = getMeasuredWidth();
            int measuredHeight = getMeasuredHeight();
            // For an AT_MOST width of 200 with 10 px padding on each side, content of 150 gives
            // 170, while content of 190 gives 210, which is clamped to 200.
            if (widthMode != View.MeasureSpec.EXACTLY) {
                int max = Math.max(getPaddingLeft() + 0 + measuredWidth + getPaddingRight(), getSuggestedMinimumWidth());
                width = widthMode == View.MeasureSpec.AT_MOST ? Math.min(max, width) : max;
            }
            if (heightMode != View.MeasureSpec.EXACTLY) {
                int max = Math.max(getPaddingTop() + 0 + measuredHeight + getPaddingBottom(), getSuggestedMinimumHeight());
                height = heightMode == View.MeasureSpec.AT_MOST ? Math.min(max, height) : max;
            }
        } else {
            height = 0;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Gets the inverse of the hidden flag as hasTransfer, and the animated flag as the second
     * argument.
     */
    protected void onTransferStateChanged(boolean hasTransfer, boolean hasNetTransfer) {
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setDeviceTypeMask(int deviceTypeMask) {
        this.deviceTypeMask = deviceTypeMask;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            this.enabled = enabled;
            // Focusable only while both enabled and touchable.
            setFocusable(this.enabled && this.touchable);
            onEnabledChanged(this.enabled);
        }
    }

    public void setHero(boolean hero) {
        this.hero = hero;
    }

    public final void setMediaEntity(MediaEntity mediaEntity) {
        // Clearing the section means setSection must be called after this; neither setter updates
        // the view until updateContent runs.
        this.mediaEntity = mediaEntity;
        this.section = null;
    }

    public void setOnClickHandler(OnClickHandler onClickHandler) {
        this.onClickHandler = onClickHandler;
    }

    public void setOnLongPressHandler(OnLongPressHandler onLongPressHandler) {
    }

    public final void setSection(Section section) {
        this.section = section;
    }

    public final void setSelectable(boolean selectable) {
        if (selectable != this.selectable) {
            this.selectable = selectable;
            onSelectableChanged(this.selectable);
        }
    }

    @Override
    public final void setSelected(boolean selected) {
        if (selected != this.selected) {
            this.selected = selected;
            onSelectedChanged(this.selected);
        }
    }

    public void setShouldShowCancelIcon(boolean isVisible) {
        MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setShouldShowCancelIcon(isVisible);
        }
    }

    public final void setTouchable(boolean touchable) {
        if (touchable != this.touchable) {
            this.touchable = touchable;
            setFocusable(this.touchable && this.enabled);
            onTouchableChanged(this.touchable);
        }
    }

    public void setTransferDisplayOptions(int options) {
        MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setTransferDisplayOptions(options);
        }
    }

    @Override
    public void setTransferInfoText(String infoText) {
        MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setTransferInfoText(infoText);
        }
    }

    @Override
    public void setTransferPercentText(String percentText) {
        MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setTransferPercentText(percentText);
        }
    }

    @Override
    public void setTransferProgressBarColor(int color) {
        MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setTransferProgressBarColor(color);
        }
    }

    @Override
    public void setTransferStatusText(String statusText) {
        MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setTransferStatusText(statusText);
        }
    }

    @Override
    public void setProgressBarVisibility(boolean hidden, boolean animated) {
        // The hidden flag is inverted into hasTransfer, and animated is passed through as the
        // second parameter.
        onTransferStateChanged(!hidden, animated);
    }

    @Override
    public void setOverallProgress(float progress, boolean animated) {
        MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setOverallProgress(progress, animated);
        }
    }
}
