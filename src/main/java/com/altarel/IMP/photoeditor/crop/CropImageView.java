package com.altarel.IMP.photoeditor.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altarel.IMP.photoeditor.crop.CropSelectionView.HitEdge;

import java.lang.ref.WeakReference;

import app.media4.BitmapScaler;
import app.media4.ZoomableImageView;

/**
 * Zoomable/Pannable image view with a draggable selection view.  This wraps an
 * {@link ZoomableImageView} and an {@link CropSelectionView} such that the selection
 * rect remains unzoomed, and the user can drag its individual corners to resize the
 * selection.  The ImageView backing this support zooming and panning, and this class
 * is responsible for coordinating the relationship between the ImageView and the
 * selection.
 */
public class CropImageView extends FrameLayout
        implements ZoomableImageView.OnImageLayoutListener,
        ZoomableImageView.OnImageScaleChangeListener,
        CropSelectionView.SelectionListener
{
    public interface StrategyChangeListener
    {
        void onStrategyChanged();
        
        void onStrategyReplaced();
    }
    
    /** Factor by which the source bitmap was downscaled for display */
    private float scale;

    /** Delegate to handle touch events for the ImageView */
    private GestureDetector gestureDetector;

    /** Delegate to handle pinch scaling of the image */
    private ScaleGestureDetector scaleDetector;

    /** Position of a touch event */
    private float touchX, touchY;

    /** Source of the image */
    private Bitmap sourceBitmap;
    /**
     * The downscaled copy shown on screen; it is recycled when replaced, while sourceBitmap is
     * kept for cropping.
     */
    private Bitmap scaledBitmap;

    /** The view responsible for showing the image to the user.  Largely passive. */
    private ZoomableImageView imageView;

    /** The view responsible for showing the cropping overlay/handles to the user. */
    private CropSelectionView selectionView;

    /** Current crop strategy */
    private CropStrategy strategy;

    /** Minimum size any cropped image should be */
    private int minSize;

    /** If the image has been laid out and is available on screen */
    private boolean imageLaidOut = false;

    /** The current HitEdge event based on the ACTION_DOWN */
    private HitEdge hitEdge;

    /** Weak reference back to the change delegate to notify. */
    private WeakReference<StrategyChangeListener> strategyListener;

    /** Aspect ratio */
    private float aspectRatio;

    public CropImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context)
    {
        // For example, 150 dp at density 2.0 gives a 300 px minimum.
        minSize = (int)(MIN_SELECT_SIZE_DP * getResources().getDisplayMetrics().density);

        imageView = new ZoomableImageView(context);
        addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        selectionView = new CropSelectionView(context);
        addView(selectionView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hidden until onImageLaidOut, because the handles have no valid rects before then.
        selectionView.setVisibility(View.INVISIBLE);

        selectionView.setSelectionListener(this);
        imageView.setOnImageLayoutListener(this);

        gestureDetector = new GestureDetector(this.getContext(), new GestureListener(), null, true);
        scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());

        // The field is still null here, so strategy stays null until rebuildStrategy runs;
        // isCropReady allows for that.
        strategy = getSelectionStrategy();

        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent)
            {
                // Get the primary and secondary 'pointer' (touch point) coordinates.
                // The touch position is the average of both pointers.
                int pointCnt = motionEvent.getPointerCount();
                // With one pointer, x2 and y2 stay 0 and the divisor is 1, so the position is the
                // first pointer. Pointers at (100,200) and (300,400) give (200,300).
                float x1 = motionEvent.getX();
                float y1 = motionEvent.getY();
                float x2 = 0;
                float y2 = 0;
                float pointDiv = 1.0f;
                if (pointCnt > 1)
                {
                    x2 = motionEvent.getX(1);
                    y2 = motionEvent.getY(1);
                    pointDiv = 2.0f;
                }

                // The action is not masked, so only the first finger's down picks a target. A
                // second finger keeps the current target.
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        updateTouchTarget(x1, y1);
                        break;

                    case MotionEvent.ACTION_UP:
                        touchTarget = EventHandler.NONE;
                        break;
                }

                // Set before the detectors run so onScale, onDoubleTap and onScroll read this
                // event's position.
                touchX = (x1 + x2) / pointDiv;
                touchY = (y1 + y2) / pointDiv;

                // Allows for our onScale and onScroll handlers to zoom/pan
                scaleDetector.onTouchEvent(motionEvent);
                gestureDetector.onTouchEvent(motionEvent);

                return true;
            }
        });
    }

    private CropStrategy getSelectionStrategy()
    {
        return strategy;
    }
    
    private EventHandler touchTarget = EventHandler.NONE;

    /**
     * Handles are tested before the image, so a press on a handle drags the selection even where
     * it overlaps the image.
     */
    private void updateTouchTarget(float x, float y)
    {
        hitEdge = selectionView.getHitEdge(x, y);

        if (hitEdge != HitEdge.NONE)
        {
            touchTarget = EventHandler.OVERLAY;
        }
        else
        {
            if (imageView.contains(x, y))
            {
                touchTarget = EventHandler.IMAGE;
            }
            else
            {
                touchTarget = EventHandler.NONE;
            }
        }
    }

    /**
     * Replaces the {@code CropStrategy} with a new instance for the current aspect ratio,
     * and hands it to the selection view once the image has been laid out.
     */
    private void rebuildStrategy()
    {
        // Only the aspect branch detaches the old strategy and reports onStrategyReplaced.
        if (aspectRatio <= 0.0f)
        {
            strategy = new FreeCropStrategy(minSize);
        }
        else
        {
            if (strategy != null)
            {
                strategy.onDetach();
            }

            strategy = new AspectCropStrategy(minSize, aspectRatio);

            // When the strategy is being replaced, notify the delegates who manage any views dependent on the strategy
            StrategyChangeListener delegate = strategyListener.get();

            if (delegate != null)
            {
                delegate.onStrategyReplaced();
            }
        }

        // Before layout, the new strategy is built but not set up; onImageLaidOut calls this again
        // to finish. The scale listener is only registered here, so onScaleChanged never sees a
        // null strategy.
        if (imageLaidOut)
        {
            imageView.setOnImageScaleChangeListener(this);
            strategy.setup(imageView.getVisibleImageRect(), imageView.getContentBounds(), sourceBitmap);
            selectionView.setStrategy(strategy);

            // If this strategy is ready, notify of the change
            if (strategy.isReady())
            {
                onSelectionChanged();
            }
        }
    }

    @Override
    public void onImageLaidOut()
    {
        // Set before rebuildStrategy so that the setup branch runs.
        imageLaidOut = true;
        selectionView.setVisibility(View.VISIBLE);

        rebuildStrategy();
    }

    @Override
    public void onSelectionChanged()
    {
        // Notify the delegates when a selection has changed.
        StrategyChangeListener delegate = strategyListener.get();

        if (delegate != null)
        {
            delegate.onStrategyChanged();
        }
    }

    public interface CropCallback
    {
        public void onCropped(Bitmap result, Exception error);
    }

    public void cropAsync(final CropCallback callback)
    {
        Runnable runnable = null;

        if (sourceBitmap == null)
        {
            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onCropped(null, new RuntimeException("Missing bitmap"));
                }
            };
        }
        else
        {
            RectF crop = strategy.getCropBounds();
            imageView.getImageRect(crop);

            // scale is the downscale factor of the displayed copy, so the crop can be expressed in
            // source bitmap pixels.
            final Rect imageCrop = imageView.mapRectToImage(crop, scale);

            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Bitmap result = BitmapScaler.cropRect(sourceBitmap, imageCrop);
                        callback.onCropped(result, null);
                    }
                    catch (Exception e)
                    {
                        callback.onCropped(null, e);
                    }
                }
            };
        }

        new Thread(runnable).start();
    }

    public boolean isCropReady()
    {
        return strategy != null && strategy.isReady();
    }

    /**
     * Zero or a negative value selects free cropping; a positive value locks the selection to that
     * ratio.
     */
    public void setAspectRatio(float aspect)
    {
        aspectRatio = aspect;
        rebuildStrategy();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            imageView.zoomBy(detector.getScaleFactor(), touchX, touchY);
            return true;
        }
    }

    @Override
    public void onScaleChanged(float scaledLeft, float scaledtop)
    {
        // Zooming changes where the image sits on screen, so the strategy must refit the crop to
        // the new content bounds.
        strategy.setImageBounds(imageView.getContentBounds());
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            imageView.toggleZoom(touchX, touchY);
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (touchTarget == EventHandler.IMAGE)
            {
                imageView.translateBy(distanceX, distanceY);
            }
            else if (touchTarget == EventHandler.OVERLAY)
            {
                // moveSelection also returns false for every resize, but only a clamped CENTER
                // drag pans the image.
                if (!selectionView.moveSelection(hitEdge, touchX, touchY, distanceX, distanceY))
                {
                    if (hitEdge == HitEdge.CENTER)
                    {
                        // Scroll the image by the inverse distance scrolled over the selection
                        imageView.translateBy(-distanceX, -distanceY);
                    }
                }
            }

            return true;
        }
    }

    /**
     * Throws for a recycled bitmap. The full-size bitmap is kept for cropping, and a copy scaled
     * down to fit the view is displayed. For a 4000x3000 bitmap in a 1000x1000 view, wScale is 4
     * and hScale is 3, so scale is 4 and the copy is 1000x750.
     */
    public void setImageBitmap(Bitmap bitmap)
    {
        if (bitmap.isRecycled())
        {
            throw new RuntimeException("CropImageView - bitmap recycled");
        }

        sourceBitmap = bitmap;

        // Scale the image according to the view size

        float hScale = 0, wScale = 0, scale = 0;

        float viewWidth = imageView.getWidth();
        float viewHeight = imageView.getHeight();

        if (viewWidth == 0 || viewHeight == 0)
        {
            // Before the first measure, the view size is 0, so a 2048 square is assumed instead.
            viewWidth = 2048;
            viewHeight = 2048;
        }

        wScale = (float)bitmap.getWidth() / viewWidth;
        hScale = viewHeight / (float)bitmap.getHeight();

        scale = Math.min(hScale, wScale);

        // Keep the previous scaled bitmap so it can be recycled once it has been replaced
        Bitmap prevBitmap = scaledBitmap;

        // Find the image dimension that's the largest relative to the view size
        wScale = (float)bitmap.getWidth() / viewWidth;
        hScale = (float)bitmap.getHeight() / viewHeight;

        scale = Math.max(wScale, hScale);

        if (scale > 1.0f)
        {
            this.scale = scale;

            scale = 1.0f / scale;
            scaledBitmap = BitmapScaler.scale(bitmap, scale);
        }
        else
        {
            // A bitmap that already fits is shown at full size, so view-to-image mapping uses a
            // factor of 1.
            this.scale = 1.0f;

            scaledBitmap = BitmapScaler.scale(bitmap, 1.0f);
        }

        imageView.setImageBitmap(scaledBitmap);

        // The old copy is recycled only after the view shows the new one, so the view never draws
        // a recycled bitmap.
        if (prevBitmap != null && prevBitmap != scaledBitmap && !prevBitmap.isRecycled())
        {
            prevBitmap.recycle();
        }
    }

    public void setStrategyChangeListener(StrategyChangeListener delegate)
    {
        // Only a weak reference is kept, so the caller must hold the listener elsewhere or
        // notifications stop.
        strategyListener = new WeakReference<StrategyChangeListener>(delegate);
    }
    
    private enum EventHandler
    {
        IMAGE, OVERLAY, NONE
    }

    /** Minimum size around a selection square */
    private final static int MIN_SELECT_SIZE_DP = 150;
}
