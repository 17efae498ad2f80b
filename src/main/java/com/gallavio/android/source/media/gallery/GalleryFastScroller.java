/*
 * Extends a vertical fast scroller for the gallery grid. Dragging the handle turns the touch into
 * a fraction, which becomes an adapter position rounded down to the start of a row, and the list
 * jumps there. Two calculators hold the track bounds and are always rebuilt together by
 * applyTrackRange: first from the bar and view bottoms, and later, once the handle is laid out,
 * with the host toolbar's height taken off. Each position change ticks scrollRelay. While the view
 * is attached, a throttled subscription looks up the first visible item's section label and shows
 * it in the title indicator. The scroller fades in on touch or scroll and fades out when the touch
 * ends or scrolling goes idle.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import bounds.TrackBounds;

import com.gallavio.util.RxUtils;
import com.jakewharton.rxrelay3.PublishRelay;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import position.HandlePositionCalculator;

import progress.LinearScrollProgressCalculator;
import progress.TouchScrollProgressCalculator;

import app.gallery.ItemSectionProvider;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class GalleryFastScroller extends VerticalRecyclerViewFastScroller {

    /**
     * Set by setRecyclerView. Until then scrollToFraction returns early and the touch listener
     * ignores moves.
     */
    protected RecyclerView recyclerView;
    /**
     * This and handlePositionCalculator are built from the same TrackBounds, so the
     * touch-to-progress mapping and the handle placement share one track.
     */
    private LayoutScrollProgressCalculator progressCalculator;
    private GalleryTitleSectionIndicator sectionIndicator;
    /**
     * Gates only showSectionIndicator. hideSectionIndicator ignores it.
     */
    private boolean sectionIndicatorShown;
    private FastScrollerContainer fastScrollerContainer;

    private HandlePositionCalculator handlePositionCalculator;
    /**
     * Running averages read and updated by computeScrollFraction. They are seeded in
     * setRecyclerView from the list's current offset and range.
     */
    private float scrollOffsetAverage;
    private float scrollRangeAverage;

    /**
     * Ticks whenever the scroll position changes. Ticks are throttled to one every 200 ms and
     * dropped until a section indicator is set. The label lookup and the text update both run on
     * the main thread.
     */
    private PublishRelay<Unit> scrollRelay = PublishRelay.create();
    /**
     * Non-null only between attach and detach.
     */
    private Disposable scrollDisposable;

    /**
     * Starts at getStartAlpha (0 here), so the bar stays invisible until its first fade-in.
     * Clipping is turned off so children may draw outside this view's bounds.
     */
    public GalleryFastScroller(Context context) {
        super(context);
        setOnTouchListener(new ScrollTouchListener());
        setAlpha(getStartAlpha());
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new subscription is made on each attach. Ticks sent while detached reach no subscriber
        // and are lost, because a PublishRelay keeps no backlog. Example: ten ticks inside one 200
        // ms window give a single lookup, for the last tick.
        scrollDisposable = scrollRelay
                .throttleLast(200, TimeUnit.MILLISECONDS)
                .filter(this::hasSectionIndicator)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapMaybe(this::loadCurrentSection)
                .subscribe(this::updateSectionText, RxUtils.logError);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposing stops any further label lookups and text updates once the view leaves the
        // window.
        if (scrollDisposable != null) {
            scrollDisposable.dispose();
            scrollDisposable = null;
        }
        super.onDetachedFromWindow();
    }

    private boolean canShowIndicator() {
        return true;
    }

    private boolean canHideIndicator() {
        return true;
    }

    private boolean hasSectionIndicator(Unit ignored) throws Throwable {
        return sectionIndicator != null;
    }

    /**
     * Runs on the main thread because of the earlier observeOn, and it reads the layout manager
     * and the adapter.
     */
    private MaybeSource<ItemSectionProvider.SectionLabel> loadCurrentSection(Unit ignored) throws Throwable {
        return RxUtils.nullableToMaybe(getFirstVisibleSection());
    }

    @Override
    protected void onCreateScrollProgressCalculator() {
        // Builds the calculators from the initial range. onSizeChanged later replaces it with the
        // toolbar-aware range.
        TrackBounds range = computeInitialTrackRange();
        applyTrackRange(range);
    }

    private void setBucketPosition(float position) {
        getScrollBucket().setY(position);
    }

    private ItemSectionProvider.SectionLabel getFirstVisibleSection() {
        final int firstVisibleItemPosition = getMinFirstFullyVisiblePosition();
        // The adapter must implement ItemSectionProvider, or this cast throws.
        return ((ItemSectionProvider) recyclerView.getAdapter())
                .getSection(firstVisibleItemPosition);
    }

    /**
     * A null label hides the title rather than leaving stale text.
     */
    private void updateSectionText(ItemSectionProvider.SectionLabel label) {
        if (sectionIndicator != null) {
            if (label != null) {
                sectionIndicator.setSection(label.toString());
            } else {
                sectionIndicator.hideTitle();
            }
        }
    }

    @Override
    public void moveHandleToPosition(float fraction) {
        // Negative fractions, and calls made before any track range exists, leave the handle where
        // it is.
        if (handlePositionCalculator != null && fraction >= 0) {
            setBucketPosition(handlePositionCalculator.getPosition(fraction));
        }
    }

    public void setFastScrollerContainer(FastScrollerContainer fastScrollerContainer) {
        this.fastScrollerContainer = fastScrollerContainer;
    }

    @Override
    public void setRecyclerView(RecyclerView recyclerView) {
        super.setRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Seeding with the current values keeps the first smoothed fraction from being pulled
        // toward zero.
        scrollOffsetAverage = recyclerView.computeVerticalScrollOffset();
        scrollRangeAverage = recyclerView.computeVerticalScrollRange();
    }

    protected View getScrollBucket() {
        return scrollHandle;
    }

    // Track from the top of the bar down to the lower of the bar and view bottoms, minus the handle.
    private TrackBounds computeInitialTrackRange() {
        // Example: a track bottom of 1200, a view bottom of 1100 and an 80 px handle give 1100 -
        // 80 - 10 = 1010.
        int bottom = Math.min(trackView.getBottom(), getBottom()) - scrollHandle.getHeight() - 10;
        return new TrackBounds(trackView.getTop(), bottom);
    }

    // Track from the top of the bar down to the view bottom, minus the handle and the toolbar.
    private TrackBounds computeTrackRange() {
        // Example: a view bottom of 1100, an 80 px handle and a 56 px toolbar give 1100 - 10 - 80
        // - 56 = 954.
        float bottom = getBottom() - 10 - scrollHandle.getHeight();
        if (fastScrollerContainer != null) {
            View toolbarView = fastScrollerContainer.getToolbarView();
            if (toolbarView != null) {
                bottom -= (float) toolbarView.getHeight();
            }
        }
        return new TrackBounds(trackView.getTop(), bottom);
    }

    private void applyTrackRange(TrackBounds range) {
        // Replacing the calculator means getScrollProgressCalculator returns the new one from the
        // next touch on.
        progressCalculator = new LayoutScrollProgressCalculator(range);
        handlePositionCalculator = new HandlePositionCalculator(range);
    }

    @Override
    protected TouchScrollProgressCalculator getScrollProgressCalculator() {
        return progressCalculator;
    }

    /**
     * Protected so a subclass can start at another alpha. The constructor applies it once.
     */
    protected float getStartAlpha() {
        return 0f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A real height change after the first layout rebuilds the track from the initial range
        // and shifts the handle by the size of the change. Otherwise, including the first pass
        // where oldh is 0, the track is recomputed with the toolbar once the handle next lays out.
        if (oldh != h && oldh != 0) {
            onCreateScrollProgressCalculator();
            moveScrollBucket(oldh - h);
        } else {
            scrollHandle.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    applyTrackRange(computeTrackRange());
                    // Removing itself makes this a one-shot recalculation. Without it, every later
                    // handle layout would rebuild both calculators.
                    scrollHandle.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    private void moveScrollBucket(float delta) {
        // Only the size of the change is used. A shrink or a growth of 50 px both move the bucket
        // up by 50 px, unless it is clamped to the top or bottom of the track.
        float scrollBucketTop = Math.abs(delta);
        float scrollBucketNewTop = getScrollBucket().getY() - scrollBucketTop;
        float scrollBucketBottom = scrollBucketNewTop + getScrollBucket().getHeight();
        // Clamp example: with the handle at Y 400, a delta of 50 and a track top of 360, the new
        // top of 350 is below the minimum, so the handle is placed at 360.
        if (scrollBucketNewTop < trackView.getTop()) {
            setBucketPosition(trackView.getTop());
        } else if (scrollBucketBottom > trackView.getBottom()) {
            setBucketPosition(trackView.getBottom() - getScrollBucket().getHeight());
        } else {
            setBucketPosition(scrollBucketNewTop);
        }
    }

    private int getMinFirstFullyVisiblePosition() {

        //This method need to return the first visible item so the return assures that the correct value is returned
        int minFirstVisibleItemPosition = Integer.MAX_VALUE;
        // Reduces to one adapter position. For a staggered grid it takes the smallest
        // first-visible position across all spans, and for grid and linear managers the single
        // first-visible position. Any other manager leaves Integer.MAX_VALUE.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] firstVisibleItems = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
            for (int firstVisibleItem : firstVisibleItems) {
                if (firstVisibleItem < minFirstVisibleItemPosition) {
                    minFirstVisibleItemPosition = firstVisibleItem;
                }
            }
        } else if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            minFirstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            minFirstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
        }
        return minFirstVisibleItemPosition;
    }

    private int computeSpanCount(RecyclerView rv) {
        // Linear managers and any other manager count as a single span.
        int spanCount = 1;
        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        }
        return spanCount;
    }

    private int getPositionForFraction(float fraction, int spanCount) {
        // Rounds down to the first cell of a row. Example: 100 items, fraction 0.37 and 3 spans
        // give 37, then 36.
        int targetIndex = (int) (recyclerView.getAdapter().getItemCount() * fraction);
        targetIndex = (targetIndex / spanCount) * spanCount;
        // A fraction of 1 would point one past the end. Example: 100 items, 4 spans and a fraction
        // of 1.0 give 100, which is stepped back to 99.
        if (targetIndex == recyclerView.getAdapter().getItemCount()) {
            targetIndex--;
        }
        return targetIndex;
    }

    @Override
    public void scrollToFraction(float fraction, boolean immediate) {
        if (recyclerView == null) {
            return;
        }
        final int spanCount = computeSpanCount(recyclerView);
        int targetIndex = getPositionForFraction(fraction, spanCount);
        recyclerView.scrollToPosition(targetIndex);
        // After the jump, a relay tick queues a section lookup and both indicators are shown
        // again.
        notifyPositionChanged();
        refreshIndicators();
    }

    // Offset and range are smoothed with running averages before computing the fraction.
    private float computeScrollFraction(RecyclerView rv, int spanCount) {
        // Each call moves each average halfway toward the new value. Example with one span: an
        // offset average of 0, a new offset of 400, a range of 2000 held steady and an extent of
        // 1000 give 200 / (2000 - 1000) = 0.2.
        float scrollOffset = rv.computeVerticalScrollOffset() * spanCount;
        float scrollExtent = rv.computeVerticalScrollExtent() * spanCount;
        float scrollRange = rv.computeVerticalScrollRange() * spanCount;
        return (scrollOffsetAverage = (scrollOffsetAverage + scrollOffset) / 2)
                / ((scrollRangeAverage = (scrollRangeAverage + scrollRange) / 2) - scrollExtent);
    }


    public void onScrollStateChanged(int newState) {
        // Dragging or settling shows the title and fades the bar in, and idle hides both. Every
        // state, including ones not listed, still ticks the relay.
        switch (newState) {
            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING:
                showSectionIndicator();
                showIndicator();
                break;
            case RecyclerView.SCROLL_STATE_IDLE:
                hideSectionIndicator();
                hideIndicator();
                break;
        }
        notifyPositionChanged();
    }

    protected boolean handleTouch(MotionEvent event) {
        boolean handled = false;
        // Touches within 10 px above the top of the track show the tabs bar, and touches within 10 px of
        // its bottom hide it. The return value tells whether either case applied.
        if (event.getY() - 10.0F <= trackView.getTop()) {
            setToolbarVisible(true);
            handled = true;
        } else if (event.getY() + 10.0F >= trackView.getBottom()) {
            setToolbarVisible(false);
            handled = true;
        }
        return handled;
    }

    protected void showIndicator() {
        if (canShowIndicator()) {
            // The view alpha is set to 1 first so the end state holds, and the animation itself
            // fades from the previous alpha over 600 ms with deceleration.
            clearAnimation();
            float startAlpha = getAlpha();
            setAlpha(1.0f);
            Animation anim = new AlphaAnimation(startAlpha, 1.0f);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(600L);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    setAlpha(1.0f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    setVisibility(View.VISIBLE);
                }
            });

            startAnimation(anim);
        }
    }

    protected void hideIndicator() {
        if (canHideIndicator()) {
            clearAnimation();
            // Fades from the current alpha to 0 over 600 ms. At the end the view is left fully
            // transparent and GONE.
            Animation anim = new AlphaAnimation(getAlpha(), 0.0f);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(600L);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    setAlpha(0.0f);
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    setVisibility(View.VISIBLE);
                }
            });

            startAnimation(anim);
        }
    }

    protected void showSectionIndicator() {
        // Needs both the shown flag and an indicator. Hiding needs only the indicator.
        if (sectionIndicatorShown && sectionIndicator != null) {
            sectionIndicator.showTitle();
        }
    }

    protected void hideSectionIndicator() {
        if (sectionIndicator != null) {
            sectionIndicator.hideTitle();
        }
    }

    protected void refreshIndicators() {
        showSectionIndicator();
        showIndicator();
    }

    protected void notifyPositionChanged() {
        // Each call is one tick. The subscription throttles them, so frequent calls still give at
        // most one lookup per 200 ms.
        scrollRelay.accept(Unit.INSTANCE);
    }

    public void setSectionIndicatorShown(boolean visible) {
        sectionIndicatorShown = visible;
    }

    @Override
    public void setSectionIndicator(SectionIndicator newSectionIndicator) {
        super.setSectionIndicator(newSectionIndicator);
        // The indicator passed in must be a GalleryTitleSectionIndicator, or the cast throws.
        sectionIndicator = (GalleryTitleSectionIndicator) newSectionIndicator;
    }

    protected void setToolbarVisible(boolean isVisible) {
        // Does nothing without a container.
        if (fastScrollerContainer != null) {
            fastScrollerContainer.showTabsBar(isVisible);
        }
    }

    /**
     * Implemented by the host. It supplies the toolbar whose height shortens the track in
     * computeTrackRange, and it receives the tabs bar show and hide requests from handleTouch.
     */
    public interface FastScrollerContainer {
        void showTabsBar(boolean show);
        View getToolbarView();
    }

    private class ScrollTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View view, final MotionEvent event) {
            // Every event is consumed. A move scrolls only while the touch is inside the track's bounds
            // and a RecyclerView is set.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // On down the section title hides while the bar fades in. On up both reverse,
                    // so the title shows only after the drag ends, and only if enabled.
                    hideSectionIndicator();
                    showIndicator();
                    break;

                case MotionEvent.ACTION_MOVE:
                    final float y = event.getY();
                    // The bounds are strict, so a move exactly on the track's top or bottom edge
                    // does not scroll.
                    if (y > trackView.getTop() && y < trackView.getBottom() && recyclerView != null) {
                        float fraction = touchFraction(event);
                        scrollToFraction(fraction, true);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    showSectionIndicator();
                    hideIndicator();
                    // Toggles the tabs bar when the finger lifts near either end of the track.
                    handleTouch(event);
                    break;
            }
            return true;
        }
    }

    /**
     * Progress calculator bound to one TrackBounds. It corrects touch progress on upward drags and
     * turns smoothed scroll offsets into a fraction clamped to the range 0 to 1.
     */
    private class LayoutScrollProgressCalculator extends LinearScrollProgressCalculator {
        private float lastTouchY;

        private int computeVisibleItemCount(RecyclerView recyclerView) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int visibleItemCount = 0;
            int totalItemCount = layoutManager.getItemCount();
            int firstVisiblePosition = 0;
            int lastVisiblePosition = 0;
            // An empty layout reports 0 visible items, without querying positions.
            if (totalItemCount == 0) {
                return 0;
            }

            // GridLayoutManager also takes this branch, as a subclass. Example: first visible 12
            // and last visible 29 give 18.
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                firstVisiblePosition = llm.findFirstVisibleItemPosition();
                lastVisiblePosition = llm.findLastVisibleItemPosition();
                visibleItemCount = lastVisiblePosition - firstVisiblePosition + 1;
            } else {
                StaggeredGridLayoutManager pglm = (StaggeredGridLayoutManager) layoutManager;
                int[] lastItems = pglm.findLastVisibleItemPositions(null);
                int[] firstItems = pglm.findFirstVisibleItemPositions(null);
                // Sums each span's visible run. Example: spans showing 0..5 and 1..4 give 6 + 4 =
                // 10.
                for (int i = 0; i < lastItems.length; i++) {
                    visibleItemCount += lastItems[i] - firstItems[i] + 1;
                }
            }
            return visibleItemCount;
        }

        @Override
        public float getTouchProgress(MotionEvent e) {
            float defaultProgress = super.getTouchProgress(e);

            // lastTouchY starts at 0, so a first event at y ≥ 0 takes this plain path. A downward
            // or still move also keeps the default progress.
            if (lastTouchY <= e.getY()) {
                lastTouchY = e.getY();
                return defaultProgress;
            }
            lastTouchY = e.getY();

            // Staggered grids skip the upward correction.
            if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                return defaultProgress;
            }

            float progress = defaultProgress;

            int visibleItemCount = computeVisibleItemCount(recyclerView);
            // Example: a default progress of 0.5 with 20 of 200 items visible gives 0.5 - 0.1 =
            // 0.4.
            progress -= (float) visibleItemCount / (float) recyclerView.getAdapter().getItemCount();

            return progress;
        }

        @Override
        public float getScrollProgressFraction(RecyclerView recyclerView) {
            final int spanCount = computeSpanCount(recyclerView);
            float fraction = computeScrollFraction(recyclerView, spanCount);
            // Example: a smoothed value of 1.3 becomes 1 and -0.2 becomes 0.
            if (fraction > 1) {
                fraction = 1f;
            } else if (fraction < 0) {
                fraction = 0f;
            }
            return fraction;
        }

        private LayoutScrollProgressCalculator(TrackBounds trackRange) {
            super(trackRange);
        }
    }
}
