package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The surface the story plays on; a double tap on it goes to its listener, a single tap to its
 * click listener.
 */
public class RealTimesSurfaceView extends SurfaceView {

    public interface SurfaceViewOnDoubleTapListener {
        boolean surfaceViewOnDoubleTap(MotionEvent event);
    }

    private SurfaceViewOnDoubleTapListener doubleTapListener;
    private final GestureDetector gestureDetector;

    public RealTimesSurfaceView(Context context) {
        this(context, null);
    }

    public RealTimesSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.surfaceViewOnDoubleTap(e);
            }
        });
    }

    public void setOnDoubleTapListener(SurfaceViewOnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void doCleanup() {
        doubleTapListener = null;
        setOnClickListener(null);
    }
}
