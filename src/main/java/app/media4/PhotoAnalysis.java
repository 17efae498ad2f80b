/*
 * Computes quality measures for one bitmap: sharpness, vivacity, a signature and a face score,
 * which createScore combines. Face detection runs in the constructor with the given detector. Each
 * other analyzer is created on its first request and reused afterwards. toString calls the getters
 * too, so printing can start the analysis.
 */
package app.media4;

import android.graphics.Bitmap;

import com.altarel.realtimes.Signature;
import com.altarel.realtimes.curation.analysis.BitmapFacesAnalysis;

import com.google.mlkit.vision.face.FaceDetector;

public class PhotoAnalysis {

    private Bitmap bitmap;

    private FloatValueSource sharpnessAnalyzer = null;
    private VivacityAnalyzer vivacityAnalyzer = null;
    private ImageSignatureGenerator signatureAnalyzer = null;
    private BitmapFacesAnalysis facesAnalysis;


    public PhotoAnalysis(Bitmap bitmap, FaceDetector it) {
        this.bitmap = bitmap;

        facesAnalysis = new BitmapFacesAnalysis();
        facesAnalysis.detect(it, bitmap);

    }

    public float getFaceCount() {
        // Fallback detection without a FaceDetector.
        if ( facesAnalysis == null ) {
            facesAnalysis = new BitmapFacesAnalysis();
            facesAnalysis.detect(null, bitmap);
        }

        return facesAnalysis.getScore();
    }

    /**
     * The values go to ScoreSample in the order sharpness, vivacity, signature, face score.
     */
    public Scored createScore() {
        return new ScoreSample(getSharpness(), getVivacity(), getSignature(), getFaceCount());
    }

    public float getSharpness() {
        if ( sharpnessAnalyzer == null ) {
            sharpnessAnalyzer = new BlockScoreRater(bitmap);
        }

        return sharpnessAnalyzer.getValue();
    }

    public Signature getSignature() {
        if ( signatureAnalyzer == null ) {
            signatureAnalyzer = new ImageSignatureGenerator(bitmap);
        }

        // The generator is reused, but computeSignature is called again on every request.
        return signatureAnalyzer.computeSignature();
    }

    public float getVivacity() {

        if ( vivacityAnalyzer == null ) {
            vivacityAnalyzer = new VivacityAnalyzer(bitmap);
        }
        return vivacityAnalyzer.getVivacity();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Sharpness: ").append(getSharpness()).append("\n");
        sb.append("Vivacity: ").append(getVivacity()).append("\n");
        sb.append("Faces: ").append(getFaceCount());

        return sb.toString();
    }
}
