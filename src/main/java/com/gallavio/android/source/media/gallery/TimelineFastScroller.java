/*
 * Fast scroller for a RecyclerView whose handle wrapper is shown only when the content is more
 * than twice the list's height, and whose indicators appear on fast scrolls and hide after a
 * delay. Touches arrive through dispatchTouchEvent, which clamps each event to the track and
 * accepts a gesture only if its down event lands on the handle. Moves and ups are then forwarded
 * to the handle's listener, which scrolls the list. The scroll listener and the touch listener
 * share the same show and hide runnables, so either one can cancel a hide the other queued.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

public class TimelineFastScroller
        extends GalleryFastScroller {
    /**
     * Stored as a field because removeCallbacks matches by instance; each fast scroll and each
     * touch move removes this exact runnable before any repost.
     */
    private final Runnable hideTask = () -> onHideTimeout();

    private final Runnable showTask = this::showIndicator;

    private final LinearLayout scrollHandleWrapper;


    public TimelineFastScroller(Context context) {
        super(context);

        // ClipDrawable levels run from 0 to 10000, so level 9000 draws the left 90% of the handle
        // background and clips the rest.
        Drawable mask = new ClipDrawable(getResources().getDrawable(R.drawable.timeline_scroll_handle_background), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        mask.setLevel(9000);
        scrollHandle.setBackground(mask);
        scrollHandle.setOnTouchListener(new ScrollHandleTouchListener());

        scrollHandleWrapper = findViewById(R.id.timeline_scroll_handle_wrapper);

        // Touch events are handled by dispatchTouchEvent and the scroll handle listener
        setOnTouchListener(null);

        this.setVisibility(View.VISIBLE);
    }

    static Runnable getShowTask(TimelineFastScroller scroller) {
        return scroller.showTask;
    }

    static Runnable getHideTask(TimelineFastScroller scroller) {
        return scroller.hideTask;
    }

    private void updateScrollHandleVisibility() {
        if (recyclerView != null) {
            // The wrapper shows only when the scroll range exceeds twice the height; a 1000 px
            // list needs more than 2000 px of content, otherwise it is GONE. Nothing happens
            // before setRecyclerView.
            if (recyclerView.computeVerticalScrollRange() > recyclerView.getHeight() * 2) {
                scrollHandleWrapper.setVisibility(View.VISIBLE);
            } else {
                scrollHandleWrapper.setVisibility(View.GONE);
            }
        }
    }

    private boolean isTouchOnHandle(MotionEvent event) {
        // The event is shifted by the wrapper's offset before testing the handle's hit rect: a
        // touch at y=500 with the wrapper at y=300 is tested at y=200.
        Rect sRect = new Rect();
        scrollHandle.getHitRect(sRect);
        return sRect.contains((int) (event.getX() - getScrollBucket().getX()), (int) (event.getY() - getScrollBucket().getY()));
    }

    private void onHideTimeout() {
        hideSectionIndicator();
        hideIndicator();
    }

    private MotionEvent clampEventToTrack(MotionEvent event) {
        // Subtracting half the handle height centers the handle on the finger, then y is limited
        // to the track: y=40 with a 60 px handle gives 10, and y=20 gives -10, which is raised to
        // the track top. x is unchanged.
        float y = event.getY() - scrollHandle.getHeight() / 2;
        if (y < trackView.getTop()) {
            y = trackView.getTop();
        } else if (y > trackView.getBottom()) {
            y = trackView.getBottom();
        }
        return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getX(), y, event.getMetaState());
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.lay_timeline_fastscroller;
    }

    @Override
    protected View getScrollBucket() {
        return scrollHandleWrapper;
    }

    @Override
    protected void refreshIndicators() {
        showSectionIndicator();
    }

    @Override
    public void onScrollStateChanged(int newState) {
        // Other states leave the section indicator as it is; notifyPositionChanged runs for every
        // state.
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                hideSectionIndicator();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING:
                showSectionIndicator();
                break;
        }

        notifyPositionChanged();
    }

    @Override
    public void setRecyclerView(@NonNull RecyclerView rv) {
        super.setRecyclerView(rv);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only scrolls over 10 px per callback count. The show task is posted only when
                // alpha is exactly 0, so a partly faded scroller is not reshown.
                if (Math.abs(dy) > 10) {
                    // Show the scroller on fast scrolls and hide it 2 seconds after the last one
                    if (Float.compare(getAlpha(), 0) == 0) {
                        post(getShowTask(TimelineFastScroller.this));
                    }
                    removeCallbacks(getHideTask(TimelineFastScroller.this));
                    postDelayed(getHideTask(TimelineFastScroller.this), 2000);
                }
            }
        });

        // Rechecks handle visibility on every layout pass, so changes in content height are picked
        // up.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> updateScrollHandleVisibility());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Clamp the event to the track, a gesture is accepted only if it starts on the scroll handle
        MotionEvent e = clampEventToTrack(event);

        // getAction is compared unmasked. Returning false for a down event that misses the handle
        // makes the framework withhold the rest of that gesture from this view. Other actions,
        // such as CANCEL, are consumed and do nothing.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return isTouchOnHandle(e);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                return scrollHandle.dispatchTouchEvent(e);
            default:
                return true;
        }
    }

    /**
     * On release, the hide task is posted at once when handleTouch returns true and after 2000 ms
     * otherwise. On move, it reshows a fully transparent scroller, cancels pending hides and
     * scrolls to the touch position. Returns true for every action.
     */
    private class ScrollHandleTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (handleTouch(event)) {
                        post(getHideTask(TimelineFastScroller.this));
                    } else {
                        postDelayed(getHideTask(TimelineFastScroller.this), 2000);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Float.compare(getAlpha(), 0) == 0) {
                        post(getShowTask(TimelineFastScroller.this));
                    }
                    removeCallbacks(getHideTask(TimelineFastScroller.this));
                    scrollToFraction(touchFraction(event), true);
            }
            return true;
        }
    }
}
