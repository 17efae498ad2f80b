/*
 * Draws a header row of an optional icon followed by a single-line title, then a horizontal
 * divider across the content width, then a wrapped description, all over a translucent grey
 * background. The setters store the icon, title and description and request layout. onMeasure
 * sizes the view from those contents and the spacing dimensions, and onDraw passes the padded
 * content box to drawContent. The spacing dimensions are static and are read from resources by the
 * first instance constructed, so every later instance reuses them.
 */
package app.media4;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import app.resources.DimenIds;

/**
 * This view draws an icon at the top left, with some text to the right.
 * Below that (also at the left) a divider line and a description are drawn.
 */
public class CaptionedImageView extends View {
    
    public CaptionedImageView(Context context) {
        super(context);
        initialize(context);
    }
    
    /**
     * Padding, paints and text sizes are set up per instance, while the static spacing values are
     * loaded only on the first call.
     */
    private void initialize(Context context) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        
        if (!dimensionsLoaded) {
            loadDimensions(res, metrics);
        }
        // This has to come after loadDimensions: on the first instance the static padding fields
        // are still zero until that call fills them.
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        
        iconPaint = new Paint(Paint.DITHER_FLAG);
        iconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        
        dividerPaint = new Paint(Paint.DITHER_FLAG);
        dividerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        dividerPaint.setColor(0xFFFFFFFF);
        dividerPaint.setStrokeWidth(dividerStroke);
        
        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG);
        titlePaint.setColor(0xFFFFFFFF);
        titlePaint.setTextSize(res.getDimensionPixelSize(DimenIds.captioned_view_title_text_size));
        
        descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG);
        descriptionPaint.setColor(0xFFFFFFFF);
        descriptionPaint.setTextSize(res.getDimensionPixelSize(DimenIds.captioned_view_description_text_size));
        
        // Both start empty rather than null because onMeasure and drawContent call length() on
        // them without a null check.
        title = "";
        description = "";
        
        setBackgroundColor(0xC8AAAAAA);
    }
    
    /**
     * The flag is set before the reads. The top-padding dimension is used for both the top and
     * bottom padding in initialize.
     */
    private void loadDimensions(Resources res, DisplayMetrics metrics) {
        dimensionsLoaded = true;
        horizontalPadding = res.getDimensionPixelSize(DimenIds.captioned_view_horizontal_padding);
        verticalPadding = res.getDimensionPixelSize(DimenIds.captioned_view_top_padding);
        int resId = DimenIds.captioned_view_content_inset;
        leftIndent = res.getDimensionPixelSize(resId);
        iconSpacing = res.getDimensionPixelSize(DimenIds.captioned_view_icon_spacing);
        dividerStroke = res.getDimensionPixelSize(DimenIds.captioned_view_divider_width);
        dividerMargin = res.getDimensionPixelSize(DimenIds.captioned_view_divider_margin);
        textSpacing = res.getDimensionPixelSize(DimenIds.captioned_view_description_spacing);
    }
    
    /**
     * Lays out top to bottom from (left, top). The header is the icon plus iconSpacing, then the
     * title to its right. The divider sits below the taller of the two, and the description is
     * drawn below the divider.
     */
    private void drawContent(Canvas canvas, int left, int top, int width, int height) {
        int headerWidth = 0;
        int headerHeight = 0;
        int titleTextHeight = 0;
        Bitmap icon = this.icon;
        if (icon != null) {
            canvas.drawBitmap(icon, left + leftIndent, top, iconPaint);
            
            headerWidth = icon.getWidth() + iconSpacing;
            headerHeight = icon.getHeight();
        }
        if (title.length() > 0) {
            // The title gets the width left after the header and an indent on each side, clamped
            // at zero. For example, width 400 with a 48 px icon, spacing 8 and indent 16 gives 400
            // - 56 - 32 = 312, and a longer title is cut in the middle with an ellipsis.
            float textWidth = Math.max(width - headerWidth - (leftIndent*2), 0);
            CharSequence title = TextUtils.ellipsize(this.title, titlePaint, textWidth, TextUtils.TruncateAt.MIDDLE);
            int length = title.length();
            float titleHeight = titlePaint.getTextSize();
            float titleBaseline = titleHeight;
            // When the icon is taller than the text size, the baseline is placed so the text is
            // centred against the icon. For example, icon height 48 and text size 20 gives a
            // baseline at 48 - 14 = 34. Otherwise the baseline equals the text size, so the text
            // fills the top row.
            if (headerHeight > titleHeight) 
            {
                titleBaseline = headerHeight - ((headerHeight - titleHeight)/2.0f);
            }
            canvas.drawText(title, 0, length, left + leftIndent + headerWidth, top + titleBaseline, titlePaint);
            titleTextHeight = (int) Math.ceil(titleHeight);
        }
        // The divider spans the full content width with no indent, so it is wider than the title
        // and description text.
        top += Math.max(headerHeight, titleTextHeight) + dividerMargin;
        canvas.drawLine(left, top, left + width, top, dividerPaint);
        top += textSpacing;

        // The description wraps at the content width minus both indents. The translate moves the
        // layout's origin to the indented position, and save/restore keeps that shift from
        // affecting later drawing on the canvas.
        StaticLayout descriptionLayout 
            = new StaticLayout(description, descriptionPaint, Math.max(width - (leftIndent*2), 0), 
                               Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        canvas.save();
        canvas.translate(left + leftIndent, top);
        descriptionLayout.draw(canvas);
        canvas.restore();
    }

    public String getDescription() {
        return description;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Draw the contents of the view.
     * @see android.view.View#onDraw
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int top = getPaddingTop();
        int left = getPaddingLeft();
        // Width and height are clamped at zero so a view smaller than its padding never passes a
        // negative size to drawContent.
        int width  = Math.max(getWidth()  - getPaddingLeft() - getPaddingRight(), 0);
        int height = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
        drawContent(canvas, left, top, width, height);
    }

    /**
     * Invalidate the view when relayout occurs.
     * @see android.view.View#onLayout
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Invalidating here makes a new size or position repaint the content with the new bounds.
        invalidate();
    }
    

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // EXACTLY keeps the given size. Otherwise the desired size is computed from the contents,
        // raised to the suggested minimum, and for AT_MOST capped at the given size.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        if (widthMode != MeasureSpec.EXACTLY) {
            float headerWidth = 0;
            Bitmap icon = this.icon;
            if (icon != null)
            {
                headerWidth = icon.getWidth() + iconSpacing;
            }
            float titleWidth = 0.0f;
            if (title.length() > 0) {
                titleWidth = titlePaint.measureText(title);
            }
            float textWidth = 0.0f;
            if (description.length() > 0) {
                textWidth = descriptionPaint.measureText(description);
            }
            // The width uses the description measured as one unwrapped line, compared against the
            // header plus title.
            float totalWidth = Math.max(titleWidth + headerWidth, textWidth);
            // Example: padding 12, indent 16, a 48 px icon with spacing 8, title 200 and
            // description 150 give 12 + 16 + max(256, 150) + 16 + 12 = 312.
            int contentWidth = (int)(0 + getPaddingLeft() + leftIndent + totalWidth) + leftIndent + getPaddingRight();

            width = Math.max(contentWidth, getSuggestedMinimumWidth());
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
            }
        }
        
        if (heightMode != MeasureSpec.EXACTLY) {
            float headerHeight = 0.0f;
            Bitmap icon = this.icon;
            if (icon != null)
            {
                headerHeight = icon.getHeight();
            }
            float titleHeight = 0.0f;
            if (title.length() > 0) {
                titleHeight = titlePaint.getTextSize();
            }
            float textHeight = 0.0f;
            if (description.length() > 0) {
                textHeight = descriptionPaint.getTextSize();
            }
            titleHeight = Math.max(headerHeight, titleHeight);
            // Only one line of description text size is counted. Example: padding 10, max(icon 48,
            // title 20) = 48, margin 6, stroke 2, spacing 4, description size 14 gives 10 + 48 + 6
            // + 2 + 4 + 14 + 10 = 94.
            int contentHeight =
                (int)((int)(0 + getPaddingTop() + titleHeight) + dividerMargin + dividerStroke + textSpacing + textHeight)
                              + getPaddingBottom();
            height = Math.max(contentHeight, getSuggestedMinimumHeight());
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
        }
        
        setMeasuredDimension(width, height);
    }
    
    /**
     * The check is by reference, so an equal but different String still triggers a relayout. Null
     * is stored as an empty string, which keeps the length() calls safe.
     */
    public void setDescription(String description) {
        if (description != this.description) {
            this.description = description == null ? "" : description;
            requestLayout();
        }
    }
    
    /**
     * A null icon removes the header, so the title starts at the indent and centres only against
     * its own size.
     */
    public void setIcon(Bitmap icon) {
        if (icon != this.icon) {
            this.icon = icon;
            requestLayout();
        }
    }
    
    public void setTitle(String title) {
        if (title != this.title) {
            this.title = title == null ? "" : title;
            requestLayout();
        }
    }
    
    //-- Member Variables --------------------------------------------------
    private static boolean dimensionsLoaded;
    /**
     * These are pixel sizes shared by all instances and filled in once by loadDimensions.
     */
    private static int horizontalPadding;
    private static int verticalPadding;
    private static int leftIndent;
    private static int iconSpacing;
    private static int dividerStroke;
    private static int dividerMargin;
    private static int textSpacing;
    /**
     * Per-instance content. Changing any of these through its setter triggers measure, layout and
     * redraw.
     */
    private Bitmap icon;
    private String title;
    private String description;
    private TextPaint titlePaint;
    private TextPaint descriptionPaint;
    private Paint iconPaint;
    private Paint dividerPaint;
    
}
