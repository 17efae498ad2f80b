package com.altarel.realtimes;

import androidx.annotation.NonNull;

import com.altarel.realtimes.sdksupport.CurationInfoProxy;
import com.altarel.realtimes.sdksupport.VideoSegmentScoreProxy;

import java.io.Serializable;

import app.media4.Scored;

/**
 * Information about a {@link MediaItem} obtained by on-device curation.
 *
 */

public class CurationInfo implements Serializable {

    private static final long serialVersionUID = 1;

    // Default version to be used when curation info is generated from existing Scored object
    private static String defaultVersion = "3c";

    private Signature mSignature;
    private float mScore;
    private VideoSegmentScore[] mSceneScores;
    private float mSharpness;
    private float mFacesScore;
    private String mVersion;
    private boolean mNonPersonal;
    private MediaType mMediaType;

    private CurationInfo() {
    }

	/**
	 * @param curationInfo proxy to copy from
	 * @return Copy of CurationInfo, null if curationInfo null
	 */
    static CurationInfo fromProxy(CurationInfoProxy curationInfo) {
        if (curationInfo == null) {
            return null;
        } else {
            // Built through the photo constructor, then the scene scores are replaced with those
            // of the proxy.
            CurationInfo result = new CurationInfo(Signature.fromProxy(curationInfo.getSignature()), curationInfo.getScore(),
                    curationInfo.getSharpness(),
                    curationInfo.getFacesScore(), curationInfo.getVersion(), curationInfo.isNonPersonal());
            result.mSceneScores = VideoSegmentScore.fromVideoSegmentScoreProxies(curationInfo.getSceneScores());
            return result;
        }
    }

    /**
     * Version "1c" always reports personal (false), whatever the stored flag.
     */
    public static boolean isNonPersonalFix(@NonNull CurationInfo ci) {
        final String vc1 = "1c";

        if (vc1.equals(ci.getVersion())) {
            return false;
        }

        return ci.isNonPersonal();
    }

    public float getFacesScore() {
        return mFacesScore;
    }

    /**
     * @return Array of VideoSegmentScore objects representing the curation scores of consecutive time scene for a video MediaItem.
     */
    public VideoSegmentScore[] getSceneScores() {
        return mSceneScores;
    }

    /**
     * @return Score of curated MediaItem.
     */
    public float getScore() {
        return mScore;
    }

    public float getSharpness() {
        return mSharpness;
    }

    public Signature getSignature() {
        return mSignature;
    }

    public String getVersion() {
        return mVersion;
    }

    public boolean isNonPersonal() {
        return mNonPersonal;
    }

    /**
     * Creates curationInfo objects with curation scores for a photo {@link MediaItem} based on a {@link Scored} object.
     * <p>
     * NOTE: This constructor should only be used for a photo MediaItem. The mSceneScores array with be empty.
     *
     * @param scored Scored object containing information from curating a photo
     */
    CurationInfo(Scored scored, boolean nonPersonal) {
        mMediaType = MediaType.PHOTO;
        mSignature = scored.getSignature();
        mScore = scored.getScore();
        mSharpness = scored.getSharpness();
        mFacesScore = scored.getFacesScore();
        // Empty rather than null, so toProxy can iterate it.
        mSceneScores = new VideoSegmentScore[0];
        mVersion = defaultVersion;
        mNonPersonal = nonPersonal;
    }

    CurationInfoProxy toProxy() {
        // mSceneScores must not be null here. The media type is not carried into the proxy.
        VideoSegmentScoreProxy[] proxy_args = new VideoSegmentScoreProxy[mSceneScores.length];
        for (int i = 0; i < proxy_args.length; i++) {
            proxy_args[i] = mSceneScores[i].toProxy();
        }

        CurationInfoProxy result = new CurationInfoProxy(
                (mSignature != null) ? mSignature.toProxy() : null,
                mScore,
                proxy_args,
                mSharpness,
                mFacesScore,
                mVersion,
                mNonPersonal
        );

        return result;
    }

    /**
     * Creates curationInfo objects with curation scores for a photo {@link MediaItem}.
     * <p>
     * NOTE: This constructor should only be used for a photo MediaItem. The mSceneScores array with be empty.
     *
     * @param score     Score of curated MediaItem
     * @param sharpness Sharpness of MediaItem
     */
    public CurationInfo(Signature signature, float score, float sharpness, float facesScore, String version, boolean isNonPersonal) {
        mMediaType = MediaType.PHOTO;
        mSignature = signature;
        mScore = score;
        mSceneScores = new VideoSegmentScore[0];
        mSharpness = sharpness;
        mFacesScore = facesScore;
        mVersion = version;
        mNonPersonal = isNonPersonal;
    }

    /**
     * Creates curationInfo objects with curation scores for a video {@link MediaItem}
     * <p>
     * NOTE: This constructor should only be used for a video MediaItem.
     *
     * @param score       Score of curated MediaItem
     * @param sceneScores Array of VideoSegmentScore objects representing the curation scores of consecutive time scene for the video MediaItem
     */
    public CurationInfo(float score, VideoSegmentScore[] sceneScores, String version, boolean isNonPersonal) {
        mMediaType = MediaType.VIDEO;
        mScore = score;
        // Copies the array so later changes to the caller's array do not affect it; the elements
        // themselves are shared. sceneScores must not be null. Signature stays null and sharpness
        // and faces score stay 0.
        mSceneScores = new VideoSegmentScore[sceneScores.length];
        System.arraycopy(sceneScores, 0, mSceneScores, 0, sceneScores.length);

        mVersion = version;
        mNonPersonal = isNonPersonal;
    }
}
