/*
 * Plays a GIF decoded by Movie, fitted inside the space offered by layout and centered. onMeasure
 * picks one scale factor that keeps the aspect ratio, and onLayout turns the leftover space into
 * offsets. onDraw chooses the frame from elapsed uptime modulo the movie length. While playing,
 * each draw posts the next one only while visible is true, and the visibility callbacks update
 * that flag and restart the loop.
 */
package app.media4;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import app.resources.AttributeIds;

/**
 * A simple view that plays an animated GIF resource using {@link Movie}.
 * <ul/>
 * <li> While paused, the current frame is drawn and no new frame is scheduled.
 * <li> While playing and visible, each draw schedules the next one on the animation timer.
 */
public class GifView extends View {

    private Movie movie;
    /**
     * Uptime at which loop position 0 occurred; 0 means no frame has been timed yet.
     */
    private long startTime;
    /**
     * Factor from movie pixels to view pixels, set in onMeasure; it stays 0 until the first
     * measure with a movie.
     */
    private float scale;
    private float offsetX;
    private float offsetY;
    private int movieWidth;
    private int movieHeight;
    /**
     * Position in milliseconds within the loop, kept across pauses so playback resumes where it
     * stopped.
     */
    private int frameTime = 0;
    private boolean paused;
    private boolean visible;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    // convenience method for calling
    private void invalidateIfVisible() {
        if (visible) {
            postInvalidateOnAnimation();
        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // render the GIF into a software layer
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.GIF_VIEW, defStyle, 0);
        // -1 stands for no movie attribute; the id is copied out before the TypedArray is
        // recycled.
        int movieResource = a.getResourceId(AttributeIds.GIF_VIEW_MOVIE, -1);
        a.recycle();

        if (movieResource != -1) {
            setMovieGifResource(movieResource);
        }
    }

    private void drawFrame(Canvas canvas) {
        movie.setTime(frameTime);
        canvas.save();

        canvas.scale(scale, scale);

        canvas.drawColor(Color.TRANSPARENT);
        // Offsets are in view pixels, so they are divided by scale to land in the canvas's scaled
        // coordinates.
        movie.draw(canvas, offsetX / scale, offsetY / scale);
        canvas.restore();
    }

    private void updateFrameTime() {
        long now = SystemClock.uptimeMillis();

        if (startTime == 0) {   // first time
            startTime = now;
        }

        int duration = movie.duration();

        if (duration == 0) {
            // A zero duration would make the modulo divide by zero, so a one-second loop is
            // assumed.
            duration = 1000;
        }
        // E.g. started at 10000 ms, now 12500 ms, duration 1000 ms gives frame 500.
        frameTime = (int) ((now - startTime) % duration);
    }

    public boolean getIsPaused() {
        return paused;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            if (!paused) {
                updateFrameTime();
                drawFrame(canvas);
                invalidateIfVisible();
            } else {
                drawFrame(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Half the leftover space on each side centers the movie; the offsets turn negative when
        // the view is smaller than the scaled movie.
        offsetX = (getWidth() - movieWidth) / (float) 2;
        offsetY = (getHeight() - movieHeight) / (float) 2;

        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            int movieWidth = movie.width();
            int movieHeight = movie.height();

            // Ratio of movie size to available size; an unspecified dimension imposes no limit and
            // counts as 1.
            final float scaleW = android.view.View.MeasureSpec.getMode(widthMeasureSpec) != android.view.View.MeasureSpec.UNSPECIFIED ?
                    movieWidth / (float) android.view.View.MeasureSpec.getSize(widthMeasureSpec) : 1f;

            final float scaleH = android.view.View.MeasureSpec.getMode(heightMeasureSpec) != android.view.View.MeasureSpec.UNSPECIFIED ?
                    movieHeight / (float) android.view.View.MeasureSpec.getSize(heightMeasureSpec) : 1f;

            // The larger ratio wins, keeping the aspect ratio: a 200x100 movie in a 100x100 spec
            // gives ratios 2 and 1, scale 0.5 and a 100x50 view. It can also enlarge: in 400x400
            // the ratios are 0.5 and 0.25, giving scale 2 and 400x200.
            scale = 1 / Math.max(scaleW, scaleH);

            this.movieWidth = (int) (movieWidth * scale);
            this.movieHeight = (int) (movieHeight * scale);

            setMeasuredDimension(this.movieWidth, this.movieHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    /**
     * The screen state has changed; the view only animates while the screen is on.
     *
     * @param screenState The screen state we have changed to
     */
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);

        visible = screenState == View.SCREEN_STATE_ON;
        invalidateIfVisible();
    }

    /**
     * Called when the visibility of this view or any parents is changed.
     *
     * @param visibility  The new visibility
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        visible = visibility == View.VISIBLE;
        invalidateIfVisible();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        visible = visibility == View.VISIBLE;
        invalidateIfVisible();
    }

    public void setIsPaused(boolean isPaused) {
        this.paused = isPaused;
        if (!isPaused) {
            // Moves the start back by the saved position so playback continues from the paused
            // frame; e.g. paused at 300 ms and resumed at uptime 50000 gives a start of 49700.
            startTime = SystemClock.uptimeMillis() - frameTime;
        }

        invalidate();
    }

    /**
     * Scale and offsets for the new movie are computed only in the next measure and layout passes.
     */
    public void setMovieGifResource(int resourceId) {
        movie = Movie.decodeStream(getResources().openRawResource(resourceId));
    }
}
