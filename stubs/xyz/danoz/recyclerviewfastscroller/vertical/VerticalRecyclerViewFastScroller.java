// Stands in for xyz.danoz:recyclerviewfastscroller (not on Maven Central), with the members its
// subclasses (GalleryFastScroller, TimelineFastScroller) call and override, under their names
// there: a track view with a handle; the list's scrolling moves the handle (moveHandleToPosition) and a touch's
// progress scrolls the list. onCreateScrollProgressCalculator() builds the progress calculation once the view has a size.
package xyz.danoz.recyclerviewfastscroller.vertical;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import progress.TouchScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

public abstract class VerticalRecyclerViewFastScroller extends FrameLayout {

    protected final View trackView;
    protected final View scrollHandle;

    private RecyclerView recyclerView;
    private SectionIndicator<?> sectionIndicator;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            TouchScrollProgressCalculator calculator = getScrollProgressCalculator();
            if (calculator != null) {
                moveHandleToPosition(calculator.getScrollProgressFraction(rv));
            }
        }
    };

    public VerticalRecyclerViewFastScroller(Context context) {
        super(context);
        int layout = getLayoutResourceId();
        if (layout != 0) {
            // A subclass layout holds the track and the handle under these ids.
            inflate(context, layout, this);
            trackView = findViewById(R.id.fast_scroller_track);
            scrollHandle = findViewById(R.id.fast_scroller_handle);
        } else {
            trackView = new View(context);
            trackView.setBackgroundColor(Color.LTGRAY);
            addView(trackView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            scrollHandle = new View(context);
            scrollHandle.setBackgroundColor(Color.DKGRAY);
            addView(scrollHandle, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48));
        }
    }

    /** The layout with the track and the handle; 0 builds plain ones. */
    protected int getLayoutResourceId() {
        return 0;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    /** The listener that moves the handle as the list scrolls. */
    public RecyclerView.OnScrollListener getOnScrollListener() {
        return scrollListener;
    }

    public void setSectionIndicator(SectionIndicator sectionIndicator) {
        this.sectionIndicator = sectionIndicator;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getScrollProgressCalculator() == null) {
            onCreateScrollProgressCalculator();
        }
    }

    /** Builds the progress calculation for the current size. */
    protected abstract void onCreateScrollProgressCalculator();

    protected abstract TouchScrollProgressCalculator getScrollProgressCalculator();

    /** Moves the handle to the list's scroll progress. */
    public abstract void moveHandleToPosition(float scrollProgress);

    /** Progress of a touch on the track. */
    protected float touchFraction(MotionEvent event) {
        TouchScrollProgressCalculator calculator = getScrollProgressCalculator();
        return calculator == null ? 0f : calculator.getTouchProgress(event);
    }

    /** Scrolls the list to the progress. */
    public void scrollToFraction(float progress, boolean immediate) {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            int position = (int) (recyclerView.getAdapter().getItemCount() * progress);
            recyclerView.scrollToPosition(Math.max(0, position));
        }
    }
}
