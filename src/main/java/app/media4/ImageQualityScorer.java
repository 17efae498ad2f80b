/*
 * Computes quality measures for one bitmap, creating each calculator on first use and keeping it
 * for later calls. computeScores gathers sharpness, vivacity, the signature and the face array
 * into one LocalPhotoAnalysis.
 */
package app.media4;

import android.graphics.Bitmap;

import com.altarel.realtimes.Signature;

public class ImageQualityScorer {

    private Bitmap bitmap = null;
    
    private BlockScoreRater sharpnessCalculator = null;
    private VivacityAnalyzer vivacityCalculator = null;
    private ImageSignatureGenerator faceCalculator = null;
	
	public ImageQualityScorer(Bitmap bitmap){
		
		this.bitmap = bitmap;

	}
	
    /**
     * Always returns an empty array, so the face count shown by toString is zero.
     */
    public float[] detectFaces(){
    	return new float[0];
    }
    
    public ScoredItem computeScores(){
    	ScoredItem toReturn = new LocalPhotoAnalysis(getSharpness(), getVivacity(), getFaceSignature(), detectFaces());
    	return toReturn;
    }
    
    public float getSharpness(){
    	
    	// The calculator is built once per scorer, but each call still asks it for its value.
    	if ( sharpnessCalculator == null )
    		sharpnessCalculator = new BlockScoreRater(bitmap);
		return sharpnessCalculator.getValue();
    }
    
    public Signature getFaceSignature(){
    	if ( faceCalculator == null )
    		faceCalculator = new ImageSignatureGenerator(bitmap);
    	return faceCalculator.computeSignature();
    }
    
    public float getVivacity(){
    	if ( vivacityCalculator == null )
    		vivacityCalculator = new VivacityAnalyzer(bitmap);
    	return vivacityCalculator.getVivacity();
    }
    
    @Override
    public String toString(){
    	// Reads sharpness and vivacity through the lazy getters, so calling toString first creates
    	// those calculators.
    	String toReturn =   "Sharpness: " + getSharpness() + 
    						"\nVivacity: " + getVivacity() + 
    						"\nFaces: " + detectFaces().length;
    	return toReturn;
    }
}
