/*
 * Maps track time linearly onto the view's width, where the width stands for whichever is longer:
 * the decoded span or the end of the selection. onDraw reads samples and ranges from the
 * DataSource and draws one bar per decoded sample, then the selection band and the played line
 * over them. A touch drag turns x back into a time and clamps it so the selection fits in the
 * file. The result is stored as the start and reported to the listener between a will-begin and a
 * did-end call. On release, reload asks the source for another chunk when the selection is not
 * decoded yet.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The waveform of a music track, on which the user drags where the story's music starts. The
 * decoded part of the track spans the view's width, one bar per sample; the chosen start and the
 * minimum length the music must have from there are highlighted, and a line shows what is playing.
 * Times are in microseconds.
 */
public class WaveformView extends View {

    /**
     * The decoded samples of the track, arriving in chunks.
     */
    public interface DataSource {
        long getFileDuration();

        float getSampleAtIndex(int index);

        boolean hasAvailableDataForTime(long timeUS);

        void requestNextChunk();

        /**
         * Used as the end of the decoded samples: onDraw draws samples up to the index at this
         * time, and visibleRange widens to it.
         */
        long getSampleBufferRange();

        /**
         * onDraw places sample i at i times this value, and one bar is as wide as this span.
         */
        long getPerSampleRange();

        int indexOfSampleAtTime(long timeUS);
    }

    public interface WaveformOnPositionChangeListener {
        void onPositionChangeWillBegin();

        void onPositionChange(long positionUS);

        void onPositionChangeDidEnd();
    }

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint();
    private final Paint playedPaint = new Paint();
    private DataSource dataSource;
    private WaveformOnPositionChangeListener listener;
    private long startPositionUS;
    private long minSelectableRangeUS;
    /**
     * -1 hides the played line; onDraw draws it only for values of zero or more.
     */
    private long playedPositionUS = -1;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(0xFFB0B0B0);
        selectionPaint.setColor(0x4000A0FF);
        playedPaint.setColor(0xFF00A0FF);
        // 2dp converted to pixels for this screen's density.
        playedPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        invalidate();
    }

    public void setOnPositionChangeListener(WaveformOnPositionChangeListener listener) {
        this.listener = listener;
    }

    public void setStartPosition(long positionUS) {
        startPositionUS = Math.max(0, positionUS);
        invalidate();
    }

    public void setMinSelectableRange(long rangeUS) {
        minSelectableRangeUS = rangeUS;
        invalidate();
    }

    public void setPlayedPosition(long positionUS) {
        playedPositionUS = positionUS;
        invalidate();
    }

    /**
     * Draws again from the data source, asking for more samples when the chosen part is not
     * decoded yet.
     */
    public void reload() {
        // A chunk is requested only when the selection's end is not decoded and the buffer does
        // not yet cover the whole file, so a fully decoded track is not asked again.
        if (dataSource != null && !dataSource.hasAvailableDataForTime(startPositionUS + minSelectableRangeUS)
                && dataSource.getSampleBufferRange() < dataSource.getFileDuration()) {
            dataSource.requestNextChunk();
        }
        invalidate();
    }

    private long visibleRange() {
        if (dataSource == null) {
            return 0;
        }
        // The longer of the decoded span and the selection end, so the selection band fits in the
        // view even past the decoded samples. E.g. 8 s decoded, start 5 s and minimum 10 s give a
        // 15 s width.
        return Math.max(dataSource.getSampleBufferRange(), startPositionUS + minSelectableRangeUS);
    }

    private float xForTime(long timeUS) {
        long range = visibleRange();
        // Linear map; a zero range puts everything at x 0 instead of dividing by zero. E.g. width
        // 1000 and range 10 s put 2.5 s at x 250.
        return range <= 0 ? 0 : getWidth() * (timeUS / (float) range);
    }

    private long timeForX(float x) {
        long range = visibleRange();
        // The fraction is clamped to 0..1, so drags beyond either edge stop at time 0 or at the
        // visible range.
        return getWidth() <= 0 ? 0 : (long) (range * Math.max(0f, Math.min(1f, x / getWidth())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dataSource == null || dataSource.getPerSampleRange() <= 0) {
            return;
        }
        int height = getHeight();
        float middle = height / 2f;
        long perSample = dataSource.getPerSampleRange();
        // Number of decoded samples: the index at the end of the buffered span.
        int count = dataSource.indexOfSampleAtTime(dataSource.getSampleBufferRange());
        // One sample's width minus a 1 px gap between bars, but at least 1 px.
        float barWidth = Math.max(1f, xForTime(perSample) - 1f);
        for (int i = 0; i < count; i++) {
            float sample = dataSource.getSampleAtIndex(i);
            // Negative samples draw no bar.
            if (sample < 0) {
                continue;
            }
            // Samples above 1 are clamped, so a bar at most fills the full height around the
            // middle.
            float half = Math.min(1f, sample) * middle;
            float x = xForTime(i * perSample);
            canvas.drawRect(x, middle - half, x + barWidth, middle + half, barPaint);
        }
        // Drawn after the bars so the translucent band lies over them.
        canvas.drawRect(xForTime(startPositionUS), 0, xForTime(startPositionUS + minSelectableRangeUS), height, selectionPaint);
        if (playedPositionUS >= 0) {
            float x = xForTime(playedPositionUS);
            canvas.drawLine(x, 0, x, height, playedPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dataSource == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onPositionChangeWillBegin();
                }
                // The start jumps to the touched point at once, after the listener is told a
                // change begins.
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release point is applied before did-end; reload then fetches data for the
                // new selection.
                moveTo(event.getX());
                if (listener != null) {
                    listener.onPositionChangeDidEnd();
                }
                reload();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveTo(float x) {
        // Latest start that leaves minSelectableRangeUS before the file end, or 0 when the file is
        // shorter. E.g. a 30 s file with a 10 s minimum gives 20 s.
        long latestStart = Math.max(0, dataSource.getFileDuration() - minSelectableRangeUS);
        setStartPosition(Math.min(timeForX(x), latestStart));
        if (listener != null) {
            // Reports the value stored by setStartPosition after its clamping, not the raw touch
            // time.
            listener.onPositionChange(startPositionUS);
        }
    }
}
