/*
 * Carries a media item's curation results across the SDK boundary as a serializable value. Its
 * fields are set once in the constructor and read through getters.
 */
package com.altarel.realtimes.sdksupport;

import java.io.Serializable;

/**
 * The form of a CurationInfo that crosses the SDK boundary.
 */
public class CurationInfoProxy implements Serializable {
    /**
     * A fixed serialVersionUID keeps deserialization from rejecting stored data because of a
     * recomputed class UID.
     */
    private static final long serialVersionUID = 1L;
    private final SignatureProxy mSignature;
    private final float mScore;
    /**
     * The array reference is final but its elements are not; getSceneScores hands out the stored
     * array itself.
     */
    private final VideoSegmentScoreProxy[] mSceneScores;
    private final float mSharpness;
    private final float mFacesScore;
    private final String mVersion;
    private final boolean mNonPersonal;

    public CurationInfoProxy(SignatureProxy signature, float score, VideoSegmentScoreProxy[] sceneScores,
                             float sharpness, float facesScore, String version, boolean nonPersonal) {
        mSignature = signature;
        mScore = score;
        mSceneScores = sceneScores;
        mSharpness = sharpness;
        mFacesScore = facesScore;
        mVersion = version;
        mNonPersonal = nonPersonal;
    }

    public SignatureProxy getSignature() { return mSignature; }
    public float getScore() { return mScore; }
    public VideoSegmentScoreProxy[] getSceneScores() { return mSceneScores; }
    public float getSharpness() { return mSharpness; }
    public float getFacesScore() { return mFacesScore; }
    public String getVersion() { return mVersion; }
    public boolean isNonPersonal() { return mNonPersonal; }
}
