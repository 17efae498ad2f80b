package com.altarel.realtimes.photoutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import com.altarel.IMP.photoeditor.filters.ColorFilterUtils;
import com.altarel.realtimes.curation.analysis.BitmapFacesAnalysis;
import com.altarel.realtimes.internal.JNIPhotoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetector;

import app.media4.BitmapScaler;
import app.media4.RtLog2;

/**
 * The dimensions are fixed at construction. roundCorners swaps in a bitmap of the same size, so
 * width, height and pixelCount stay valid for the later native calls.
 */
public final class PhotoUtils {
	Bitmap bitmap;
	final int width;
	final int height;
	final int pixelCount;
	
	/**
	 * Constructs a PhotoUtils object 
	 * @param bitmap the input bitmap
	 */
	public PhotoUtils(Bitmap bitmap) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		pixelCount = width * height;
		this.bitmap = bitmap;
	}
	
	/**
	 * Detects faces in bitmap and uses that information to intelligently crop the bitmap at an aspect ratio.
	 * @param aspectRatio The desired aspect ratio. This should be between 0 and infinite. 
	 * @param useFaceAnalysis Enabled face detection or not. Slower runtime with this enabled. 
	 * @return The crop bounding box in the original bitmap's coordinate system
	 */
	public Rect smartCrop (float aspectRatio, boolean useFaceAnalysis) {
		ArrayList<RectF> faces = new ArrayList<>();
		ArrayList<Face> rawFaces = new ArrayList<Face>();
		
		long t0 = SystemClock.elapsedRealtime();
		
		// Scale the bitmap down so that its shorter side is 768 px.
		float currentRatio = (float)width / height;
		int outWidth, outHeight;
		int maxDimension = 768;

		// For example, a 4000x3000 photo scales to 1024x768 (xScale and yScale are about 3.9). A
		// square photo becomes 768x768.
		outWidth = width < height ? maxDimension : (int) (maxDimension * currentRatio);
		outHeight = height < width ? maxDimension : (int) ((float) height / width * maxDimension);
		
		Bitmap scaledBitmap = BitmapScaler.scaleExact(this.bitmap, outWidth, outHeight, false);
		float xScale = (float) width / outWidth;
		float yScale = (float) height / outHeight;
		
		// Face detection
		if (useFaceAnalysis) {
			RectF bitmapRect = new RectF(0, 0, width, height);
			FaceDetector manager = null;
			try {
				// The manager is closed in finally so the detector is released even if detection
				// throws.
				manager = BitmapFacesAnalysis.Companion.createDetector(0.12f, false);
				BitmapFacesAnalysis facesAnalysis = new BitmapFacesAnalysis();
				for (Face detectedFace : facesAnalysis.detectFaces(manager, scaledBitmap)) {
					
					Rect bounds = detectedFace.getBoundingBox();
					// Face bounding box needs to be resized to fit the original bitmap
					RectF face = new RectF(bounds.left * xScale, bounds.top * yScale, bounds.right * xScale, bounds.bottom * yScale);
					// intersect() clips the face to the photo and drops faces lying fully outside
					// it. faces holds the clipped rectangles in original coordinates, while
					// rawFaces holds the matching detector bounds in scaled coordinates.
					if (face.intersect(bitmapRect)) {
						faces.add(face);
						rawFaces.add(detectedFace);
					}
				}
			} finally {
				if (manager != null) {
					manager.close();
				}
			}
		}
		
		
		logDebug("PhotoUtils", "detecting faces: " + (SystemClock.elapsedRealtime() - t0));
		t0 = SystemClock.elapsedRealtime();
		
		// Cropping
		float ratio = currentRatio;
		float targetAspectRatio = aspectRatio;
		
		float newAspectRatio = targetAspectRatio;
		float orientation = 1.0f / ratio;
		
		Bitmap workingBitmap = scaledBitmap;
		int bitmapWidth = outWidth;
		int bitmapHeight = outHeight;
		// If ratio of the photo is larger than ration of the view, then we need to flip the dimensions of the crop.
		boolean rotate = false;
		// The photo is wider than the target, so the bitmap is turned 90 degrees and both ratios
		// are inverted. This way the native crop always receives an image that is no wider,
		// relative to its target, than the target itself.
		if (ratio > newAspectRatio) {
			rotate = true;
			ratio = orientation;
			newAspectRatio = 1 / newAspectRatio;
			
			int temp = bitmapWidth;
			bitmapWidth = bitmapHeight;
			bitmapHeight = temp;
			
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			workingBitmap = Bitmap.createBitmap(workingBitmap, 0, 0, outWidth, outHeight, matrix, true);
			// A different bitmap came back, so the unrotated scaled copy is no longer needed and
			// is freed here. The working bitmap is freed at the end.
			if (workingBitmap != scaledBitmap) {
				scaledBitmap.recycle();
			}
		}
		
		int[] crop = new int[4];
		int[] nFaces = new int[1];
		// Sized from the possibly swapped dimensions, so the getPixels stride matches the rotated
		// bitmap.
		int[] pixels = new int[bitmapWidth * bitmapHeight];
		
		workingBitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
		RectF cropRect = new RectF(0, 0, width, height);
		if (faces.isEmpty()) {
			// No face detected. Use the native crop algorithm.
			JNIPhotoUtils photoUtils = new JNIPhotoUtils();
			// crop receives left, top, right and bottom in the working bitmap's coordinates, which
			// are then scaled up to the original size.
			photoUtils.cropPhoto(pixels, nFaces, 0, bitmapWidth, bitmapHeight, ratio, newAspectRatio, crop);
			logDebug("PhotoUtils", "No Faces: " + ( SystemClock.elapsedRealtime() - t0));
			
			cropRect = new RectF(crop[0] * xScale, crop[1] * yScale, crop[2] * xScale, crop[3] * yScale);
			
			if (rotate) {
				// Maps the crop's top and bottom in the rotated frame to left and right in the
				// original frame, and its left and right to top and bottom.
				cropRect.left = crop[1] * xScale;
				cropRect.right = crop[3] * xScale;
				cropRect.top = height - crop[2] * yScale;
				cropRect.bottom = height - crop[0] * yScale;
				
			}
		} else {
			try {
				// Face cropping works in the unrotated scaled frame (outWidth by outHeight), so
				// the result is scaled by xScale and yScale. If it fails, cropRect stays the full
				// photo.
				cropRect = findBestCrop(rawFaces, faces, outWidth, outHeight, aspectRatio);
				cropRect = new RectF(cropRect.left * xScale, cropRect.top * yScale, cropRect.right * xScale, cropRect.bottom * yScale);
				
				logDebug("PhotoUtils", "Found faces: " + faces.size() + "   " + (SystemClock.elapsedRealtime() - t0));
			} catch (Exception e){
				RtLog2.error("RP-" + "RealTimes", "Smart crop error: " + e);
			}
		}
		
		Rect rect = new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
		
		workingBitmap.recycle();
		
		return rect;
	}
	
	/**
	 * Slides a crop window of the target ratio across the faces in order and keeps the candidate
	 * with the highest face score. facesArray is sorted in place, so the caller's list is
	 * reordered.
	 */
	private RectF findBestCrop (final ArrayList<Face> facesArray, ArrayList<RectF> faces, int width, int height, final float aspectRatio) {
		float ratio;
		float newAspectRatio;
		
		ratio = (float)width / height;
		newAspectRatio = aspectRatio;
		
		int newWidth;
		int newHeight;
		
		// Computes the new dimension of the crop regions. This is to allow for sliding the crop region when we pass faces that
		// we want to include or exclude from the crop.
		if (ratio > newAspectRatio) {
			// For example, 1024x768 with a target of 1.0 gives a 768x768 window that slides
			// horizontally.
			newWidth = Math.round(width * aspectRatio / ratio);
			newHeight = height;
		} else {
			newWidth = width;
			newHeight = Math.round(height * ratio / aspectRatio);
		}
		
		ArrayList<RectF> temp = new ArrayList<>(faces);
		
		// Sort faces by top or left depending on how the crop region is moving.
		boolean sortByVertical = ratio > newAspectRatio;
		Collections.sort(temp, new Comparator<RectF>() {
			@Override
			public int compare (RectF o1, RectF o2) {
				float delta;
				if (sortByVertical) {
					// Crop region is moving horizontally. Sort by left
					delta = o1.left == o2.left ? (o1.right - o2.right) : (o1.left - o2.left);
				} else {
					// Crop region is moving vertically. Sort by top
					delta = o1.top == o2.top ? (o1.bottom - o2.bottom) : (o1.top - o2.top);
				}
				return (int) Math.signum(delta);
			}
		});
		
		// Sort raw faces by center x or y as well, then by size if the centers are equal
		Collections.sort(facesArray, new Comparator<Face>() {
			@Override
			public int compare (Face o1, Face o2) {
				
				PointF topLeft1 = new PointF(o1.getBoundingBox().centerX(), o1.getBoundingBox().centerY());
				PointF topLeft2 = new PointF(o2.getBoundingBox().centerX(), o2.getBoundingBox().centerY());

				float delta = 0;

				if (sortByVertical) {
					// Crop region is moving horizontally. Sort by center x
					delta = topLeft1.x == topLeft2.x ? (o1.getBoundingBox().width() - o2.getBoundingBox().width()) : (topLeft1.x - topLeft2.x);
				} else {
					// Crop region is moving vertically. Sort by center y
					delta = topLeft1.y == topLeft2.y ? (o1.getBoundingBox().height() - o2.getBoundingBox().height()) : (topLeft1.y - topLeft2.y);
				}
				
				// Truncating the signum gives -1, 0 or 1, which avoids the precision loss of
				// casting the float difference directly.
				return (int) Math.signum(delta);
			}
		});
		
		CropCandidate currentBest = null;
		
		// For every face candidate, find the best crop region that covers the face but eliminate as much of the photo as possible.
		// The faces are arranged based on location in the photo from top to bottom (or left to right depending on orientation).
		// This allows the algorithm to not revisits faces that it eliminated during previous iterations as the crop region slides from 
		// top to bottom.
		
		for (Face r : facesArray) {
			PointF topLeft1 = new PointF(r.getBoundingBox().left, r.getBoundingBox().top);
			RectF face = new RectF(topLeft1.x, topLeft1.y, topLeft1.x + r.getBoundingBox().width(), topLeft1.y + r.getBoundingBox().height());
			
			// Attempt to place face at top left corner of crop region. If the crop region goes out of bounds, keep it in bounds.
			float newLeft = Math.min(face.left, width - newWidth);
			float newTop = Math.min(face.top, height - newHeight);
			
			if (newLeft == -1 && newTop == -1) continue;
			
			RectF newRect = new RectF(newLeft, newTop, newLeft + newWidth, newTop + newHeight);
			CropCandidate potential = new CropCandidate(facesArray, newRect, width, height);

			RectF newCrop = potential.computeCropRect();
			
			// A strict comparison means that on equal scores the earlier face in sorted order
			// wins.
			if (currentBest == null || currentBest.getTotalScore() < potential.getTotalScore()) {
				// Higher score
				currentBest = potential;
			}
			
			// Once the window touches the right and bottom edges, further faces cannot move it on,
			// so the search stops.
			if (newCrop.right == width && newRect.bottom == height) {
				// Clipped by borders so stop looking further for a more optimal crop.
				break;
			}
		}
		
		return currentBest.computeCropRect();
	}
	
	private void logDebug(String tag, String message) {
	}
	
	/**
	 * Adjusts colors of the given pixels in place.
	 * @param pixels Array of PixelColor#value as returned from Bitmap.getPixels(). The data array will be modified inside this method.
	 * @param saturation the change in saturation
	 * @param contrastBoost the contrast boost
	 * @param val the third adjustment value
	 * @param filter the filter option to apply
	 */
	public void adjustColors(int[] pixels, float saturation, float contrastBoost, float val, ColorFilterUtils.ColorFilterOption filter) {
		int tintValue = ColorFilterUtils.getTintValue(filter);
		
		JNIPhotoUtils photoUtils = new JNIPhotoUtils();
		photoUtils.adjustColors(pixels, width, height, saturation, contrastBoost, val, tintValue);
	}
	
	/**
	 * Auto-adjusts the bitmap
	 * @return Information about the image adjustments that were made by this method.
	 */
	public AutoAdjustInfo autoAdjust() {
		// result[0] == 1 means an adjustment was made. Slots 1 to 3 are passed on to
		// AutoAdjustInfo.
		float[] result = new float[4];
		int[] pixels = new int[pixelCount];
		
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		JNIPhotoUtils photoUtils = new JNIPhotoUtils();
		photoUtils.adjustPhoto(pixels, width, height, result);
		boolean autoAdjusted = result[0] == 1;
		// Pixels are written back only when the native call reports a change.
		if (autoAdjusted) {
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		}

		return new AutoAdjustInfo(autoAdjusted, result[1], result[2], result[3]);
	}
	
	/**
	 * Performs auto enhance
	 * @param intData the data array. All changes are done on this array in place
	 * @param info the auto adjust info
	 * @param dimAmount the amount the brightness is to be dimmed by
	 */
	public void autoenhance(int[] intData, float[] info, float dimAmount) {
		JNIPhotoUtils photoUtils = new JNIPhotoUtils();
		photoUtils.autoenhance(intData, width, height, info, dimAmount);
	}
	
	/**
	 * Returns the auto adjustment parameters without modifying the underlying data array (the bitmap)
	 * @return Information about the image adjustments that would be made
	 */
	public AutoAdjustInfo calculateAutoAdjustParameters() {
		float[] result = new float[4];
		
		int[] pixels = new int[pixelCount];
		
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		JNIPhotoUtils photoUtils = new JNIPhotoUtils();
		// Same native output layout as autoAdjust, but the pixels are never written back to the
		// bitmap.
		photoUtils.calculateAutoAdjustParameters(pixels, width, height, result);
		
		return new AutoAdjustInfo(result[0] == 1, result[1], result[2], result[3]);
	}

	/**
	 * Returns a bitmap with rounded corners.
	 * Points outside of the desired rounded rectangle are zeroed with Color#TRANSPARENT
	 * @param radius the desired radius of the corners. This value must be between 0 and 1.
	 * @return The transformed bitmap.
	 */
	public Bitmap roundCorners(float radius) {
		// radius is a fraction of the shorter side, halved. For 400x300 with radius 1, the corner
		// radius is 150, so the short sides become full semicircles.
		if (radius < 0 || radius > 1) {
			throw new IllegalArgumentException("Radius must be in bounds: [0,1]: " + radius);	
		}
		
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		final int color = 0xff000000;
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);
		
		float roundPx = (Math.min(width, height) * radius) / 2.0f;
		
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		
		// SRC_IN keeps source pixels only where the opaque rounded rectangle was drawn, leaving
		// the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		// Later calls on this object work on the rounded bitmap.
		bitmap = output;
		return output;
	}
	
}
