/*
 * Scales the bitmap to 32x32 without filtering, then hashes it with one ImageHasher shared by all
 * instances into a Signature. Failures are logged and give null.
 */
package app.media4;

import android.graphics.Bitmap;

import com.altarel.realtimes.Signature;

/**
 * Calculates only the signature
 */

public class ImageSignatureGenerator {

    private Bitmap bitmap;
    private static ImageHasher hasher = new ImageHasher();


    public ImageSignatureGenerator(Bitmap bitmap) {
        this.bitmap = Bitmap.createScaledBitmap(bitmap, 32, 32, false);
    }

    public Signature computeSignature() {
        try {
            byte[] hash = ImageSignatureGenerator.hasher.computeHash(bitmap);
            return new Signature(hash);
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-PhotoCuration", "Unable to obtain phash.", e);
        }

        return null;
    }

}
