/*
 * Fills the view's padded content area with a paint built from the texture passed to setTexture,
 * and draws nothing while no texture is set. Measuring uses only the suggested minimum size,
 * resolved against the parent's specs.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.media4.IpaCode;

public final class PhotoCollageTextureView extends View
{
	private Paint texturePaint;
	private IpaCode texture;

	public PhotoCollageTextureView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PhotoCollageTextureView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (texturePaint != null)
		{
			int left = getPaddingLeft();
			int top = getPaddingTop();
			// Clamping keeps the rect from inverting when padding exceeds the view: a width of 10
			// with left and right padding of 8 gives left 8 and right 8, so nothing is drawn.
			int right = Math.max(getWidth() - getPaddingRight(), left);
			int bottom = Math.max(getHeight() - getPaddingBottom(), top);

			canvas.drawRect(left, top, right, bottom, texturePaint);
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int w = getSuggestedMinimumWidth();
		final int h = getSuggestedMinimumHeight();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));
	}

	public void setTexture(IpaCode texture)
	{
		// The reference check skips rebuilding the paint and redrawing when the same texture is
		// set again.
		if (this.texture != texture)
		{
			this.texture = texture;
			// TODO: should we run this asynchronously?
			if (texture != null)
			{
				texturePaint = CollageDrawUtils.createTexturePaint(texture, getResources());
			}
			else
			{
				texturePaint = null;
			}

			invalidate();
		}
	}
}
