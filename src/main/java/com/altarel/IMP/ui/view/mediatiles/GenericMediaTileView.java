/*
 * Lays out and draws one media tile: up to three stacked artwork views, an info strip along the
 * bottom, an optional artist badge with a label, a transfer progress view and a caption overlay. A
 * tint, a play icon, an action icon and centered text are painted straight onto the canvas.
 * bindMediaEntity fills the child views from a MediaEntity. onMeasureContent and onLayoutContent
 * then size and place the children and store icon and text positions in fields, which
 * drawBackground reads, so layout has to run before drawing. Icon bitmaps, badge measure specs and
 * insets are static fields shared by every instance, loaded by initResources when the first
 * instance is built. getPartAt maps touch coordinates to part numbers using the same icon choice
 * that drawing uses.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.util.URL;

import java.util.Date;

import app.media4.CaptionedImageView;
import app.media4.CompletionCallback;
import app.media4.DateFormatCache;
import app.media4.PlaceholderBitmaps;
import app.media4.ShareIconUtils;
import common.TileInfoView;

import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.ResourceIds;
import resources.StringIds;

/**
 * A tile that listens to its own key events and forwards image-load completion to its artwork
 * views.
 */
public final class GenericMediaTileView
        extends MediaTile
        implements
            View.OnKeyListener,
            CompletionCallback {
    /**
     * Static bitmaps and sizes are shared by all tiles; initViews fills them only while
     * actionIconNormal is still null.
     */
    private static Bitmap actionIconSelected;
    private static Bitmap actionIconNormal;
    private static Bitmap placeholderIcon;
    /**
     * Exact measure specs for the badge, both built from the same badgeSize dimension, so the
     * badge is square.
     */
    private static int badgeWidthSpec;
    private static int badgeHeightSpec;
    private static int borderOffset;
    private static int actionIconInset;
    private static int actionIconTopMargin;
    /**
     * Text drawn at the tile center in drawBackground, only when a section is set; bindMediaEntity
     * clears it on each bind.
     */
    private String centerText;
    /**
     * Center of the tile relative to its own origin (width/2, height/2), not offset by the layout
     * left and top.
     */
    private int textCenterX;
    private int textCenterY;
    private Paint textPaint;
    /**
     * Number of artwork views in use: 0 after reset and 1 after bindItem. The measure loop and the
     * layout choice both depend on it.
     */
    private byte imageCount;
    private ImageView[] artworkViews;
    private TileInfoView infoView;
    /**
     * Date mode 0 to 3 that selects which entity date is shown; any other value yields no date.
     */
    private byte dateToShow;
    private String datePrefix;
    private MediaTransferProgressView progressView;
    private TextView labelView;
    private ImageView badgeView;
    private int expandToMoreCount;
    private Paint tintPaint;
    private boolean showsDate;
    private boolean shouldShowLocationIcon;
    private boolean showsSharingInfo;
    /**
     * Action and play icon positions are computed in onLayoutContent and read by drawBackground.
     */
    private int actionIconX;
    private int actionIconY;
    private CaptionedImageView overlayView;
    private ShareEvent socialContext;
    private int playIconX;
    private int playIconY;
    /**
     * Builds all child views at construction, so every field used by measure and layout is
     * non-null from the start.
     */
    public GenericMediaTileView(Context context) {
        super(context);
        initViews(context);
    }

    public boolean hasSection() {
        return section != null;
    }

    /**
     * Passes the completion callback on to each artwork view that exists.
     */
    @Override
    public void onComplete() {
        for (ImageView currIV: artworkViews) {
            if (currIV != null) {
                currIV.onComplete();
            }
        }
    }

    @Override
    protected void onMeasureContent(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets the label height, the progress view and, in non-exact mode, the info strip take
        // their natural size.
        int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            int size = MeasureSpec.getSize(widthMeasureSpec);

            for (int i = 0; i < imageCount; i++) {
                // Only the first imageCount artwork views are measured, each with the tile's own
                // specs.
                artworkViews[i].measure(widthMeasureSpec, heightMeasureSpec);
            }

            overlayView.measure(widthMeasureSpec, heightMeasureSpec);

            // for the label
            {
                // The label may use at most half the tile width; for example, 300 px gives a 150
                // px AT_MOST spec.
                int w = (int) (size * 0.5f);
                labelView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), unspecifiedSpec);
                badgeView.measure(badgeWidthSpec, badgeHeightSpec);
            }

            // In EXACTLY mode the info strip is told the full tile width; otherwise it reports its
            // natural width.
            if (mode == MeasureSpec.EXACTLY) {
                infoView.measure(widthMeasureSpec, unspecifiedSpec);
            }
            else {
                infoView.measure(unspecifiedSpec, unspecifiedSpec);
            }

            progressView.measure(unspecifiedSpec, unspecifiedSpec);
        }

        {
            // The tile size is the larger of the first artwork and the info strip in each
            // direction. For example, artwork 200x150 with info 220x40 gives 220x150.
            int width = Math.max(artworkViews[0].getMeasuredWidth(), infoView.getMeasuredWidth());
            int height = Math.max(artworkViews[0].getMeasuredHeight(), infoView.getMeasuredHeight());
            setMeasuredDimension(0 + width, 0 + height);
        }
    }

    @Override
    protected void onLayoutContent(int left, int top, int width, int height) {
        int infoHeight = infoView.getMeasuredHeight();

        ImageView iv = (imageCount > 0) ? artworkViews[0] : null;

        isLandscape();

        if (imageCount == 1) {
            // A single image fills the whole content area; more images are staggered by
            // layoutArtwork.
            artworkViews[0].layout(left, top, left + width, top + height);
        }
        else {
            layoutArtwork(left, top, width, height);
        }

        Bitmap playIcon = getCurrentPlayIcon();
        
        if (playIcon != null) {
            // Real-time videos center the play icon on the whole tile; other videos center it on
            // the first artwork view.
            if ((mediaEntity != null) && mediaEntity.isRealTimesVideo()) {
                playIconX = left + (width / 2) - (playIcon.getWidth() / 2);
                playIconY = top + (height / 2) - (playIcon.getHeight() / 2);
            }
            else {
                playIconX = iv.getLeft() + (iv.getWidth() - playIcon.getWidth()) / 2;
                playIconY = iv.getTop() + (iv.getHeight() - playIcon.getHeight()) / 2;
            }
        }

        // With several images, the info strip and action icon follow the last artwork layer. That
        // layer's size comes from layoutArtwork just above, so the artwork must be laid out first.
        boolean canShowArrowHint = (imageCount > 1);

        int infoWidth = width;
        if (canShowArrowHint) {
            infoWidth = artworkViews[2].getWidth();
        }

        Bitmap actionIcon = getCurrentActionIcon();

        if (actionIcon != null) {
            int actionIconWidth = actionIcon.getWidth();
            int offset = 0;

            if (canShowArrowHint) {
                // Moves the action icon down by the gap between the tile bottom and the bottom of
                // the last layer's box.
                offset = (height - artworkViews[2].getHeight());
            }

            // The icon's right edge sits actionIconInset pixels in from the right edge of the info
            // width.
            actionIconX = left + (infoWidth - actionIconWidth - actionIconInset);
            actionIconY = top + actionIconTopMargin + offset;
        }

        if (section != null) {
            textCenterX = width / 2;
            textCenterY = height / 2;
        }

        // The info strip is pinned to the bottom edge with its measured height.
        infoView.layout(left, top + (height - infoHeight), left + infoWidth, top + height);

        if (badgeView.getVisibility() == View.VISIBLE) {
            boolean isImageBorderVisible = (iv != null && iv.getBorderWidth() > 0);
            // When the first image draws a border, the badge is nudged inside it by borderOffset
            // in each direction.
            int delta = (isImageBorderVisible) ? borderOffset : 0;
            int x1 = ((iv != null) ? (iv.getLeft() + delta) : left);
            int y1 = ((iv != null) ? (iv.getTop() + delta) : top);

            int labelWidth = labelView.getMeasuredWidth();
            int labelHeight = labelView.getMeasuredHeight();
            int badgeWidth = badgeView.getMeasuredWidth();
            int badgeHeight = badgeView.getMeasuredHeight();

            // Centers the label vertically on the badge; for example, a 40 px badge and a 20 px
            // label give an offset of 10.
            int textTopOffset = (badgeHeight - labelHeight) / 2;
            badgeView.layout(x1, y1, x1 + badgeWidth, y1 + badgeHeight);
            // The label starts right after the badge, at its measured width.
            labelView.layout(x1 + badgeWidth, y1 + textTopOffset, x1 + badgeWidth + labelWidth,
                             y1 + textTopOffset + labelHeight);
        }

        if (overlayView.getVisibility() == View.VISIBLE) {
            overlayView.layout(left, top, left + width, top + height);
        }

        invalidate();
    }

    public Bitmap getBadge() {
        return badgeView.getBadge();
    }

    public String getDatePrefix() {
        return datePrefix;
    }

    public int getDateToShow() {
        return dateToShow;
    }

    public int getExpandToMoreCount() {
        return expandToMoreCount;
    }

    @Override
    protected MediaTransferProgressView getProgressView() {
        return progressView;
    }

    public ShareEvent getSocialContext() {
        return socialContext;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the first ACTION_DOWN of a press is handled, so held keys and key-up events are not
        // consumed.
        if ((event.getAction() != KeyEvent.ACTION_DOWN) || (event.getRepeatCount() != 0)) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                return notifyClick(0);
            }

            case KeyEvent.KEYCODE_MENU: {
                // On custom-action items MENU returns false, so the key is left to other handlers.
                if (!mediaEntity.isCustomAction()) {
                    return notifyClick(1);
                }
                return false;
            }

            default: {
                return false;
            }
        }
    }

    @Override
    protected void onTransferStateChanged(boolean hasTransfer, boolean hasNetTransfer) {
        setProgressVisible(hasTransfer);
    }

    @Override
    protected boolean shouldObserveTransfer(MediaEntity entity) {
        return (entity instanceof MediaItem);
    }

    public void setBadge(Bitmap badge) {
        badgeView.setBadge(badge);
    }

    public void setDatePrefix(String datePrefix) {
        this.datePrefix = datePrefix;
    }

    public void setDateToShow(int dateToShow) {
        // Stored as a byte, so values outside the byte range wrap; for example, 256 becomes mode
        // 0.
        this.dateToShow = (byte) dateToShow;
    }

    public void setExpandToMoreCount(int expandToMoreCount) {
        this.expandToMoreCount = expandToMoreCount;
    }

    public void setProgressVisible(boolean progressVisible) {
    }

    public void setShouldShowLocationIcon(boolean shouldShowLocationIcon) {
        this.shouldShowLocationIcon = shouldShowLocationIcon;
    }

    public void setShowsDate(boolean showsDate) {
        this.showsDate = showsDate;
    }

    public void setShowsSharingInfo(boolean shouldShowSharingInfo) {
        this.showsSharingInfo = shouldShowSharingInfo;
    }

    public void setSocialContext(ShareEvent socialContext) {
        this.socialContext = socialContext;
    }

    @Override
    protected void onSelectableChanged(boolean selectable) {
        // The progress view's cancel icon is shown only while the tile is not selectable, which
        // also enables hit part 2 in getPartAt.
        progressView.setShouldShowCancelIcon(!selectable);
        invalidate();
    }

    @Override
    protected void onTouchedPartChanged(int previouslyTouchedPart) {
        invalidate();
    }

    @Override
    protected void drawBackground(Canvas canvas, int x, int y, int w, int h) {
        // Painted in this order: tint, play icon, action icon, then center text, so later items
        // draw over earlier ones.
        int tintColor = getCurrentTintColor();

        if (tintColor != 0) {
            tintPaint.setColor(tintColor);
            tintPaint.setStyle(Paint.Style.FILL);
            // The tint covers the full view bounds, from 0,0 to getWidth and getHeight.
            canvas.drawRect(getCurrentTintRect(), tintPaint);
        }

        Bitmap playIcon = getCurrentPlayIcon();
        if (playIcon != null) {
            canvas.drawBitmap(playIcon, playIconX, playIconY, null);
        }

        Bitmap actionIcon = getCurrentActionIcon();
        if (actionIcon != null) {
            canvas.drawBitmap(actionIcon, actionIconX, actionIconY, null);
        }

        if ((section != null) && (centerText != null)) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(centerText, textCenterX, textCenterY, textPaint);
        }
    }

    /**
     * Shows exactly one artwork view and fills the info strip, overlay visibility and view id from
     * a MediaItem.
     */
    private void bindItem(MediaItem mediaItem) {
        boolean isCustomAction = mediaItem.isCustomAction();

        // Extra artwork layers are hidden and imageCount is set to 1, so layout takes the
        // full-size single-image path.
        setBackgroundColor(0x00000000);
        
        for (int i = 1; i < artworkViews.length; i++) {
            artworkViews[i].setVisibility(View.GONE);
        }

        artworkViews[0].setVisibility(View.VISIBLE);
        artworkViews[0].setPlaceholderBackgroundColor(0xffdddddd);
        artworkViews[0].setImageURL(mediaItem.getArtworkURL());
        artworkViews[0].setBorderWidth(0f);
        imageCount = 1;
        
	    infoView.setAppearance(0);

        // Custom-action items hide the info strip and clear its text and icons.
        if (!isCustomAction) {
            mediaItem.getTitle();
            
            infoView.setDescription(null);
            infoView.setTitle(mediaItem.getTitle());
	        infoView.setVisibility(View.VISIBLE);

            String date = "";

            // Real-time videos always get a date from getDisplayDate, whatever showsDate is. Other
            // items get one from getDateOfMode only when showsDate is true.
            if (!mediaItem.isRealTimesVideo()) {
	            if (showsDate) {
                    date = formatDateText(mediaItem);
	            }
            }
            else {
                date = formatDisplayDate(mediaItem);
            }
            infoView.setSubtitle(date);

            infoView.setInfoText("");

            // The location icon comes from PlaceholderBitmaps for this item and deviceTypeMask,
            // and only when enabled.
            Bitmap locationIcon = (shouldShowLocationIcon) ? PlaceholderBitmaps.getThumbnail(mediaItem, 0,
                deviceTypeMask) : null;
            infoView.setLocationIcon(locationIcon);
            infoView.setInfoLocationIcon(null);
        }
        else {
            infoView.setVisibility(View.GONE);
            infoView.setSubtitle(null);
            infoView.setInfoText(null);
            infoView.setLocationIcon(null);
            infoView.setInfoLocationIcon(null);
        }

        overlayView.setVisibility(((isItemWithoutDeviceMask()) ? View.VISIBLE : View.GONE));

        // The view id is set by media kind and checked in this order; items of none of these kinds
        // keep their current id.
        if (mediaItem.isPhoto()) {
            setId(ResourceIds.photoTile);
        }
        else if (mediaItem.isRealTimesVideo()) {
            setId(ResourceIds.realTimesVideoTile);
        }
        else if (mediaItem.isVideo()) {
            setId(ResourceIds.videoTile);
        }
    }

    /**
     * Maps dateToShow to an entity date: 0 release, 1 library insertion, 2 last modification, 3
     * share.
     */
    private Date getDateOfMode(MediaEntity mediaEntity) {
        Date dateToDisplay = null;

        switch (dateToShow) {
            case 0:
                dateToDisplay = mediaEntity.getReleaseDate();
                break;
            case 1:
                dateToDisplay = mediaEntity.getLibraryInsertionDate();
                break;
            case 2:
                dateToDisplay = mediaEntity.getLastModificationDate();
                break;
            case 3:
                dateToDisplay = mediaEntity.getShareDate();
                break;
        }
        return dateToDisplay;
    }

    /**
     * Like getDateOfMode, except that modes 0 and 1 both give the release date.
     */
    private Date getDisplayDate(MediaEntity mediaEntity) {
        Date dateToDisplay = null;

        switch (dateToShow) {
            case 0:
            case 1: {
	            dateToDisplay = mediaEntity.getReleaseDate();
	            break;
	        }
            case 2: {
                dateToDisplay = mediaEntity.getLastModificationDate();
                break;
            }

            case 3: {
                dateToDisplay = mediaEntity.getShareDate();
                break;
            }
        }

        return dateToDisplay;
    }

    /**
     * Returns datePrefix followed by the date in the cached with-year format, or an empty string
     * when there is no date. Because StringBuilder appends a null prefix as the text null, the
     * prefix is kept as an empty string by default.
     */
    private String formatDisplayDate(MediaEntity mediaEntity) {
        Date date = getDisplayDate(mediaEntity);

        if (date != null) {
            String formattedDate = DateFormatCache.getInstance().getDateWithYearFormat().format(date);
            StringBuilder sb = new StringBuilder();
            sb.append(datePrefix).append(formattedDate);
            return sb.toString();
        }

        return "";
    }

    private String formatDateText(MediaEntity mediaEntity) {
        Date date = getDateOfMode(mediaEntity);

        if (date != null) {
            String formattedDate = DateFormatCache.getInstance().getDateWithYearFormat().format(date);
            StringBuilder sb = new StringBuilder();
            sb.append(datePrefix).append(formattedDate);
            return sb.toString();
        }

        return "";
    }

    /**
     * The badge and label are shown only for a MediaItem that has an artist artwork URL. The badge
     * then loads that URL with a share placeholder, and the label shows the artist. In every other
     * case both are hidden.
     */
    private void updateLabel(MediaEntity mediaEntity) {
        boolean shouldShowLabel = false;
        URL artistArts = null;
        
        if (mediaEntity instanceof MediaItem) {
            String label = null;
            MediaItem item = (MediaItem) mediaEntity;
            artistArts = item.getArtistArtworkUrl();
            if (artistArts != null) {
                shouldShowLabel = true;
                label = item.getArtist();
                labelView.setText(label);
                badgeView.setImageURL(artistArts);
                badgeView.setPlaceholderImage(ShareIconUtils.getPlaceholderBitmap());
            }
        }

        if (shouldShowLabel) {
            labelView.setVisibility(View.VISIBLE);
            badgeView.setVisibility(View.VISIBLE);
        }
        else {
            labelView.setVisibility(View.GONE);
            badgeView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindMediaEntity(MediaEntity mediaEntity) {
        // Cleared first so a previous binding's center text is never drawn for the new entity.
        centerText = null;

        if (mediaEntity instanceof MediaItem) {
            bindItem((MediaItem) mediaEntity);
        }

        // With sharing info off, the badge and label are hidden and the badge bitmap is dropped.
        if (showsSharingInfo) {
            updateLabel(mediaEntity);
        }
        else {
            badgeView.setVisibility(View.GONE);
            labelView.setVisibility(View.GONE);
            setBadge(null);
        }
    }
    /**
     * Converted as a dip value in initResources, giving the badge offset in pixels.
     */
    private static final int BORDER_OFFSET_IN_PX = 1;

    private Bitmap getCurrentActionIcon() {
        // The action icon appears only on enabled, selectable tiles bound to an entity and without
        // a section. Layout, drawing and hit testing all call this method, so they always agree.
        boolean showActionIcon = (isEnabled()
                && mediaEntity != null && section == null && isSelectableAndEnabled());
        Bitmap result = null;

        if (showActionIcon) {
            result = isSelected() ? actionIconSelected : actionIconNormal;
        }

        return result;
    }

    private Bitmap getCurrentPlayIcon() {
        Bitmap playIcon = null;

        // Section tiles never get a play icon. The cast assumes every video entity is a MediaItem.
        if ((mediaEntity != null) && (section == null) && mediaEntity.isVideo()) {
            // flag bit 0x100 selects the alternative icon
            boolean isPlaceholderMobile = ((((MediaItem) mediaEntity).getLocalFileOrigin() & 0x100) != 0);
            playIcon = (isPlaceholderMobile) ? PlaceholderBitmaps.getAltPlaceholder(false)
                                             : PlaceholderBitmaps.getVariantPlaceholder(false);
        }

        return playIcon;
    }

    /**
     * Checked in priority order: a disabled tile gets a translucent white wash, and a selectable
     * item tile gets no tint. Otherwise, touching part 0 darkens the tile, more strongly for
     * sections. A section tile not touched on part 0 gets the darkest shade, and everything else
     * gets none.
     */
    private int getCurrentTintColor() {
        int touchedPart = getTouchedPart();
        int tintColor = 0;

        if (!isEnabled()) {
            tintColor = 0x60ffffff;
        }
        else if (isSelectableAndEnabled() && (section == null)) {
            tintColor = 0;
        }
        else if (touchedPart == 0) {
            tintColor = (section == null) ? 0x40000000 : 0x80000000;
        }
        else if (section != null) {
            tintColor = 0x90000000;
        }
        else {
            tintColor = 0;
        }

        return tintColor;
    }

    private Rect getCurrentTintRect() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    @Override
    protected int getPartAt(float x, float y) {
        int width = getWidth();
        int height = getHeight();

        // Points outside the view give -1, and points inside that match no icon area give 0.
        if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) {
            return -1;
        }
        else {
            Bitmap actionIcon = getCurrentActionIcon();
            if (actionIcon != null) {
                // The action hit area is a square in the top-right corner, twice the icon's larger
                // side; a 24x24 icon gives a 48 px square.
                int border = Math.max(actionIcon.getWidth(), actionIcon.getHeight()) * 2;
                if ((width - border <= x) && (width > x) && (0 <= y) && (border > y)) {
                    return 1;
                }
            }
            if ((progressView.getVisibility() == View.VISIBLE) && progressView.isShowCancelIcon()) {
                // The cancel area extends past the progress view by its own height. For example,
                // with height 10 and right edge 300, x runs from 280 to 309 and y from top-10 to
                // bottom+9.
                int radius = progressView.getHeight();
                int minX = progressView.getRight() - 2 * radius;
                int maxX = progressView.getRight() + radius;
                int minY = progressView.getTop() - radius;
                int maxY = progressView.getBottom() + radius;
                if ((minX <= x) && (maxX > x) &&
                    (minY <= y) && (maxY > y)) {
                    return 2;
                }
            }

            return 0;
        }
    }

    private void initViews(Context context) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // 6 dp in pixels, used as the label's left padding and rounded up; at density 1.5 that is
        // 9 px.
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);

        showsDate = true;
        dateToShow = 0;
        datePrefix = "";

        if (actionIconNormal == null) {
            initResources(res, metrics);
        }

        tintPaint = new Paint(Paint.DITHER_FLAG);

        // create the text paint
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize((float) res.getDimensionPixelSize(DimenIds.textSize));

        artworkViews = new ImageView[3];

        // Views are added from index 2 down to 0, so artworkViews[0] is the last child added and
        // draws on top of the other layers.
        for (int i = artworkViews.length - 1; i >= 0; i--) {
            artworkViews[i] = new ImageView(context);
            artworkViews[i].setContentMode(2);
            artworkViews[i].setVisibility(View.GONE);
            addView(artworkViews[i]);
        }

        artworkViews[0].getImageRequestOptions().addFlags(9);

        infoView = new TileInfoView(context);
        setBackgroundColor(0x00000000);
        addView(infoView);
        progressView = new MediaTransferProgressView(context);
        progressView.setShouldShowCancelIcon(true);
        progressView.setVisibility(View.GONE);
        addView(progressView);
        // The label is white, single-line and ends with an ellipsis, so long artist names fit the
        // half-width limit set in measure.
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                              res.getDimensionPixelSize(DimenIds.labelTextSize));
        labelView.setTextColor(0xffffffff);
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setPadding((int) Math.ceil(spacing), 0, 0, 0);
        labelView.setVisibility(View.GONE);
        addView(labelView);
        badgeView = new ImageView(context);
        badgeView.setBadgeLocation(0);
        badgeView.setVisibility(View.GONE);
        addView(badgeView);
        overlayView = new CaptionedImageView(context);
        overlayView.setIcon(placeholderIcon);
        overlayView.setTitle(res.getString(StringIds.overlayTitle));
        overlayView.setDescription(res.getString(StringIds.overlayDescription));
        overlayView.setVisibility(View.GONE);
        addView(overlayView);
        // Key events are routed to onKey on this same instance.
        setOnKeyListener(this);
    }

    // Stacks the artwork views, shifting each layer by 3% of the tile size.
    private void layoutArtwork(int left, int top, int width, int height) {
        float f = 0.01f;
        float xInset = width * f * 3f;
        float yInset = height * f * 3f;

        // Layer i is inset i steps from the left and bottom and n-1-i steps from the right and
        // top, so layer 0 hugs the bottom-left and the last layer hugs the top-right. For three
        // images on 200x100, the steps are about 6 and 3 px (ceil can add one), so layer 0 spans x
        // 0 to about 188 and y about 6 to 100.
        for (int i = 0, n = imageCount; i < n; i++) {
            int l = (int) Math.ceil(xInset * i) + left;
            int r = left + width - (int) Math.ceil(xInset * (n - 1 - i));
            int t = (int) Math.ceil(yInset * (n - 1 - i)) + top;
            int b = top + height - (int) Math.ceil(yInset * i);

            artworkViews[i].layout(l, t, r, b);
        }
    }

    @Override
    protected void reset() {
        // The parent reset runs first, then this tile's own content is cleared.
        super.reset();
        // Sets imageCount to 0 so measure skips every artwork view until the next bind sets it
        // again.
        imageCount = 0;
        infoView.setAppearance(0);
        infoView.setDescription(null);
        infoView.setTitle(null);
        infoView.setSubtitle(null);
        infoView.setInfoText(null);
        infoView.setLocationIcon(null);
        infoView.setInfoLocationIcon(null);
        badgeView.setImage(null);
        badgeView.setPlaceholderImage(null);
        labelView.setText(null);
        setBadge(null);
        // Returns the tile to the generic tile id, which bindItem replaces by media kind.
        setId(ResourceIds.mediaTile);
    }

    /**
     * Fills the shared statics; decoded bitmaps and pixel sizes depend on the given Resources and
     * display density.
     */
    public static void initResources(Resources res, DisplayMetrics metrics) {
        actionIconSelected = BitmapFactory.decodeResource(res, DrawableIds.actionIconSelected);
        actionIconNormal = BitmapFactory.decodeResource(res, DrawableIds.actionIconNormal);
        placeholderIcon = BitmapFactory.decodeResource(res, DrawableIds.placeholderIcon);

        float dimension = res.getDimensionPixelSize(DimenIds.badgeSize);

        badgeWidthSpec = MeasureSpec.makeMeasureSpec((int) dimension, MeasureSpec.EXACTLY);
        badgeHeightSpec = MeasureSpec.makeMeasureSpec((int) dimension, MeasureSpec.EXACTLY);

        // The cast truncates; for example, 1 dp at density 2.625 gives 2 px.
        borderOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                       BORDER_OFFSET_IN_PX,
                                                       metrics);
        actionIconInset = res.getDimensionPixelSize(DimenIds.actionIconInset);
        actionIconTopMargin = res.getDimensionPixelSize(DimenIds.actionIconTopMargin);
    }
}
