/*
 * Draws one segment tile: a thumbnail child fills the padded area and, for a bound segment,
 * bitmaps are painted over it after the child draws. onLayout computes and caches the positions of
 * the action icon (top right), a centred play placeholder for video, the edit icon (bottom right)
 * and, for video, a duration label on a rounded box; dispatchDraw reads those cached fields, so a
 * new segment needs refresh(), which requests layout. Icon bitmaps are static, loaded on the first
 * init and shared by every tile. The view is its own touch listener: down hit-tests, moving to
 * another part clears the touch, and up reports the part to the OnClickHandler.
 */
package app.media4;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.ui.view.ImageView;

import java.util.Locale;

import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.ResourceIds;

public final class SegmentView extends ViewGroup implements View.OnTouchListener {

	/**
	 * No active touch; hitTestPart itself returns 0 outside the button, so a press elsewhere still
	 * yields a click with part 0.
	 */
	private static final int kPartNone = -1;
	private static final int kPartButton = 1;

	/**
	 * Shared by all instances; init loads them only while actionIcon is still null.
	 */
	private static Bitmap actionIcon;
	private static Bitmap actionIconSelected;
	private static Bitmap editIcon;
	private static int iconMarginX;
	private static int iconMarginY;

	private int actionIconX;
	private int actionIconY;
	private TextPaint textPaint;
	private Paint backgroundPaint;
	private Rect textBounds;
	private int playIconX;
	private int playIconY;
	private int editIconX;
	private int editIconY;
	private int durationX;
	private int durationY;
	private String durationText;
	private Segment scene;
	private ImageView thumbnailView;
	private Drawable focusDrawable;
	private OnClickHandler onClickHandler;
	private boolean landscape;
	/**
	 * Stands in for View's own enabled flag: isEnabled and setEnabled read and write this field,
	 * and touches are ignored while it is false.
	 */
	private boolean enabledState;

	/**
	 * Likewise stands in for View's selected flag; it chooses which action icon is drawn.
	 */
	private boolean selectedState;

	private int touchedPart;
	private PointF touchPoint;
	private boolean isDuplicate = false;
	private boolean showsAnalysisData = false;
	/**
	 * Bounds of the rounded box behind the duration text, set in onLayout for video segments only.
	 */
	private int boxLeft;
	private int boxRight;
	private int boxTop;
	private int boxBottom;

	public SegmentView(Context context) {
		super(context);

		init(context);
	}

	// Only the bottom-right fifth of the view counts as the button.
	private int hitTestPart(float x, float y) {
		// Multiplying by 5 avoids division: on a 200 by 100 view a touch at (170, 90) gives 850 >
		// 800 and 450 > 400, so it hits the button.
		if (y * 5 > getHeight() * 4 && x * 5 > getWidth() * 4)
			return kPartButton;

		return 0;
	}

	private String formatDuration(long duration) {
		// Milliseconds become m:ss with no hour field: 125000 gives 2:05 and 3725000 gives 62:05;
		// leftover milliseconds are dropped.
		duration /= 1000;
		return String.format(Locale.US, "%d:%02d", duration / 60, duration % 60);
	}

	static public void loadIcons(Resources resources, DisplayMetrics metrics) {
		// Each call replaces the shared bitmaps and margins for every tile.
		actionIconSelected = BitmapFactory.decodeResource(resources, DrawableIds.action_icon_selected);
		actionIcon = BitmapFactory.decodeResource(resources, DrawableIds.action_icon);
		editIcon = BitmapFactory.decodeResource(resources, DrawableIds.edit_icon);
		iconMarginX = resources.getDimensionPixelSize(DimenIds.icon_margin_x);
		iconMarginY = resources.getDimensionPixelSize(DimenIds.icon_margin_y);
	}

	private void drawFocus(Canvas canvas, int paddingX, int paddingY, int width, int height) {
		// Nothing is drawn unless the view has focus and the frame drawable loaded.
		if (focusDrawable == null || !isFocused())
			return;

		// The frame takes the full outer bounds, padding included, and dispatchDraw draws it last
		// so it sits on top of the icons.
		focusDrawable.setBounds(paddingX, paddingY, width, height);
		focusDrawable.setState(ENABLED_FOCUSED_STATE_SET);
		focusDrawable.draw(canvas);
	}

	private void bindScene(Segment segment) {
		thumbnailView.setImageURL(segment.getThumbnailUrl());

		setEnabled(true);

		// Offsets 1 and 2 get their own view ids; every other offset shares the generic id.
		if (segment.getOffset() == 1)
			this.setId(ResourceIds.first_segment_view);
		else if (segment.getOffset() == 2)
			this.setId(ResourceIds.second_segment_view);
		else
			this.setId(ResourceIds.segment_view);
	}

	private Bitmap getCurrentActionIcon() {
		// The selected state picks the highlighted variant.
		return (isSelected() ? actionIconSelected : actionIcon);
	}

	private Bitmap getCurrentEditIcon() {
		return (scene != null ? editIcon : null);
	}

	private Bitmap getCurrentPlayIcon() {
		// Only video segments show this placeholder; for others onLayout skips the play position
		// as well.
		return (scene != null && scene.isVideoSegment() ? PlaceholderBitmaps.getVariantPlaceholder(true) : null);
	}

	private void showEmptyState() {
		thumbnailView.setImageURL(null);

		setEnabled(false);
		setId(ResourceIds.empty_segment_view);
	}

	private void setTouchedPart(int part) {
		// Redraws only when the part changes, so repeated move events don't invalidate.
		if (touchedPart != part) {
			touchedPart = part;

			invalidate();
		}
	}

	public void release() {
	}

	protected void init(Context context) {
		landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		enabledState = true;
		touchedPart = kPartNone;
		touchPoint = new PointF();

		this.setOnTouchListener(this);

		focusDrawable = ContextCompat.getDrawable(context, DrawableIds.focus_frame);
		setFocusable(true);
		// Focus stays on the tile and never passes to the thumbnail child.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		// Setup child views.
		thumbnailView = new ImageView(context);
		thumbnailView.setPlaceholderBackgroundColor(0xffdddddd);
		thumbnailView.setBorderWidth(0);

		// Match-parent params only; onLayout places the child itself inside the padding.
		addView(thumbnailView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Load the icons only on demand.
		if (actionIcon == null)
			loadIcons(resources, metrics);

		textPaint = new TextPaint(
				TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);

		textPaint.setTextSize(resources
				.getDimensionPixelSize(DimenIds.duration_text_size));
		// -1 is the ARGB value 0xffffffff, opaque white.
		textPaint.setColor(-1);
		textBounds = new Rect();

		backgroundPaint = new Paint();
		backgroundPaint.setColor(ResourcesCompat.getColor(context.getResources(), ColorIds.duration_background, context.getTheme()));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children draw first so icons and text land above the thumbnail.
		super.dispatchDraw(canvas);

		int outerWidth = this.getWidth();
		int outerHeight = this.getHeight();

		int paddingLeft = this.getPaddingLeft();
		int paddingTop = this.getPaddingTop();
		int paddingRight = this.getPaddingRight();
		int paddingBottom = this.getPaddingBottom();

		int bodyWidth = Math.max(outerWidth - paddingLeft - paddingRight, 0);
		int bodyHeight = Math.max(outerHeight - paddingTop - paddingBottom, 0);

		// Empty tiles show only the thumbnail placeholder and the focus frame.
		if (scene != null)
			drawIcons(canvas, paddingLeft, paddingTop, bodyWidth, bodyHeight);

		drawFocus(canvas, 0, 0, outerWidth, outerHeight);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	public int getContextMenuAlignOffsetX() {
		Bitmap bitmap = getCurrentEditIcon();
		// The context menu anchors on the edit icon's centre, or on the view's centre when there
		// is no segment.
		return (bitmap != null ? editIconX
				+ bitmap.getWidth() / 2 : getWidth() / 2);
	}

	public int getContextMenuAlignOffsetY() {
		Bitmap bitmap = getCurrentEditIcon();
		return (bitmap != null ? editIconY
				+ bitmap.getHeight() / 2 : getHeight() / 2);
	}

	public OnClickHandler getOnClickHandler() {
		return onClickHandler;
	}

	public Segment getScene() {
		return scene;
	}

	/**
	 * Returns true only when a handler is set to receive the click.
	 */
	protected boolean dispatchClick(int part) {
		OnClickHandler handler_ = onClickHandler;

		if (handler_ != null) {
			handler_.onClick(this, part);

			return true;
		}

		return false;
	}

	public void clearThumbnail() {
		thumbnailView.onComplete();
	}

	@Override
	public boolean isEnabled() {
		return enabledState;
	}

	@Override
	public boolean isSelected() {
		return selectedState;
	}

	protected void drawIcons(Canvas c, int left, int top, int w, int h) {

		Bitmap icon;

		icon = getCurrentActionIcon();
		if (icon != null)
			c.drawBitmap(icon, actionIconX, actionIconY, null);

		icon = getCurrentPlayIcon();
		if (icon != null)
			c.drawBitmap(icon, playIconX, playIconY, null);

		icon = getCurrentEditIcon();
		if (icon != null) {
			// Video segments get the duration box and text drawn before the edit icon, so the icon
			// overlaps the box's right end.
			if (scene.isVideoSegment()){
				c.drawRoundRect(new RectF(boxLeft, boxTop, boxRight, boxBottom), 5.0f, 5.0f, backgroundPaint);
				c.drawText(durationText, durationX, durationY, textPaint);
			}
			c.drawBitmap(icon, editIconX, editIconY, null);

		}

		if (showsAnalysisData) {
			// Debug text lines sit 40 px apart going up from the bottom of the body, from 10 to
			// 170 px above it, matching the 40 px text size.
			int color = 0xffffffff;
			int textSize = 40;
			Paint paint = new Paint();
			paint.setColor(color);
			paint.setTextSize(textSize);
			// Only image segments get analysis text; the face line prints the flag bit test as
			// true or false.
			if (scene.isImageSegment()) {
				MediaItem recentItem = scene.getMediaItem();
				c.drawText("Face detected: " + ((recentItem.getFlags() & 0x20000) != 0), left, top + h - 170,
						paint);
				if (isDuplicate){
					c.drawText("Duplicate! ", left, top + h - 130, paint);
				}
				c.drawText(recentItem.getFileName(), left, top + h - 90, paint);
				String sharpness = String.format("%.3f", recentItem.getSharpness());
				c.drawText("Sharpness: " + sharpness, left, top + h - 50, paint);
				String score = String.format("%.3f", recentItem.getVivacity());
				c.drawText("Score: " + score, left, top + h - 10, paint);
			}
		}

	}

	public void refresh() {
		Segment segment = this.scene;

		if (segment != null)
			bindScene(segment);
		else
			showEmptyState();

		// Layout is requested because icon positions and the duration box depend on the segment.
		requestLayout();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		boolean landscape_ = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

		// Re-layout only when orientation actually flips; the flag is updated before requesting
		// it.
		if (landscape_ != landscape) {
			landscape = landscape_;

			requestLayout();
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		int paddingLeft = this.getPaddingLeft();
		int paddingTop = this.getPaddingTop();
		int paddingRight = this.getPaddingRight();
		int paddingBottom = this.getPaddingBottom();

		// Same body size as dispatchDraw, clamped at zero so large padding can't give a negative
		// size.
		int bodyWidth = Math.max(getWidth() - paddingLeft - paddingRight, 0);
		int bodyHeight = Math.max(getHeight() - paddingTop - paddingBottom, 0);

		thumbnailView.layout(paddingLeft, paddingTop, paddingLeft + bodyWidth, paddingTop
				+ bodyHeight);

		Bitmap icon;

		icon = getCurrentActionIcon();
		if (icon != null) {
			// Right-aligned inside the margins: with body width 300, margin 8 and a 40 px icon
			// this is paddingLeft + 252.
			actionIconX = paddingLeft + bodyWidth - iconMarginX - icon.getWidth();
			actionIconY = paddingTop + iconMarginY;
		}

		icon = getCurrentPlayIcon();
		if (icon != null) {
			// Centred in the body regardless of the icon margins.
			playIconX = paddingLeft + bodyWidth / 2 - icon.getWidth() / 2;
			playIconY = paddingTop + bodyHeight / 2 - icon.getHeight() / 2;
		}

		icon = getCurrentEditIcon();
		if (icon != null) {
			editIconX = paddingLeft + bodyWidth - iconMarginX - icon.getWidth();
			editIconY = paddingTop + bodyHeight - iconMarginY - icon.getHeight();

			if (scene.isVideoSegment()){
				textPaint.getTextBounds(durationText, 0, durationText.length(), textBounds);
				// The text ends where the edit icon begins, since textBounds.right is its width
				// from the draw origin.
				durationX = editIconX - textBounds.right;
				// exactCenterY of the text bounds is negative for text above the baseline, so
				// subtracting it puts the text's vertical centre on the icon's centre line.
				durationY = paddingTop + bodyHeight - iconMarginY - icon.getHeight() / 2 - (int) textBounds.exactCenterY();
				// The box reaches a quarter icon width left of the text and spans the edit icon's
				// height, ending at its right edge.
				final int padding = icon.getWidth() / 4;
				boxLeft = durationX - padding;
				boxRight = editIconX + icon.getWidth();
				boxTop = editIconY;
				boxBottom = editIconY + icon.getHeight();
			}
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The tile takes the thumbnail's measured size; its measured state is shifted into the
		// height half before resolving against the specs.
		this.measureChild(thumbnailView, widthMeasureSpec, heightMeasureSpec);

		int width = thumbnailView.getMeasuredWidth();
		int height = thumbnailView.getMeasuredHeight();
		int widthAndState = thumbnailView.getMeasuredState();
		int heightAndState = thumbnailView.getMeasuredState() << MEASURED_HEIGHT_STATE_SHIFT;

		width = resolveSizeAndState(width, widthMeasureSpec, widthAndState);
		height = resolveSizeAndState(height, heightMeasureSpec, heightAndState);

		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Disabled tiles don't consume the touch, letting it pass on.
		if (enabledState == false)
			return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchPoint = new PointF(event.getX(), event.getY());
			setTouchedPart(hitTestPart(touchPoint.x, touchPoint.y));
			break;

		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_CANCEL:
			setTouchedPart(kPartNone);
			break;

		// Sliding onto a different part, or off the button, cancels the pending click.
		case MotionEvent.ACTION_MOVE:
			if (hitTestPart(event.getX(), event.getY()) != touchedPart)
				setTouchedPart(kPartNone);
			break;

		case MotionEvent.ACTION_UP:
			try {
				if (touchedPart != kPartNone && onClickHandler != null)
					onClickHandler.onClick(this, touchedPart);
			} finally {
				// Runs even if the handler throws, so the tile never stays pressed.
				setTouchedPart(kPartNone);
			}
			break;
		}

		// Every event is consumed while enabled, so the view receives the rest of the gesture.
		return true;
	}

	@Override
	public boolean performClick() {
		if (enabledState == false)
			return false;

		// Programmatic clicks report part 0, the same as a touch outside the button.
		dispatchClick(0);

		return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (enabled != enabledState) {
			enabledState = enabled;

			// Focusability follows the enabled state so disabled tiles can't take focus.
			setFocusable(enabled);
			invalidate();
		}
	}

	public void setIsDuplicate(boolean isDuplicate) {
		this.isDuplicate = isDuplicate;
	}

	public void setOnClickHandler(OnClickHandler handler) {
		onClickHandler = handler;
	}

	public void setScene(Segment s) {
		// s must not be null; nothing is redrawn or laid out here, so call refresh() afterwards.
		this.scene = s;
		this.durationText = formatDuration(s.getDuration());
	}

	@Override
	public void setSelected(boolean selected) {
		// Redraws only on change because the action icon depends on this state.
		if (selected != selectedState) {
			selectedState = selected;
			invalidate();
		}
	}

	public void setShowsAnalysisData(boolean showsAnalysisData) {
		this.showsAnalysisData = showsAnalysisData;
	}

	public interface OnClickHandler {
		void onClick(View view, int part);
	}

}
