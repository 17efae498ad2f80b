package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;

import java.util.List;

import resources.ColorResources;
import resources.DimenResources;

/**
 * Displays a progress bar and progress detail text for a transfer.
 */
public final class MediaTransferProgressView extends ProgressBar implements MediaTransferObserver.Display
{
    // the transfer observer
    private MediaTransferObserver transferObserver;

    // state
    private int padding;
    private float progress;
    private TextPaint textPaint;
    private String infoText;
    private String percentText;
    private String statusText;
    private int transferDisplayOptions;
    private boolean showCancelIcon;

    // drawables
    private ColorDrawable progressDrawable;

    /**
     * Construct an MediaTransferProgressView instance from an application context.
     *
     * @param context The application context.
     */
    public MediaTransferProgressView(Context context)
    {
        this(context, null);
    }


    /**
     * Construct an MediaTransferProgressView instance from an application context and
     * an AttributeSet.
     *
     * @param context The application context.
     * @param attrs A set of attributes.
     */
    public MediaTransferProgressView(Context context, AttributeSet attrs)
    {
        // Defaults to the platform's horizontal progress bar style.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }


    /**
     * Construct an MediaTransferProgressView instance from an application context,
     * an AttributeSet, and a default style attribute.
     *
     * @param context The application context.
     * @param attrs A set of attributes.
     * @param defStyleAttr The default style attribute id.
     */
    public MediaTransferProgressView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        Resources resources = context.getResources();

        this.progress = 0f;
        this.padding = resources.getDimensionPixelSize(DimenResources.transferProgressPadding);
        this.textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(resources.getDimensionPixelSize(DimenResources.transferProgressTextSize));
        // The stroke width only matters for the two cancel-icon lines, which are drawn with this
        // same paint.
        textPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));

        progressDrawable = new ColorDrawable();
        // The ClipDrawable shows a left-anchored horizontal slice of the color, sized by the
        // ProgressBar's level. The inner ColorDrawable is kept so it can be recolored later.
        setProgressDrawable(new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL));
        setBackgroundColor(ResourcesCompat.getColor(getResources(), ColorResources.transferProgressBackground, context.getTheme()));

        // allow for floating point progress values
        setMax(1000);
    }


    /**
     * Implements MediaTransferObserver.Display method to filter incoming Transfers.
     *
     * @param transfers List of incoming Transfers that need to be filtered.
     *
     * @return Filtered List of Transfers.
     */
    @Override
    public List<Transfer> filterTransfers(List<Transfer> transfers)
    {
        // Every incoming transfer is kept; the list is returned as passed.
        return transfers;
    }


    /**
     * Gets whether the cancel icon showed be displayed.
     *
     * @return True If the cancel icon showed be displayed; otherwise, false.
     */
    public boolean isShowCancelIcon()
    {
        return showCancelIcon;
    }


    /**
     * Gets the media entity.
     *
     * @return The media entity, which may be null.
     */
    public MediaEntity getMediaEntity()
    {
        // Returns null whenever no observer exists, which is the case after a null media entity.
        return (transferObserver != null) ? transferObserver.getMediaEntity() : null;
    }


    /**
     * Implements MediaTransferObserver.Display method to return display options.
     *
     * @return Display options.
     */
    @Override
    public int getTransferDisplayOptions()
    {
        return transferDisplayOptions;
    }


    /**
     * Event handler called when this view is attached to a window.
     */
    @Override
    protected void onAttachedToWindow()
    {
        // The observer is bound as display only while the view is attached, and unbound on detach
        // before the superclass runs.
        super.onAttachedToWindow();

        // if there is a transfer observer
        if (transferObserver != null)
            transferObserver.setDisplay(this);
    }


    /**
     * Event handler called when this view is detached from a window.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        // if there is a transfer observer
        if (transferObserver != null)
            transferObserver.setDisplay(null);

        super.onDetachedFromWindow();
    }


    /**
     * Event handler called to draw the view.
     *
     * @param canvas The canvas in which to draw.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // get the text size
        float textSize = textPaint.getTextSize();

        // starting point for drawing text
        float textTop = getHeight();
        // textTop holds the view height and textBottom holds the width; the calculations below use
        // them as such.
        float textBottom = getWidth();
        // The content area excludes padding on both sides; width 300 with padding 8 leaves 284.
        float visibleRectWidth = textBottom - padding * 2;
        // Centres the text size within the height, minus 4 px. Example: height 40 and text size 20
        // give 40 - 10 - 4 = 26.
        float baseline = textTop - (textTop - textSize) / 2 - 4;

        // compute the status text width
        float statusTextWidth = 0f;

        if (statusText != null)
            statusTextWidth = textPaint.measureText(statusText);

        float statusTextPadding = 0f;

        // compute the percent text width
        float percentTextWidth = 0f;

        if (percentText != null)
            percentTextWidth = textPaint.measureText(percentText);

        // Added only when both status and percent text are present. This is integer division, so
        // padding 9 yields 4.
        if (statusTextWidth > 0f && percentTextWidth > 0f)
            statusTextPadding = padding / 2;

        // compute the cancel-x width and position
        float cancelIconWidth = 0f;
        float cancelIconStartX = 0f;
        float cancelIconStartY = 0f;
        float cancelIconEndX = 0f;
        float cancelIconEndY = 0f;

        if (showCancelIcon)
        {
            cancelIconStartY = padding;
            cancelIconEndX = textBottom - padding;
            // The icon is a square of side height minus 2 × padding at the right edge. Example:
            // width 300, height 40, padding 8 gives x 268–292 and y 8–32.
            cancelIconStartX = cancelIconEndX - (textTop - padding * 2);
            cancelIconWidth = cancelIconEndX - cancelIconStartX;
            cancelIconEndY = textTop - padding;
        }

        // compute the detail text width
        float detailTextWidth = 0;

        if (infoText != null)
            detailTextWidth = textPaint.measureText(infoText);

        float detailTextPadding = 0f;

        // The 2.5 × padding gap is used only when detail text sits next to the cancel icon.
        if (detailTextWidth > 0f && cancelIconWidth > 0f)
            detailTextPadding = padding * 2.5f;

        // if text and cancel icon wont' fit in the rect, chop some padding space
        float difference = Math.max(statusTextWidth + statusTextPadding + percentTextWidth + cancelIconWidth + detailTextPadding + detailTextWidth - visibleRectWidth, 0f);

        if (difference > 0f && detailTextPadding > 0f && difference < (statusTextPadding + detailTextPadding) / 2.0f)
        {
            float multiple = statusTextPadding / detailTextPadding;
            statusTextPadding = (float) Math.floor(statusTextPadding * multiple);
            detailTextPadding = Math.max((float) Math.floor(detailTextPadding * multiple), padding);
        }

        // if text and cancel icon wont' fit in the rect, drop the detail text
        if ((statusTextWidth + statusTextPadding + percentTextWidth + cancelIconWidth + detailTextPadding + detailTextWidth) - visibleRectWidth > 0f)
            detailTextPadding = detailTextWidth = 0;

        // compute the change in width between actual and desired
        difference = (statusTextWidth + statusTextPadding + percentTextWidth + cancelIconWidth + detailTextPadding + detailTextWidth) - visibleRectWidth;

        // if we have an adjusted string to draw
        String adjustedStatusText = statusText;

        // The detail text is dropped first; the status text is then middle-ellipsized to absorb
        // any remaining overflow. Percent text and cancel icon are never shrunk.
        if (difference > 0)
        {
            // ellipsize the status text
            adjustedStatusText = (String) TextUtils.ellipsize(statusText, textPaint, Math.max(statusTextWidth - difference, 0f), TextUtils.TruncateAt.MIDDLE);
            // Re-measured so the percent text that follows starts after the shortened string.
            statusTextWidth = textPaint.measureText(adjustedStatusText);
        }

        // draw the status text
        if (statusTextWidth > 0f)
            canvas.drawText(adjustedStatusText, padding, baseline, textPaint);

        // draw the percent text
        if (percentTextWidth > 0f)
        {
            progress = padding + statusTextWidth + statusTextPadding;

            canvas.drawText(percentText, progress, baseline, textPaint);
        }

        // draw the cancel icon
        if (cancelIconWidth > 0f)
        {
            canvas.drawLine(cancelIconStartX, cancelIconStartY, cancelIconEndX, cancelIconEndY, textPaint);
            canvas.drawLine(cancelIconEndX, cancelIconStartY, cancelIconStartX, cancelIconEndY, textPaint);
        }

        // draw the detail text right aligned
        if (detailTextWidth > 0)
        {
            // Right-aligned against the cancel icon and its gap. Example: 300 - 8 - 24 - 20 - 60 =
            // 188.
            float detailTextStartX = textBottom - padding - cancelIconWidth - detailTextPadding - detailTextWidth;

            canvas.drawText(infoText, detailTextStartX, baseline, textPaint);
        }
    }

    /**
     * Sets the media entity.
     *
     * @param mediaEntity The media entity.
     */
    public void setMediaEntity(MediaEntity mediaEntity)
    {
        // if there is no transfer observer and the new media entity is null, there is nothing to do
        if (mediaEntity == null && transferObserver == null)
            return;

        // if there is no transfer observer, create one
        if (transferObserver == null)
        {
            transferObserver = new MediaTransferObserver();

            // bind the new observer right away if the view is already attached
            if (ViewCompat.isAttachedToWindow(this))
                transferObserver.setDisplay(this);
        }

        // configure the transfer observer
        transferObserver.setMediaEntity(mediaEntity);

        // if the new media entity is null, destroy the transfer observer
        if (mediaEntity == null)
            transferObserver = null;
    }


    /**
     * Sets whether the cancel icon should be displayed.
     *
     * @param isVisible <b>true</b> means the cancel icon will be displayed.
     */
    public void setShouldShowCancelIcon(boolean isVisible)
    {
        // Redraws only on a real change; the icon's space is also subtracted from the room left
        // for text.
        if (showCancelIcon != isVisible)
        {
            showCancelIcon = isVisible;
            invalidate();
        }
    }


    /**
     * Sets the display options for transfers.
     *
     * @param options The display options.
     */
    public void setTransferDisplayOptions(final int options)
    {
        if (options != transferDisplayOptions)
        {
            transferDisplayOptions = options;
            invalidate();
        }
    }


    /**
     * Sets the transfer info text.
     *
     * @param text The info text.
     */
    @Override
    public void setTransferInfoText(String text)
    {
        // This compares references, so an equal but distinct string still triggers a redraw. The
        // same holds for the percent and status setters.
        if (text != infoText)
        {
            infoText = text;
            invalidate();
        }
    }


    /**
     * Sets the transfer progress percent text.
     *
     * @param text The progress percent text.
     */
    @Override
    public void setTransferPercentText(String text)
    {
        if (text != percentText)
        {
            percentText = text;
            invalidate();
        }
    }


    /**
     * Sets the transfer progress bar color.
     *
     * @param color The progress bar color.
     */
    @Override
    public void setTransferProgressBarColor(int color)
    {
        // Recolors the drawable wrapped in the ClipDrawable, so the current progress slice keeps
        // its size.
        progressDrawable.setColor(color);
    }


    /**
     * Sets the displayed transfer status text.
     *
     * @param text The transfer status text.
     */
    @Override
    public void setTransferStatusText(String text)
    {
        if (text != statusText)
        {
            statusText = text;
            invalidate();
        }
    }

    /**
     * Sets the progress bar visible value.
     *
     * @param hidden True for hiding the progress view, false for displaying it.
     * @param animated BOOL indicating whether the progress view visibility is animated.
     */
    @Override
    public void setProgressBarVisibility(boolean hidden, boolean animated)
    {
        // GONE also releases the view's layout space.
        if (hidden)
            setVisibility(GONE);
        else
            setVisibility(VISIBLE);
    }


    /**
     * Sets the overall progress.
     *
     * @param overallProgress The overall progress.
     * @param animated <b>true</b> means the progress bar will be updated with an animation.
     */
    @Override
    public void setOverallProgress(float overallProgress, boolean animated)
    {
        // offset the progress so that at least 11 pixels of the bar are always shown
        float w = getWidth();

        // When the width is 11 px or less, including before the first layout when it is 0, no
        // offset is applied.
        if (w > 11.0f)
        {
            // Example: width 200 gives p = 0.055. Progress 0 maps to ceil(55) = 55 of 1000, so 11
            // px show, and 0.5 maps to 528.
            float p = 11.0f / w;
            // After this scaling, setProgress() takes the 0–1 fraction in units of the 1000
            // maximum set in the constructor. The ceil turns any non-zero fraction into at least 1
            // unit.
            overallProgress = overallProgress * (1.0f - p) + p;
        }

        // set the progress value (support fractional percents)
        setProgress((int) Math.ceil(overallProgress * 1000));
    }
}
