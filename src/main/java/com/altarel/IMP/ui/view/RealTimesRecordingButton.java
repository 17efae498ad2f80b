/*
 * Draws a circular record button and animates it between a paused look and a live, amplitude-sized
 * circle. While recording is true and nothing else is active it draws an outer circle, an inner
 * circle at pausedRadius and an optional pause icon; during transitions or amplitude updates it
 * draws a single front circle of radius frontCircleCurrentRadius. ObjectAnimators change that
 * radius and the icon alpha through setFrontCircleCurrentRadius and setPauseDrawableCurrentAlpha,
 * found by property name, and their listeners keep the transitioning flags set while they run.
 * setMaxAmplitude maps amplitudes to the radius only between transitions.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.resources.AttributeIds;

public class RealTimesRecordingButton extends View
{
    /**
     * Style attributes are read by each instance, and each instance's onLayout sets its own
     * center, so every instance keeps its own set of values.
     */
    private float centerX;
    private float centerY;

    /**
     * Paint for the outer circle, drawn only in the paused look; its non-null value also marks the
     * style attributes as read.
     */
    private Paint outerPaint;
    private float outerRadius;

    private Paint innerPaint;
    /**
     * Inner radii: pausedRadius for the paused look, idleRadius for zero amplitude and maxRadius
     * for amplitude 32768.
     */
    private float pausedRadius;
    private float idleRadius;
    private float maxRadius;

    private Drawable pauseDrawable;
    /**
     * Bounds for pauseDrawable, allocated only when a drawable is set and centered in onLayout.
     */
    private Rect pauseDrawableBounds;
    private float pauseDrawableWidth;
    private float pauseDrawableHeight;

    /**
     * Set from outside; while true and no transition runs, onDraw shows the amplitude-sized front
     * circle.
     */
    private boolean isReceivingAmplitudeUpdates = false;
    /**
     * Written by the radius animators and by setMaxAmplitude.
     */
    private float frontCircleCurrentRadius = 0;

    /**
     * Animator listeners hold these true from start until end or cancel; onDraw then draws the
     * front circle, and setMaxAmplitude ignores amplitudes.
     */
    private boolean transitioningToPaused = false;
    private boolean transitioningToRecording = false;

    /**
     * Icon alpha 0..255 driven by the fade animators; the icon is skipped at 0.
     */
    private int pauseDrawableCurrentAlpha = 0;
    /**
     * Starts true, so the paused look is drawn first and resume() is the first call that has an
     * effect.
     */
    private boolean recording = true;

    public RealTimesRecordingButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        readStyleAttributes(context, attrs);
    }

    // compute the recording circle radius given a max amplitude
    private float amplitudeToRadius(int maxAmplitude)
    {
        // Zero or negative amplitudes give idleRadius. Above that the map is linear with no upper
        // clamp, so amplitudes over 32768 pass maxRadius. Example: idleRadius 20, maxRadius 60 and
        // amplitude 16384 give 40 * 16384 / 32768 + 20 = 40.
        if (maxAmplitude <= 0)
        {
            return idleRadius;
        }

        final float pixelSpread = maxRadius - idleRadius;
        final float pixelOffset = idleRadius;
        final float amplitudeSpread = 32768;

        return (pixelSpread * maxAmplitude) / amplitudeSpread + pixelOffset;
    }

    private void readStyleAttributes(Context context, AttributeSet attrs)
    {
        // The outerPaint check fills the fields once. Missing dimensions default to 0,
        // which draws nothing for that circle.
        if (outerPaint == null)
        {
            getResources();

            TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.RealTimesRecordingButton);

            int outerColor = a.getColor(AttributeIds.RealTimesRecordingButton_outerColor, Color.WHITE);
            int innerColor = a.getColor(AttributeIds.RealTimesRecordingButton_innerColor, Color.RED);

            outerRadius = a.getDimension(AttributeIds.RealTimesRecordingButton_outerRadius, 0);

            pausedRadius = a.getDimension(AttributeIds.RealTimesRecordingButton_pausedRadius, 0);
            idleRadius = a.getDimension(AttributeIds.RealTimesRecordingButton_idleRadius, 0);
            maxRadius = a.getDimension(AttributeIds.RealTimesRecordingButton_maxRadius, 0);

            pauseDrawable = a.getDrawable(AttributeIds.RealTimesRecordingButton_pauseDrawable);
            pauseDrawableWidth = a.getDimension(AttributeIds.RealTimesRecordingButton_pauseDrawableWidth, 0);
            pauseDrawableHeight = a.getDimension(AttributeIds.RealTimesRecordingButton_pauseDrawableHeight, 0);

            a.recycle();

            outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            outerPaint.setColor(outerColor);
            outerPaint.setStyle(Paint.Style.FILL);

            innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            innerPaint.setColor(innerColor);
            innerPaint.setStyle(Paint.Style.FILL);

            if (pauseDrawable != null)
            {
                pauseDrawableBounds = new Rect();
            }
        }
    }

    /**
     * Paused look: outer circle, the inner circle at pausedRadius on top, then the pause icon at
     * its current alpha over both.
     */
    private void drawRecordingState(Canvas canvas)
    {
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawCircle(centerX, centerY, outerRadius, outerPaint);
        canvas.drawCircle(centerX, centerY, pausedRadius, innerPaint);

        if (pauseDrawable != null && pauseDrawableCurrentAlpha > 0)
        {
            pauseDrawable.setAlpha(pauseDrawableCurrentAlpha);
            pauseDrawable.setBounds(pauseDrawableBounds);
            pauseDrawable.draw(canvas);
        }
    }

    /**
     * Draws only the inner-colored circle at the given radius, with no outer ring, plus the icon
     * while its alpha is above 0.
     */
    private void drawTransitioningState(Canvas canvas, float frontCircleRadius)
    {
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawCircle(centerX, centerY, frontCircleRadius, innerPaint);

        if (pauseDrawable != null && pauseDrawableCurrentAlpha > 0)
        {
            pauseDrawable.setAlpha(pauseDrawableCurrentAlpha);
            pauseDrawable.setBounds(pauseDrawableBounds);
            pauseDrawable.draw(canvas);
        }
    }

    /**
     * Returns null without a drawable so callers animate only the radius. The property name must
     * match setPauseDrawableCurrentAlpha, which ObjectAnimator finds by reflection; renaming
     * either stops the fade.
     */
    private ObjectAnimator getFadeInPauseDrawable()
    {
        if (pauseDrawable == null)
        {
            return null;
        }

        return ObjectAnimator.ofInt(this, "pauseDrawableCurrentAlpha", 0, 255);
    }

    private ObjectAnimator getFadeOutPauseDrawable()
    {
        if (pauseDrawable == null)
        {
            return null;
        }

        return ObjectAnimator.ofInt(this, "pauseDrawableCurrentAlpha", 255, 0);
    }

    /**
     * Animates from the current radius, which may be amplitude-driven, to pausedRadius. The end
     * handler snaps the radius to pausedRadius and clears the flag; a cancel clears the flag but
     * leaves the radius where it stopped.
     */
    private ObjectAnimator getTransitionToPausedState()
    {
        ObjectAnimator a = ObjectAnimator.ofFloat(this, "frontCircleCurrentRadius",
                frontCircleCurrentRadius, pausedRadius);

        a.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                transitioningToPaused = false;

                frontCircleCurrentRadius = pausedRadius;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                transitioningToPaused = false;
                invalidate();
            }

            @Override
            public void onAnimationStart(Animator animation)
            {
                transitioningToPaused = true;
            }
        });
        
        return a;
    }

    /**
     * Always starts from pausedRadius, not from the current radius, and ends at idleRadius.
     */
    public ObjectAnimator getTransitionToRecordingMode()
    {
        ObjectAnimator a = ObjectAnimator.ofFloat(this, "frontCircleCurrentRadius",
                pausedRadius, idleRadius);

        a.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                transitioningToRecording = false;

                frontCircleCurrentRadius = idleRadius;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                transitioningToRecording = false;
                invalidate();
            }

            @Override
            public void onAnimationStart(Animator animation)
            {
                transitioningToRecording = true;
            }
        });
        
        return a;
    }
    
    /**
     * Acts only when recording is false: sets it true, stops amplitude-driven drawing and animates
     * to the paused look; repeated calls do nothing.
     */
    public void pause()
    {
        if (!recording)
        {
            recording = true;
            isReceivingAmplitudeUpdates = false;
            animateToPausedState();
        }
    }
    
    /**
     * Acts only when recording is true: clears it and animates to the idle recording circle while
     * fading the icon in.
     */
    public void resume()
    {
        if (recording)
        {
            recording = false;
            animateToRecordingState();
        }
    }

    public void animateToPausedState()
    {
        ObjectAnimator transitionToPaused = getTransitionToPausedState();
        ObjectAnimator fadeOutPause = getFadeOutPauseDrawable();

        AnimatorSet set = new AnimatorSet();
        // The set's 150 ms duration is applied to each child animator, so radius and fade run
        // together over the same time.
        set.setDuration(150);
        
        if (fadeOutPause != null)
        {
            set.play(transitionToPaused).with(fadeOutPause);
        }
        else
        {
            set.play(transitionToPaused);
        }
        
        set.start();
    }
    
    public void animateToRecordingState()
    {
        ObjectAnimator transitionToRecording = getTransitionToRecordingMode();
        ObjectAnimator fadeInPause = getFadeInPauseDrawable();

        AnimatorSet set = new AnimatorSet();
        set.setDuration(150);
        
        if (fadeInPause != null)
        {
            set.play(transitionToRecording).with(fadeInPause);
        }
        else
        {
            set.play(transitionToRecording);
        }
        
        set.start();
    }

    /**
     * Checks run in order: either transition, then amplitude updates, each drawing the single
     * front circle, then the paused look when recording is true.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (transitioningToRecording)
        {
            drawTransitioningState(canvas, frontCircleCurrentRadius);
        }
        else if (transitioningToPaused)
        {
            drawTransitioningState(canvas, frontCircleCurrentRadius);
        }
        else if (isReceivingAmplitudeUpdates)
        {
            drawTransitioningState(canvas, frontCircleCurrentRadius);
        }
        else if (recording)
        {
            drawRecordingState(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Center is in the view's own coordinates; the division is on ints before the float store,
        // so a 101 px width gives 50.
        centerX = (right - left) / 2;
        centerY = (bottom - top) / 2;

        if (pauseDrawable != null)
        {
            float w = pauseDrawableWidth / 2;
            float h = pauseDrawableHeight / 2;

            // Icon bounds are centered on the view at the configured size, truncated to whole
            // pixels.
            pauseDrawableBounds.set((int) (centerX - w), (int) (centerY - h), (int) (centerX + w),
                    (int) (centerY + h));
        }
    }

    /**
     * EXACTLY takes the spec size. Otherwise the size starts from the padding sum; AT_MOST then
     * adds the spec size, and UNSPECIFIED takes the larger of the padding and the suggested
     * minimum.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int w = 0;
        int h = 0;

        if (widthSpecMode == MeasureSpec.EXACTLY)
        {
            w = widthSpecSize;
        }
        else
        {
            w += getPaddingLeft() + w + getPaddingRight();

            if (widthSpecMode == MeasureSpec.AT_MOST)
            {
                w += MeasureSpec.getSize(widthMeasureSpec);
            }
            else
            {
                w = Math.max(w, getSuggestedMinimumWidth());
            }
        }

        if (heightSpecMode == MeasureSpec.EXACTLY)
        {
            h = heightSpecSize;
        }
        else
        {
            h += getPaddingTop() + h + getPaddingBottom();

            if (heightSpecMode == MeasureSpec.AT_MOST)
            {
                h += MeasureSpec.getSize(heightMeasureSpec);
            }
            else
            {
                h = Math.max(h, getSuggestedMinimumHeight());
            }
        }

        setMeasuredDimension(w, h);
    }

    /**
     * Setter found by the radius animators; invalidating on each frame redraws the circle.
     */
    public void setFrontCircleCurrentRadius(float radius)
    {
        frontCircleCurrentRadius = radius;
        invalidate();
    }

    /**
     * Does not invalidate; the new value shows on the next draw.
     */
    public void setIsReceivingAmplitudeUpdates(boolean updating)
    {
        isReceivingAmplitudeUpdates = updating;
    }

    /**
     * Ignored while recording is true, while updates are off or during a transition, so it never
     * competes with the radius animators.
     */
    public void setMaxAmplitude(int maxAmplitude)
    {
        if (recording || !isReceivingAmplitudeUpdates || transitioningToRecording || transitioningToPaused)
        {
            return;
        }

        frontCircleCurrentRadius = amplitudeToRadius(maxAmplitude);
        invalidate();
    }

    /**
     * Setter found by the fade animators; invalidates so each alpha step is drawn.
     */
    public void setPauseDrawableCurrentAlpha(int alpha)
    {
        pauseDrawableCurrentAlpha = alpha;
        invalidate();
    }
}
