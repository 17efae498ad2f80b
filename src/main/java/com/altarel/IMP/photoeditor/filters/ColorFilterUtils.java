/*
 * Maps colour-filter options to ARGB values and paints a radial vignette over a bitmap.
 * getTintValue handles NONE and BLACK_AND_WHITE itself and uses the enum's tint table for the
 * rest, while getColor gives the opaque swatch colours that FilterAdapter draws.
 */
package com.altarel.IMP.photoeditor.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import androidx.annotation.NonNull;

public class ColorFilterUtils {
	
	/**
	 * WHITE and BLACK fall through to getHueValue, which has no case for them and throws
	 * IllegalArgumentException.
	 */
	public static int getTintValue(ColorFilterOption tint) {
		if (tint == ColorFilterOption.NONE) {
			return Color.TRANSPARENT;
		} else if (tint == ColorFilterOption.BLACK_AND_WHITE) {
			return 0xFFFFFFFF;
		} else {
			return ColorFilterOption.getHueValue(tint);
		}
	}
	
	/**
	 * Returns a new bitmap of the same size and config: the image is drawn unchanged, then a
	 * gradient-filled rectangle covers it.
	 */
	public static Bitmap applyVignette(@NonNull Bitmap image, float amount) {
		
		Bitmap output = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		
		int center_x = image.getWidth() / 2;
		int center_y = image.getHeight() / 2;
		// A 300x600 image gets radius 300 / 1.5 = 200 pixels.
		float radius = Math.abs(Math.min(image.getWidth(), image.getHeight())) / 1.5f;
		// Positive amounts darken the edges, other amounts lighten them
		int color = 0xffffff;
		if (amount > 0) {
			color = 0x000000;
		}
		
		// Alphas grow with |amount| and clamp at 255; amount 100 gives stop alphas 0, 10, 30, 60
		// and 100, and amount 0 leaves a fully clear overlay.
		int[] pallet = {color, Math.min(0xff, Math.round(Math.abs(amount) / 10)) << 24 | color,
				Math.min(0xff, Math.round(Math.abs(amount) * 3 / 10)) << 24 | color,
				Math.min(0xff, Math.round(Math.abs(amount) * 6 / 10)) << 24 | color,
				Math.min(0xff, Math.round(Math.abs(amount))) << 24 | color};
		// The overlay stays clear out to 30% of the radius; CLAMP keeps the last stop beyond the
		// radius, so the corners get full strength.
		float[] stopsPositions = {0.3f, 0.45f, 0.6f, 0.75f, 1.0f};
		RadialGradient shader =
				new RadialGradient(center_x, center_y, radius, pallet, stopsPositions, Shader.TileMode.CLAMP);
		
		paint.setShader(shader);
		canvas.drawBitmap(image, 0, 0, new Paint());
		canvas.drawRect(0, 0, image.getWidth(), image.getHeight(), paint);
		return output;
		
	}
	
	
	public enum ColorFilterOption {
		
		NONE, WHITE, RED, YELLOW, GREEN, BLUE, PURPLE, PINK, BLACK_AND_WHITE, BLACK;
		
		private static int getHueValue(ColorFilterOption option) {
			switch (option) {
				case RED:
					return 0x26FF0033;
				case YELLOW:
					return 0x26FFAA00;
				case GREEN:
					return 0x267ED321;
				case BLUE:
					return 0x260088FF;
				case PURPLE:
					return 0x269013FE;
				case PINK:
					return 0x26FF00BC;
				default:
					throw new IllegalArgumentException("Illegal option");
			}
		}
		
		public static int getColor(ColorFilterOption option) {
			switch (option) {
				case WHITE:
					return 0xFFFFFFFF;
				case BLACK:
					return 0xFF000000;
				case RED:
					return 0xFFFF0033;
				case YELLOW:
					return 0xFFFFAA00;
				case GREEN:
					return 0xFF7ED321;
				case BLUE:
					return 0xFF0088FF;
				case PURPLE:
					return 0xFF9013FE;
				case PINK:
					return 0xFFFF00BC;
				default:
					throw new IllegalArgumentException("Illegal option");
			}
		}
	}
}
