/*
 * Shows a view in a separate panel window placed next to another view on screen, with an optional
 * pointer arrow. The view to display is set with setAnchor or updateAnchor, and the view to place
 * it against is passed to showAtAnchor or showAtPositions, which holds that view only weakly. Both
 * show methods measure the content and compute a screen rectangle in one of two modes. Aligned
 * mode puts a tagged point of the content on a gravity point of the target. The other mode tries
 * sides around the target in turn and clamps the popup to the visible display frame. The container
 * is then added to the window manager under the target's window token; the target's layout changes
 * recompute and update the window, and its detachment, an outside touch or the back key normally
 * dismisses it.
 */
package app.media4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.content.ContextCompat;

import com.altarel.IMP.ui.view.FixedAspectRatioLayout;

import app.resources.DrawableIds;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashSet;

public class AnchoredPopup implements View.OnLayoutChangeListener, View.OnAttachStateChangeListener {

    /**
     * Called from dismiss after the window removal attempt and state reset, and before the target
     * reference is cleared.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Root view of the popup window. It draws the background and the optional arrow, holds a
     * single content view inset by its padding, and turns back-key presses and outside touches
     * into dismiss calls on the enclosing popup.
     */
    private class PopupContainer extends ViewGroup {
        private Drawable arrowDrawable;
        /**
         * One of the SIDE_ constants, naming where the popup sits relative to its target, or -1
         * for no arrow.
         */
        private int arrowSide;
        /**
         * Arrow position along the popup's edge, in pixels from its left or top; onDraw clamps it
         * away from the corners.
         */
        private int arrowOffset;
        /**
         * Extra gap kept between the arrow and the padded corners, 2dp converted to pixels (6px at
         * density 3).
         */
        private int arrowInset;
        private View contentView;
        public PopupContainer(Context context) {
            super(context);
            setBackgroundResource(DrawableIds.popup_background);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            arrowInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        }

        /**
         * Redraws only when the side actually changes.
         */
        public void setArrowSide(int side) {
            if (arrowSide != side) {
                arrowSide = side;
                invalidate();
            }
        }
        /**
         * Replaces the single child; passing null just removes the current one, which dismiss
         * relies on to release the content.
         */
        public void setContentView(View view) {
            if (contentView != view) {
                if (contentView != null)
                    removeView(contentView);
                contentView = view;
                if (contentView != null)
                    addView(contentView);
            }
        }

        public void setArrowOffset(int arrowOffset) {
            if (this.arrowOffset != arrowOffset) {
                this.arrowOffset = arrowOffset;
                invalidate();
            }
        }

        /**
         * Set the arrow resource
         * @param resId the drawable resource ID of the arrow drawable to display
         */
        public void setArrowResource(int resId) {
            arrowDrawable = ContextCompat.getDrawable(getContext(), resId);
            // With a null drawable, willNotDraw lets the framework skip onDraw entirely.
            setWillNotDraw(arrowDrawable == null);
            invalidate();
        }

        /**
         * Dismisses the popup on the back key unless the back key is blocked.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event)
        {
            // Catch back buttons.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // A blocked back key is consumed on both down and up, so nothing else sees it.
                if (blockBackKey)
                    return true;
                // Dismissal uses down/up tracking: a first down press starts tracking, and only a
                // tracked, uncanceled up dismisses, so a back press that began elsewhere doesn't
                // close the popup.
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                // Without a dispatcher state no tracking is possible, so the event gets normal
                // handling.
                if (state == null)
                    return super.dispatchKeyEvent(event);
                else if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    if (state!=null)
                        state.startTracking(event, this);
                    return true;
                } else if(event.getAction() == KeyEvent.ACTION_UP) {
                    if (state != null && state.isTracking(event)
                            && !event.isCanceled()) {
                        dismiss();
                        return true;
                    }
                }
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            // Content added without its own layout params is wrap_content in both directions.
            return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The arrow is centred at (arrowX, arrowY) on the padded edge facing the target, so it
            // is drawn in the padding band; it lies fully inside the view only when that padding
            // is at least the arrow's size.
            Drawable arrow = arrowDrawable;
            if (arrow != null && arrowSide != -1) {
                int arrowWidth = arrow.getIntrinsicWidth();
                int arrowHeight = arrow.getIntrinsicHeight();
                final int arrowHalfWidth = arrowWidth / 2;
                final int arrowHalfHeight = arrowHeight / 2;
                int minX, maxX, arrowX;
                int minY, maxY, arrowY;
                // For top/bottom sides the arrow slides along x. For example, width 300, padding
                // 16, inset 6 and a 30px arrow give minX = maxX = 37, so arrowX stays within
                // 37..263 and an offset of 0 is drawn at 37.
                if (arrowSide == SIDE_TOP || arrowSide == SIDE_BOTTOM) {
                    minX = getPaddingLeft() + arrowInset + arrowHalfWidth;
                    maxX = getPaddingRight() + arrowInset + arrowHalfWidth;
                    arrowX = Math.max(Math.min(arrowOffset, getWidth() - maxX), minX);
                    // SIDE_BOTTOM means the popup sits below the target, so the arrow goes in the
                    // top padding; SIDE_TOP puts it in the bottom padding.
                    if (arrowSide == SIDE_BOTTOM) {
                        arrowY = getPaddingTop() - arrowHalfHeight;
                    } else {
                        arrowY = getHeight() - getPaddingBottom() + arrowHalfHeight;
                    }
                } else {
                    minY = getPaddingTop() + arrowInset + arrowHalfHeight;
                    maxY = getPaddingBottom() + arrowInset + arrowHalfHeight;
                    // SIDE_RIGHT puts the arrow in the left padding, SIDE_LEFT in the right
                    // padding.
                    arrowX = arrowSide == SIDE_RIGHT ? getPaddingLeft() - arrowHalfWidth
                            : getWidth() - getPaddingRight() + arrowHalfWidth;
                    arrowY = Math.max(Math.min(arrowOffset, getHeight() - maxY), minY);
                }
                // Rotation is about the arrow's centre and is undone by restore, so later drawing
                // is unaffected. The drawable is used in its own orientation for SIDE_BOTTOM and
                // turned 180, 90 or 270 degrees for top, right and left.
                canvas.save();
                switch (arrowSide) {
                    case SIDE_TOP:
                        minY = arrowY - arrowHalfHeight;
                        canvas.rotate(180, arrowX, arrowY);
                        arrow.setBounds(arrowX - arrowHalfWidth, minY, arrowX - arrowHalfWidth
                                + arrowWidth, minY + arrowHeight);
                        arrow.draw(canvas);
                        break;
                    case SIDE_RIGHT:
                        minX = arrowX - arrowHalfWidth;
                        canvas.rotate(90, arrowX, arrowY);
                        arrow.setBounds(minX, arrowY - arrowHalfHeight, minX + arrowWidth,
                                arrowY - arrowHalfHeight + arrowHeight);
                        arrow.draw(canvas);
                        break;
                    case SIDE_LEFT:
                        minX = arrowX - arrowHalfWidth;
                        canvas.rotate(270, arrowX, arrowY);
                        arrow.setBounds(minX, arrowY - arrowHalfHeight, minX + arrowWidth,
                                arrowY - arrowHalfHeight + arrowHeight);
                        arrow.draw(canvas);
                        break;
                    case SIDE_BOTTOM:
                        minY = arrowY - arrowHalfHeight;
                        arrow.setBounds(arrowX - arrowHalfWidth, minY, arrowX - arrowHalfWidth
                                + arrowWidth, minY + arrowHeight);
                        arrow.draw(canvas);
                        break;
                }
                canvas.restore();
            }
        }

        /**
         * Reports the popup to accessibility services as a FixedAspectRatioLayout.
         */
        @Override
        public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
            super.onInitializeAccessibilityEvent(event);
            event.setClassName(FixedAspectRatioLayout.class.getName());
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(FixedAspectRatioLayout.class.getName());
        }

        /**
         * Places the content at the top-left padding corner at its measured size; the container's
         * own bounds passed in are not used for positioning.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right,
                                int bottom) {
            View contentView = this.contentView;
            if (contentView != null) {
                left = getPaddingLeft();
                top = getPaddingTop();
                contentView.layout(left, top, left + contentView.getMeasuredWidth(), top
                        + contentView.getMeasuredHeight());
            }
        }

        /**
         * Measures the content against the parent specs minus padding, then sizes the container as
         * content plus padding. The content's too-small state is passed through for both axes.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int state = 0, width = 0, height = 0;
            View contentView = this.contentView;
            if (contentView != null) {
                LayoutParams clayoutParams = contentView.getLayoutParams();
                int wpadding = getPaddingLeft() + getPaddingRight();
                int hpadding = getPaddingTop() + getPaddingBottom();

                int cwidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, wpadding, clayoutParams.width);
                int cheightSpec = ViewGroup.getChildMeasureSpec(heightMeasureSpec, hpadding, clayoutParams.height);

                contentView.measure(cwidthSpec, cheightSpec);

                state = (state | contentView.getMeasuredState());
                height = (contentView.getMeasuredHeight() + hpadding);
                width = (contentView.getMeasuredWidth() + wpadding);
            }
            setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, state),
                    resolveSizeAndState(height, heightMeasureSpec, (state << View.MEASURED_HEIGHT_STATE_SHIFT)));
        }

        /**
         * A down outside the view's bounds is always consumed but dismisses only when
         * interceptTouch is false. ACTION_OUTSIDE, delivered because the window watches outside
         * touches, always dismisses.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int x = (int)event.getX();
            final int y = (int)event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                    (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())) {
                if (!interceptTouch)
                    dismiss();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                return true;
            } else
                return super.onTouchEvent(event);
        }

        /**
         * Forwards accessibility events to the content view when one is set.
         */
        @Override
        public void sendAccessibilityEvent(int eventType) {
            if (contentView != null)
                contentView.sendAccessibilityEvent(eventType);
            else {
                super.sendAccessibilityEvent(eventType);
            }
        }

        /**
         * Children show their pressed state without delay.
         */
        @Override
        public boolean shouldDelayChildPressedState() {
            return false;
        }
    }
    /**
     * Containers currently added to the window manager, shared by all instances: attachToWindow
     * adds to it and dismiss removes from it.
     */
    private final static HashSet<ViewGroup>sHosts = new HashSet<>(2);
    /**
     * View shown inside the popup, set through updateAnchor. Both show methods do nothing while it
     * is null. It is not the view the popup is placed against; that one is anchorRef.
     */
    private View anchor;
    private OnDismissListener dismissListener;
    /**
     * Screen rectangle of the popup window from the last placement pass.
     */
    private Rect popupRect;
    /**
     * Pixel margins kept between the popup and the visible display frame, 24dp each by default.
     */
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;
    private PopupContainer container;
    /**
     * Gap used instead of a margin on sides where the target itself lies within that margin; 0dp
     * by default.
     */
    private int edgeInset;
    /**
     * Target view the popup is placed against, held weakly so the popup doesn't keep it alive;
     * dismiss clears it.
     */
    private WeakReference<View>anchorRef;
    /**
     * Tag of a view inside the content whose gravity point is lined up with the target; null means
     * the content view itself.
     */
    private Object anchorTag;
    private boolean shown;
    /**
     * Pixel shifts added to the computed position. In the side-trying mode, offsetX applies only
     * on left/right sides and offsetY only on top/bottom sides.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Gravity flags choosing which point of the target, and of the tagged content view, line up.
     */
    private int gravity;
    /**
     * Amount by which aligned mode shrinks a clamped rectangle along the clamped axis; 48dp by
     * default.
     */
    private int flipOffset;
    private Context context;
    private WindowManager windowManager;
    /**
     * Token of the target's window used when the popup was added; every updateViewLayout reuses
     * it.
     */
    private IBinder windowToken;
    /**
     * 0 for aligned placement (showAtAnchor); any other value selects the side-trying placement
     * (showAtPositions).
     */
    private int mode;
    /**
     * When true, a down outside the container is consumed without dismissing.
     */
    private boolean interceptTouch = false;
    private boolean blockBackKey = false;
    /**
     * Window animation resource, applied whenever layout params are built.
     */
    private int animationStyle;
    /**
     * Sides tried in order by computeFlippedRect; null after dismiss.
     */
    private byte[]positions;

    /**
     * Unit conversions depend on display density; for example, at density 3 the margins are 72px
     * and flipOffset is 144px.
     */
    public AnchoredPopup(Context context) {
        this.context = context;
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        container = new PopupContainer(context);
        container.setBackgroundResource(DrawableIds.popup_background);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        marginLeft = marginRight = marginTop = marginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                displayMetrics);
        flipOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics);
        edgeInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, displayMetrics);
        popupRect = new Rect();
    }

    /**
     * Places the popup so that the anchor-offset point of the content lands on the gravity point
     * of the target plus the offsets, then clamps it into the available area. The arrow side is
     * left unchanged.
     */
    private Rect computeAlignedRect() {
        final View anchor = getAnchor();
        Rect rect = new Rect();
        int[] clampFlags = new int[1];

        // The container must be measured and laid out at the origin first, because
        // computeAnchorOffset sums child getLeft/getTop values that only exist after layout.
        measureContent(rect);
        container.layout(rect.left, rect.top, rect.right, rect.bottom);

        Point anchorOffset = new Point();
        computeAnchorOffset(anchorTag, gravity, anchorOffset);

        Rect anchorScreenRect = new Rect();
        getAnchorScreenRect(anchor, anchorScreenRect);

        Rect availableRect = new Rect();
        computeAvailableRect(anchor, anchorScreenRect, availableRect);

        int x, y;
        // Example: gravity RIGHT|BOTTOM, target (100,200)-(300,260), anchor offset (50,50) and
        // zero offsets give x = 300 - 50 = 250 and y = 260 - 50 = 210.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                x = anchorScreenRect.left + anchorScreenRect.width() / 2 + offsetX
                        - anchorOffset.x;
                break;
            case Gravity.RIGHT:
                x = anchorScreenRect.right + offsetX - anchorOffset.x;
                break;
            case Gravity.LEFT:
            default:
                x = anchorScreenRect.left + offsetX - anchorOffset.x;
                break;
        }

        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                y = anchorScreenRect.top + anchorScreenRect.height() / 2 + offsetY
                        - anchorOffset.y;
                break;
            case Gravity.BOTTOM:
                y = anchorScreenRect.bottom + offsetY - anchorOffset.y;
                break;
            case Gravity.TOP:
            default:
                y = anchorScreenRect.top + offsetY - anchorOffset.y;
                break;
        }

        rect.offsetTo(x, y);

        int clampDirs = clampRect(rect, availableRect, clampFlags);
        // A clamped rectangle is shortened by flipOffset along the clamped axis. The vertical axis
        // takes precedence when both were clamped.
        if ((clampDirs & CLAMPED_VERTICAL) != 0)
            rect.bottom -= flipOffset;
        else if ((clampDirs & CLAMPED_HORIZONTAL) != 0)
            rect.right -= flipOffset;

        // A clamped rectangle differs from the natural size, so the container is remeasured at
        // exactly that size.
        if (clampDirs != 0) {
            container.measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
        }

        return rect;
    }
    
    /**
     * Tries each side in positions in order. For each, it places the natural-size popup beside the
     * target on that side, aligns it along the other axis by gravity, and clamps it. The first
     * side that needs no truncation wins at once. Otherwise the side with the largest clamped area
     * is used and the container is remeasured to fit. Also sets the arrow side and offset on the
     * container.
     */
    private Rect computeFlippedRect() {
        final View anchor = getAnchor();
        
        Rect rect = new Rect();
        int[] clampFlags = new int[1];

        measureContent(rect);
        container.layout(rect.left, rect.top, rect.right, rect.bottom);

        Point anchorOffset = new Point();
        computeAnchorOffset(anchorTag, gravity, anchorOffset);

        Rect anchorScreenRect = new Rect();
        getAnchorScreenRect(anchor, anchorScreenRect);

        Rect availableRect = new Rect();
        computeAvailableRect(anchor, anchorScreenRect, availableRect);

        int clampDirs, maxArea = 0, maxClampDirs = 0, maxClampOffset = 0;
        // If no candidate has a positive area, bestSide stays -1 and an empty rectangle is
        // returned, so no arrow is drawn.
        byte bestSide = -1;
        Rect bestRect = new Rect();

        for (int i = 0; i < positions.length; i++) {
            Rect testRect = new Rect(rect);

            int x = 0, y = 0;
            // Only the coordinate on the side's own axis is set here; the gravity switch below
            // sets the other one.
            switch (positions[i]) {
                case SIDE_LEFT:
                    x = anchorScreenRect.left - testRect.width() + offsetX;
                    break;
                case SIDE_RIGHT:
                    x = anchorScreenRect.right + offsetX;
                    break;
                case SIDE_BOTTOM:
                    y = anchorScreenRect.bottom + offsetY;
                    break;
                case SIDE_TOP:
                default:
                    y = anchorScreenRect.top - testRect.height() + offsetY;
                    break;
            }
            // clampFlags[0] starts as the arrow's offset into the popup at the target's start,
            // centre or end. For example, CENTER_HORIZONTAL with a 200px popup gives 100, the
            // popup's middle, which lines up with the target's middle.
            if (positions[i] == SIDE_BOTTOM || positions[i] == SIDE_TOP) {
                switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL:
                        x = anchorScreenRect.left + (anchorScreenRect.width() - testRect.width()) / 2;
                        clampFlags[0] = testRect.width() / 2;
                        break;
                    case Gravity.RIGHT:
                        x = anchorScreenRect.right - testRect.width();
                        clampFlags[0] = testRect.width();
                        break;
                    case Gravity.LEFT:
                    default:
                        x = anchorScreenRect.left;
                        clampFlags[0] = 0;
                        break;
                }
            } else {
                switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.CENTER_VERTICAL:
                        y = anchorScreenRect.top + (anchorScreenRect.height() - testRect.height()) / 2;
                        clampFlags[0] = testRect.height() / 2;
                        break;
                    case Gravity.BOTTOM:
                        y = anchorScreenRect.bottom - testRect.height();
                        clampFlags[0] = testRect.height();
                        break;
                    case Gravity.TOP:
                    default:
                        y = anchorScreenRect.top;
                        clampFlags[0] = 0;
                        break;
                }
            }
            testRect.offset(x, y);

            // The pre-clamp corner is recorded so that the shift on the other axis can be removed
            // from the arrow offset.
            int startX = testRect.left, startY = testRect.top;
            clampDirs = clampRect(testRect, availableRect, clampFlags);
            // Keep only the shift along the arrow's own axis in the arrow offset.
            if (positions[i] == SIDE_BOTTOM || positions[i] == SIDE_TOP)
                clampFlags[0] -= startY - testRect.top;
            else
                clampFlags[0] -= startX - testRect.left;
            // A candidate with no truncation may still have been shifted; the adjusted arrow
            // offset follows that shift.
            if (clampDirs == 0) {
                container.setArrowSide(positions[i]);
                container.setArrowOffset(clampFlags[0]);
                return testRect;
            }
            // Truncation in clampRect reduces area, so the largest area is the side that loses the
            // least content; on ties the earlier side is kept.
            int area = testRect.width() * testRect.height();
            if (area > maxArea) {
                maxArea = area;
                bestRect.set(testRect);
                maxClampDirs = clampDirs;
                maxClampOffset = clampFlags[0];
                bestSide = positions[i];
            }
        }
        // maxClampDirs is nonzero exactly when a best candidate was stored, because only truncated
        // candidates reach this point.
        if (maxClampDirs != 0) {
            int widthSpec, heightSpec;
            // On an axis that wasn't truncated, the container may grow up to the room left from
            // the rectangle's fixed edge; on a truncated axis it is held at exactly the clamped
            // size.
            if((maxClampDirs & CLAMPED_HORIZONTAL) == 0) {
                int mw;
                switch (bestSide) {
                    case SIDE_LEFT:
                        mw = bestRect.right - availableRect.left;
                        break;
                    case SIDE_RIGHT:
                        mw = availableRect.right - bestRect.left;
                        break;
                    case SIDE_TOP:
                    case SIDE_BOTTOM:
                    default:
                        mw = availableRect.width();
                }
                widthSpec = MeasureSpec.makeMeasureSpec(mw, MeasureSpec.AT_MOST);
            } else {
                widthSpec = MeasureSpec.makeMeasureSpec(bestRect.width(), MeasureSpec.EXACTLY);
            }
            if((maxClampDirs & CLAMPED_VERTICAL) == 0) {
                int mh;
                switch (bestSide) {
                    case SIDE_BOTTOM:
                        mh = availableRect.bottom - bestRect.top;
                        break;
                    case SIDE_LEFT:
                    case SIDE_RIGHT:
                        mh = availableRect.height();
                        break;
                    case SIDE_TOP:
                    default:
                        mh = bestRect.bottom - availableRect.top;
                        break;
                }
                heightSpec = MeasureSpec.makeMeasureSpec(mh, MeasureSpec.AT_MOST);
            } else {
                heightSpec = MeasureSpec.makeMeasureSpec(bestRect.height(), MeasureSpec.EXACTLY);
            }
            container.measure(widthSpec, heightSpec);
            // The rectangle takes the measured size, keeping its left and top.
            bestRect.right = bestRect.left + container.getMeasuredWidth();
            bestRect.bottom = bestRect.top + container.getMeasuredHeight();
        }
        container.setArrowSide(bestSide);
        container.setArrowOffset(maxClampOffset);
        return bestRect;
    }
    
    /**
     * Unknown values map to SIDE_BOTTOM, the same as SIDE_TOP.
     */
    private int oppositeSide(int side) {
        switch (side) {
            case SIDE_BOTTOM:
                return SIDE_TOP;
            case SIDE_LEFT:
                return SIDE_RIGHT;
            case SIDE_RIGHT:
                return SIDE_LEFT;
            case SIDE_TOP:
            default:
                return SIDE_BOTTOM;
        }
    }
    /**
     * Returns 0 (SIDE_LEFT) for a vertical side and 1 (SIDE_TOP) for a horizontal one.
     * showAtPositions uses it as the first side on the crossing axis.
     */
    private int getAxisIndex(int side) {
        switch (side) {
            case SIDE_TOP:
            case SIDE_BOTTOM:
                return 0;
            case SIDE_LEFT:
            case SIDE_RIGHT:
            default:
                return 1;
        }
    }
    /**
     * Recomputes the rectangle with the current mode and pushes it to the existing window. It
     * relies on windowToken, so it is meant for the shown state.
     */
    private void updateLayout() {
        updatePopupRect();
        windowManager.updateViewLayout(container, createLayoutParams(windowToken, popupRect));
    }
    private void updatePopupRect() {
        Rect rect;
        if (mode == 0)
            rect = computeAlignedRect();
        else
            rect = computeFlippedRect();
        // Keeps width and height from going negative in the layout params.
        if (rect.left > rect.right)
            rect.right = rect.left;
        if (rect.top > rect.bottom)
            rect.bottom = rect.top;

        popupRect = rect;
    }
    /**
     * Bits returned by clampRect for an axis on which the rectangle had to be truncated, not just
     * shifted.
     */
    private final static int CLAMPED_HORIZONTAL = 2;
    private final static int CLAMPED_VERTICAL = 1;
    // Side of the anchor the popup is placed on; also selects where the arrow is drawn.
    private final static int SIDE_LEFT = 0;
    private final static int SIDE_TOP = 1;
    private final static int SIDE_RIGHT = 2;
    private final static int SIDE_BOTTOM = 3;
    /**
     * Moves rect inside availableRect: it shifts first, then truncates bottom or right if the
     * rectangle is still too large. The shift is added to clampOffset[0], plus for a move up or
     * left and minus for down or right, so an offset from the rectangle's left or top keeps
     * pointing at the same screen spot. For example, with available x 24..1056, rect 900..1200
     * moves left by 144 and adds 144. A 1100px rect moves left, then right to 24, then is cut at
     * 1056 and flagged CLAMPED_HORIZONTAL.
     */
    private int clampRect(Rect rect, Rect availableRect, int[]clampOffset) {
        int clampDirs = 0;
        int delta;
        if (rect.bottom > availableRect.bottom) {
            delta = rect.bottom - availableRect.bottom;
            rect.offset(0, -delta);
            clampOffset[0] += delta;
        }
        if (rect.top < availableRect.top) {
            delta = availableRect.top - rect.top;
            rect.offset(0, delta);
            clampOffset[0] -= delta;
        }
        if (rect.bottom > availableRect.bottom) {
            rect.bottom = availableRect.bottom;
            clampDirs |= CLAMPED_VERTICAL;
        }
        if (rect.right > availableRect.right) {
            delta = rect.right - availableRect.right;
            rect.offset(-delta, 0);
            clampOffset[0] += delta;
        }
        if (rect.left < availableRect.left) {
            delta = availableRect.left - rect.left;
            rect.offset(delta, 0);
            clampOffset[0] -= delta;
        }
        if (rect.right > availableRect.right) {
            rect.right = availableRect.right;
            clampDirs |= CLAMPED_HORIZONTAL;
        }
        return clampDirs;
    }
    
    /**
     * Clears the focus, touch and input-method flags so the popup window can take focus and
     * touches, which the container's key and touch handling rely on. It then sets outside-touch
     * watching and screen-coordinate layout without limits.
     */
    private int adjustFlags(int flags) {
        int NORMAL_WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        int CLEAR = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
        ;
        return (flags & ~CLEAR) | NORMAL_WINDOW_FLAGS;
    }

    /**
     * Builds a window at the exact popup rectangle in screen coordinates (top-left gravity), as a
     * panel attached to the window of the given token.
     */
    private WindowManager.LayoutParams createLayoutParams(IBinder token, Rect popupRect) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = popupRect.left;
        layoutParams.y = popupRect.top;
        layoutParams.width = popupRect.width();
        layoutParams.height = popupRect.height();
        // Drawable opacity values are PixelFormat constants, so a translucent background gets a
        // translucent window.
        layoutParams.format = container.getBackground().getOpacity();
        layoutParams.flags = adjustFlags(layoutParams.flags);
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.token = token;
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        layoutParams.setTitle("Popup:" + Integer.toHexString(hashCode()));
        layoutParams.windowAnimations = animationStyle;
        layoutParams.packageName = context.getPackageName();
        return layoutParams;
    }
    
    /**
     * Adds the popup window under the target's window token. It registers this object on the
     * target so the target's layout changes reposition the popup and its detachment dismisses it.
     * shown and windowToken are set before addView.
     */
    private void attachToWindow(View content, Rect popupRect) {
        IBinder token = content.getWindowToken();

        WindowManager.LayoutParams layoutParams = createLayoutParams(token, popupRect);
        shown = true;
        windowToken = token;

        container.setFitsSystemWindows(false);

        sHosts.add(container);
        windowManager.addView(container, layoutParams);
        content.addOnLayoutChangeListener(this);
        content.addOnAttachStateChangeListener(this);
    }
    
    /**
     * Measures the container with unspecified specs to get its natural size, then writes that size
     * into rect at the origin.
     */
    private void measureContent(Rect rect) {
        PopupContainer container = this.container;
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        container.measure(widthMeasureSpec, heightMeasureSpec);

        int width = container.getMeasuredWidth();
        int height = container.getMeasuredHeight();

        rect.top = 0;
        rect.left = 0;
        rect.right = width;
        rect.bottom = height;
    }
    private void setAnchorView(View view) {
        anchorRef = new WeakReference<View>(view);
    }

    /**
     * Gives the visible part of the target in screen coordinates: its visible rect relative to the
     * root is shifted by the root's screen location, matching the screen-based x/y of the window
     * params.
     */
    private void getAnchorScreenRect(View anchor, Rect rect) {
        View rootView = anchor.getRootView();
        int[] tmp = new int[2];

        anchor.getGlobalVisibleRect(rect);
        rootView.getLocationOnScreen(tmp);
        rect.offset(tmp[0], tmp[1]);
    }
    /**
     * Starts from the target window's visible display frame inset by the margins. On any side
     * where the target reaches past that margin line, edgeInset replaces the margin so the popup
     * can sit beside it; for example, frame top 0, marginTop 72 and target top 40 give a top of 0
     * + edgeInset. A crossed rectangle finally collapses to zero size.
     */
    private void computeAvailableRect(View anchor, Rect anchorScreenRect, Rect availableRect) {
        anchor.getWindowVisibleDisplayFrame(availableRect);
        int top = availableRect.top + marginTop;
        int left = availableRect.left + marginLeft;
        int bottom = availableRect.bottom - marginBottom;
        int right = availableRect.right - marginRight;

        availableRect.top = top;
        availableRect.left = left;
        availableRect.bottom = bottom;
        availableRect.right = right;

        if (top > anchorScreenRect.top)
            availableRect.top = top - marginTop + edgeInset;
        if (left > anchorScreenRect.left)
            availableRect.left = left - marginLeft + edgeInset;
        if (right < anchorScreenRect.right)
            availableRect.right = right + marginRight - edgeInset;
        if (bottom < anchorScreenRect.bottom)
            availableRect.bottom = bottom + marginBottom - edgeInset;
        if (availableRect.bottom < availableRect.top)
            availableRect.bottom = availableRect.top;
        if (availableRect.right < availableRect.left)
            availableRect.right = availableRect.left;
    }

    /**
     * Compute the offset from the top left corner of the anchor view
     * @param anchorTag the tag value to retrieve the anchor view from the anchor
     * @param gravity the alignment of the anchor and popup: left, right, center, bottom, top
     */
    private void computeAnchorOffset(Object anchorTag, int gravity, Point out) {
        // Walks from the tagged view up through its parents to the container, summing
        // getLeft/getTop, so the result is that view's gravity point in container coordinates. The
        // container must be laid out. Example: a 40x30 tagged view at (10,20) in content placed at
        // padding (16,16), with RIGHT|BOTTOM gravity, gives (66,66). Vertical TOP or no vertical
        // gravity gives 0.
        View tmp;
        {
            View anchor = this.anchor;
            tmp = (anchorTag != null) ? anchor.findViewWithTag(anchorTag) : anchor;
        }
        int ox = 0, oy = 0;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                ox = tmp.getWidth() / 2;
                break;
            case Gravity.RIGHT:
                ox = tmp.getWidth();
                break;
            case Gravity.LEFT:
            default:
                ox = 0;
                break;
        }
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                oy = tmp.getHeight() / 2;
                break;
            case Gravity.BOTTOM:
                oy = tmp.getHeight();
                break;
            case Gravity.TOP:
            default:
        }

        while (tmp != container) {
            ox += tmp.getLeft();
            oy += tmp.getTop();
            tmp = (View)tmp.getParent();
        }
        out.x = ox;
        out.y = oy;
    }

    /**
     * Returns the shared set itself, so callers see later additions and removals.
     */
    public static HashSet<ViewGroup> getActiveHosts() {
        return sHosts;
    }
    public Context getContext2() {
        return context;
    }

    public void setArrowResource(int resId) {
        container.setArrowResource(resId);
    }
    public void setBackgroundResource(int resId) {
        container.setBackgroundResource(resId);
    }

    /**
     * True from attachToWindow until dismiss.
     */
    public boolean isShowing() {
        return shown;
    }

    /**
     * Takes pixels and is read at the next placement, so a popup already shown moves only when it
     * is next laid out again.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        this.marginLeft = left;
        this.marginTop = top;
        this.marginRight = right;
        this.marginBottom = bottom;
    }

    /**
     * Tries position0, then its opposite, then the two sides of the crossing axis; for example,
     * SIDE_TOP gives TOP, BOTTOM, LEFT, RIGHT and SIDE_LEFT gives LEFT, RIGHT, TOP, BOTTOM. Does
     * nothing while shown or while no content view is set. anchorTag keeps its previous value.
     */
    public void showAtPositions(View anchor, int position0, int offX, int offY, int gravity) {
        if(anchor == null)
            throw new IllegalArgumentException();

        if (!isShowing() && this.anchor != null) {
            setAnchorView(anchor);

            offsetX = offX;
            offsetY = offY;
            this.gravity = gravity;

            mode = 1;
            positions = new byte[4];
            positions[0] = (byte)position0;
            positions[1] = (byte)oppositeSide(position0);
            positions[2] = (byte)getAxisIndex(position0);
            positions[3] = (byte)oppositeSide(positions[2]);

            // The arrow is cleared before placement; computeFlippedRect then sets the side it
            // chose.
            container.setArrowSide(-1);
            container.setContentView(this.anchor);

            updatePopupRect();
            attachToWindow(anchor, popupRect);
        }
    }

    /**
     * Aligned placement: the gravity point of the tagged content view is put on the matching point
     * of the target, shifted by offX/offY. No arrow is drawn because the side stays -1.
     */
    public void showAtAnchor(View anchor, int offX, int offY, int gravity, Object anchorTag) {
        if(anchor == null)
            throw new IllegalArgumentException();

        if (!isShowing() && this.anchor != null) {
            setAnchorView(anchor);
            offsetX = offX;
            offsetY = offY;
            this.gravity = gravity;
            this.anchorTag = anchorTag;

            mode = 0;
            container.setArrowSide(-1);
            container.setContentView(this.anchor);

            updatePopupRect();
            attachToWindow(anchor, popupRect);
        }
    }

    /**
     * Sets the content view and its tag; tags are compared by reference. While shown, a new
     * content view is swapped in at once and either change triggers a relayout. While hidden, the
     * values are only stored for the next show.
     */
    public void updateAnchor(View anchor, Object tag) {
        boolean lc = false;
        if (anchorTag != tag) {
            anchorTag = tag;
            lc = true;
        }
        if (this.anchor != anchor) {
            this.anchor = anchor;
            if (shown) {
                container.setContentView(anchor);
                lc = true;
            }
        }

        if (lc && shown)
            updateLayout();
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setBlockBackKey(boolean blockBackKey) {
        this.blockBackKey = blockBackKey;
    }

    /**
     * Any layout pass of the current target recomputes and updates the window position.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (v == getAnchor())
            updateLayout();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    /**
     * Detachment of the target dismisses the popup, so the popup never outlives the target's
     * window.
     */
    @Override
    public void onViewDetachedFromWindow(View v) {
        if (v == getAnchor())
            dismiss();
    }

    /**
     * The target is read before the finally block clears anchorRef, so its listeners can still be
     * removed. The finally block resets state even if removeViewImmediate throws, and the listener
     * is notified after the content view has been detached.
     */
    public void dismiss() {
        if (shown) {
            View anchor = getAnchor();
            PopupContainer container = this.container;
            try {
                sHosts.remove(container);
                windowManager.removeViewImmediate(container);
            } finally {
                shown = false;
                windowToken = null;
                positions = null;

                container.setContentView(null);
                if (anchor != null) {
                    anchor.removeOnLayoutChangeListener(this);
                    anchor.removeOnAttachStateChangeListener(this);
                }
                if (dismissListener != null)
                    dismissListener.onDismiss();
                anchorRef = null;
            }
        }
    }

    /**
     * Changes only the content view, keeping the current tag.
     */
    public void setAnchor(View anchor) {
        updateAnchor(anchor, anchorTag);
    }

    public void setInterceptTouch(boolean interceptTouch) {
        this.interceptTouch = interceptTouch;
    }

    /**
     * Null before any show, after dismiss, or once the weakly held target has been collected.
     */
    public View getAnchor() {
        Reference<View> ref = anchorRef;
        return ref != null ? ref.get() : null;
    }

    /**
     * Takes effect the next time layout params are built, on show or relayout.
     */
    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }
}
