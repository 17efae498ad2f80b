package com.altarel.realtimes.photoutils;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.google.mlkit.vision.face.Face;

/**
 * Scores one crop window by the faces it mostly contains and remembers the clipped regions of the
 * faces that score high enough.
 */
class CropCandidate {
	
	private RectF bounds;
	private ArrayList<RectF> selected;
	private int viewWidth, viewHeight;
	private float totalScore = 0;
	
	public CropCandidate (ArrayList<Face> faces, RectF cropRect, int viewWidth, int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		
		// The floor of 1 keeps sizeScore finite for an empty window.
		final float cropArea = Math.max(cropRect.width() * cropRect.height(), 1);
		bounds = cropRect;
		selected = new ArrayList<RectF>();
		
		ArrayList<ScoredFace> scores = new ArrayList<>();
		
		for (Face detectedFace : faces) {
			PointF topLeft = new PointF(detectedFace.getBoundingBox().left, detectedFace.getBoundingBox().top);
			RectF face = new RectF(topLeft.x, topLeft.y, topLeft.x + detectedFace.getBoundingBox().width(), topLeft.y + detectedFace.getBoundingBox().height());
			
			RectF intersection = new RectF(face);
			// intersect() clips the copy to the window. Faces with more than half of their area
			// outside the window are not scored.
			if (intersection.intersect(cropRect)) {
				float area = Math.max(face.width() * face.height(), 1);
				float intersectionArea = intersection.width() * intersection.height();
				float occupied = intersectionArea / area;
				
				if (occupied > 0.5) {
					// Get a score based off of the angle of the face. The smaller the angle, the less the face is tilted.
					// We want to penalize more tilted faces.
					final int Nn = 40;
					final int L = 50;
					float angleScore = Math.min(Math.abs(detectedFace.getHeadEulerAngleZ()) % 180, 90);
					// Tilt up to 40 degrees scores 1. Beyond that the score drops from 0.8, so 60
					// degrees gives 0.4 and 90 degrees gives 0.
					angleScore = angleScore < Nn ? 1 : 0.8f - (angleScore - Nn) / L;
					
					// Face placement. We want to penalize faces that are dramatically off center because we don't want to have them too prominently
					// in the image.
					float xCenter = intersection.centerX();
					float yCenter = intersection.centerY();
					
					float xDist = Math.abs(xCenter - viewWidth / 2.0f) / viewWidth;
					float yDist = Math.abs(yCenter - viewHeight / 2.0f) / viewHeight;
					
					float centeredNess = 1 - (xDist + yDist) / 2;
					
					// Penalize faces that are only slightly in view.
					float areaScore = occupied;
					// This curve favors mostly visible faces. An occupancy of 0.6 gives 1 - 0.16 =
					// 0.84.
					areaScore = 1 - (1 - areaScore) * (1 - areaScore);
					
					// Score for size. We want to prioritize more dominant faces in the photo
					float sizeScore = area / cropArea;
					
					float finalScore = angleScore * centeredNess * (areaScore + sizeScore);
					scores.add(new ScoredFace(detectedFace, intersection, finalScore));
				}
			}
		}
		
		// Sort faces by score.
		if (scores.size() > 0) {
			Collections.sort(scores, new Comparator<CropCandidate.ScoredFace>() {
				@Override
				public int compare (CropCandidate.ScoredFace o1, CropCandidate.ScoredFace o2) {
					return (int) Math.signum(o1.score - o2.score);
				}
			});
			
			float highestScore = 0;
			for (ScoredFace ff : scores) {
				highestScore = Math.max(highestScore, ff.score);
			}
			
			int N = scores.size();
			float threshold = 0.7f;
			// The bar is 0.7, or lower for weak sets. A highest score of 0.6 gives 0.5, so the
			// best face always qualifies.
			threshold = Math.min(threshold, highestScore / 1.2f);
			
			// Keep only the faces that score at least the threshold.
			for (ScoredFace ff : scores) {
				if (ff.score >= threshold) {
					selected.add(ff.region);
					totalScore += ff.score;
				}
			}
		}
	}
	
	/**
	 * Returns rect for the best crop of the current scoring, or the original crop rect if there are no valid faces for cropping.
	 */
	RectF computeCropRect () {
		if (selected.size() == 0) {
			return bounds;
		}
		
		// xMax and yMax start at 0, which relies on the face coordinates being non-negative.
		float xMin = Float.POSITIVE_INFINITY, yMin = Float.POSITIVE_INFINITY;
		float xMax = 0, yMax = 0;
		
		for (RectF selectedRect : selected) {
			// Select the most outer bounds of the selected regions.
			xMin = Math.min(xMin, selectedRect.left);
			yMin = Math.min(yMin, selectedRect.top);
			xMax = Math.max(xMax, selectedRect.right);
			yMax = Math.max(yMax, selectedRect.bottom);
		}
		
		// Centers the selected faces' bounding box in a window of the same size. For example, a
		// width of 768 and faces spanning 100 to 300 give an offset of 284, which is limited to
		// 100 so the left edge lands at 0.
		float xOff = (bounds.width() - (xMax - xMin)) / 2;
		float yOff = (bounds.height() - (yMax - yMin)) / 2;
		
		float xShift = Math.min(xOff, xMin);
		float yShift = Math.min(yOff, yMin);
		
		// Make sure crop region is not out of bounds while keeping the cropping rect's dimension
		xShift = Math.max(xShift, xMin - viewWidth + bounds.width());
		yShift = Math.max(yShift, yMin - viewHeight + bounds.height());
		
		float left = xMin - xShift;
		float top = yMin - yShift;
		
		return new RectF(left, top, bounds.width() + left, bounds.height() + top);
	}
	
	public float getTotalScore () {
		return totalScore;
	}
	
	private class ScoredFace {
		public Face face;
		public float score;
		public RectF region;
		
		public ScoredFace (Face face, RectF region, float score) {
			this.face = face;
			this.region = region;
			this.score = score;
		}
	}
	
}
