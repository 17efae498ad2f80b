package com.altarel.IMP.activity.photocollageeditor;

import android.view.MotionEvent;

import app.media4.TouchListener;

/**
 * Two-finger gesture detector that is used for image rotation
 */
public final class RotationGestureDetector implements TouchListener
{
    /**
     * Callback invoked when the rotation angle changes.
     */
    public interface OnRotationListener
    {
        void onRotation(RotationGestureDetector rotationDetector);
    }

    private float firstX;
    private float firstY;
    private float secondX;
    private float secondY;
    private int firstPointerId;
    private int secondPointerId;

    private float angle;

    private OnRotationListener listener;

    public RotationGestureDetector(OnRotationListener listener)
    {
        this.listener = listener;
        this.firstPointerId = MotionEvent.INVALID_POINTER_ID;
        this.secondPointerId = MotionEvent.INVALID_POINTER_ID;
    }

    /**
     * Angle between two segments with normalization to [-180; 180] range
     *
     * @param fX 1st segment starting point X coord
     * @param fY 1st segment starting point Y coord
     * @param fEndX 1st segment ending point X coord
     * @param fEndY 1st segment ending point Y coord
     * @param sX 2nd segment starting point X coord
     * @param sY 2nd segment starting point Y coord
     * @param sEndX 2nd segment ending point X coord
     * @param sEndY 2nd segment ending point Y coord
     * @return angle between two segments
     */
    private float angleBetween(float fX, float fY, float fEndX, float fEndY,
                               float sX, float sY, float sEndX, float sEndY)
    {
        float deltaFX = fX - fEndX;
        float deltaFY = fY - fEndY;
        float deltaSX = sX - sEndX;
        float deltaSY = sY - sEndY;

        // The difference of the two directions lies in (-360, 360). Java's % keeps the sign, so
        // the two checks fold it into [-180, 180]: 350 becomes -10 and -190 becomes 170.
        float theta = (float)Math.toDegrees((float)Math.atan2(deltaFY, deltaFX) - (float)Math.atan2(deltaSY, deltaSX));
        theta %= 360;

        if (theta < -180)
            theta += 360;

        if (theta > 180)
            theta -= 360;

        return theta;
    }

    /**
     * Getter method for angle.
     *
     * @return rotation angle
     */
    public float getAngle()
    {
        return angle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Always returns true, so every event in the stream is consumed.
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                firstPointerId = event.getPointerId(event.getActionIndex());
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                firstPointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
            // Clears the second id whichever finger lifted; movement stops updating until a new
            // pointer goes down.
            case MotionEvent.ACTION_POINTER_UP:
            {
                secondPointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                firstPointerId = MotionEvent.INVALID_POINTER_ID;
                secondPointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
            // Every new pointer replaces the second id and resets the start snapshot. The angle is
            // therefore measured from this moment, not from the previous move.
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                int iActionIndex = event.getActionIndex();
                secondPointerId = event.getPointerId(iActionIndex);
                int firstPointerIndex = event.findPointerIndex(firstPointerId);
                int secondPointerIndex = event.findPointerIndex(secondPointerId);

                // The snapshot is skipped if the first pointer is already gone, leaving the
                // previous start positions.
                if (firstPointerIndex != -1 && secondPointerIndex != -1)
                {
                    firstX = event.getX(firstPointerIndex);
                    firstY = event.getY(firstPointerIndex);
                    secondX = event.getX(secondPointerIndex);
                    secondY = event.getY(secondPointerIndex);
                }

                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // The angle is only updated while both ids are valid; otherwise the last value
                // stays readable through getAngle.
                if (firstPointerId != MotionEvent.INVALID_POINTER_ID &&
                    secondPointerId != MotionEvent.INVALID_POINTER_ID)
                {
                    int firstPointerIndex = event.findPointerIndex(firstPointerId);
                    int secondPointerIndex = event.findPointerIndex(secondPointerId);

                    if (firstPointerIndex != -1 && secondPointerIndex != -1)
                    {
                        float sEndX = event.getX(firstPointerIndex);
                        float sEndY = event.getY(firstPointerIndex);
                        float fEndX = event.getX(secondPointerIndex);
                        float fEndY = event.getY(secondPointerIndex);

                        // The result is cumulative since the second finger touched, not a per-move
                        // delta.
                        angle = angleBetween(secondX, secondY, firstX, firstY, fEndX, fEndY, sEndX, sEndY);

                        // The listener may be null; the angle is still tracked.
                        if (listener != null)
                            listener.onRotation(this);
                    }
                }
            }
        }

        return true;
    }
}
