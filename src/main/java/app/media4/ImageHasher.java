/*
 * Computes a 64-bit perceptual hash of a bitmap. It takes a 32×32 gray grid and applies a
 * two-dimensional discrete cosine transform. It then sets one bit for each of the 63 lowest
 * frequencies, other than the constant term, whose value exceeds their mean. The cosine table is
 * built once per instance and reused by each transform.
 */
package app.media4;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class ImageHasher {

	/**
	 * Entry [x][u] holds cos((2x+1)·u·π/64), the weight of sample x at frequency u; both indices
	 * run 0..31.
	 */
	private double[][] mCosineTable;

	public ImageHasher() {
		initCosineTable();
	}

	private double alphaAndNormalization(int i) {
		double value;
		if (i == 0) {
			value = 1 / Math.sqrt(2);
		} else {
			value = 1;
		}
		return value;
	}

	private int getGrayValue(Bitmap newImage, int i, int j) {
		// Zero saturation leaves red, green and blue equal, so the low (blue) byte is the gray
		// level, 0..255.
		int grayValue = newImage.getPixel(i, j) & 0xff;
		return grayValue;
	}

	private void initCosineTable() {
		mCosineTable = new double[32][32];
		for (int i = 0; i < 32; i++) {
			for (int j = 0; j < 32; j++) {
				mCosineTable[i][j] = Math.cos((i * 2 + 1) / 64d * j * Math.PI);
			}
		}
	}

	private double[][] applyDct(double[][] newImage) {
		double[][] dctImage = new double[32][32];
		for (int i = 0; i < 32; i++) {
			for (int j = 0; j < 32; j++) {
				double coordinateValue = 0;
				for (int k = 0; k < 32; k++) {
					for (int l = 0; l < 32; l++) {
						coordinateValue += mCosineTable[k][i] * mCosineTable[l][j] * newImage[k][l];
					}
				}
				// A flat grid of 1s sums to 1024 at [0][0]; multiplied by (1/√2)², 2 and 1/32 it
				// becomes 32.
				coordinateValue *= alphaAndNormalization(i) * alphaAndNormalization(j) * 2.0 / 32.0;
				dctImage[i][j] = coordinateValue;
			}
		}
		return dctImage;
	}

	private Bitmap toGrayscale(Bitmap bmpOriginal) {
		int width, height;
		height = 32;
		width = 32;

		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		// Drawn unscaled at the origin, so only the source's top-left 32×32 pixels are used;
		// pixels it does not cover stay transparent, which reads as gray 0.
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	public byte[] computeHash(Bitmap img) throws Exception {
		Bitmap newImage = toGrayscale(img);
		double[][] dctImage = new double[32][32];
		for (int i = 0; i < newImage.getWidth(); i++) {
			for (int j = 0; j < newImage.getHeight(); j++) {
				dctImage[i][j] = getGrayValue(newImage, i, j);
			}
		}
		dctImage = applyDct(dctImage);
		double avg = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (!(i == 0 && j == 0)) {
					avg += dctImage[i][j];
				}
			}
		}
		avg = avg / 63d;
		byte[] hash = new byte[8];
		int bitIndex = 0;
		byte b;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (i == 0 && j == 0) {
					continue;
				}
				if (dctImage[i][j] > avg) {
					b = hash[bitIndex / 8];
					// Bits fill most significant first: the nth kept coefficient goes to byte n/8,
					// bit 7-n%8, so n=9 sets 0x40 in byte 1. Only 63 bits are written, so the
					// lowest bit of byte 7 stays 0.
					b = (byte) (b | (1 << (7 - (bitIndex % 8))));
					hash[bitIndex / 8] = b;
				}
				else {
					b = hash[bitIndex / 8];
					b = (byte) (b & (~(1 << (7 - (bitIndex % 8)))));
					hash[bitIndex / 8] = b;
				}
				bitIndex++;
			}
		}
		return hash;
	}
}
