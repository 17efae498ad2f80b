package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.VideoSegmentScoreProxy;

/**
 * Value holder for one scored segment, with times in milliseconds; the proxy is its transport
 * form.
 */
public class VideoSegmentScore {

    /**
     * The segment startTime in milliseconds from the beginning of the stream
     */
    private long startTime;

    /**
     * Duration (in milliseconds) of the scored video segment.
     */
    private long duration;

    /**
     * Curation score of the scored video segment.
     */
    private float score;

    /**
     * Constructor
     *
     * @param startTime - Start time of the scored video segment.
     * @param duration  - Duration of the scored video segment.
     * @param score     - Curation score of the scored video segment.
     */
    public VideoSegmentScore(long startTime, long duration, float score) {
        this.startTime = startTime;
        this.duration = duration;
        this.score = score;
    }

    /**
     * Creates a VideoSegmentScore object from proxy
     *
     * @param proxy - VideoSegmentScore proxy to be used for the creating the object
     * @return - {@link VideoSegmentScore} object constructed from the proxy.
     */

    static VideoSegmentScore fromProxy(VideoSegmentScoreProxy proxy) {
        // proxy must not be null.
        return new VideoSegmentScore(proxy.getStartTime(),
                proxy.getDuration(),
                proxy.getScore());
    }

    /**
     * Creates an array of VideoSegmentScore objects from an array of proxies
     *
     * @param proxies - Segment score proxies for the Story
     * @return - Segment score objects for the story corresponding to the proxies
     */
    public static VideoSegmentScore[] fromVideoSegmentScoreProxies(VideoSegmentScoreProxy[] proxies) {
        // The result has the same length and order as the input. A null array or a null element
        // throws NullPointerException.
        VideoSegmentScore[] vsss = new VideoSegmentScore[proxies.length];

        for (int i = 0; i < proxies.length; ++i) {
            vsss[i] = VideoSegmentScore.fromProxy(proxies[i]);
        }

        return vsss;
    }

    /**
     * Converts this score into its proxy.
     */
    VideoSegmentScoreProxy toProxy() {

        // Carries all three fields, so fromProxy(toProxy()) yields a score with equal values.
        return new VideoSegmentScoreProxy(startTime, duration, score);
    }

    /**
     * Returns the duration (in milliseconds) of the scored video segment.
     *
     * @return - Duration of the scored video segment.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Returns the curation score of the scored video segment.
     *
     * @return - Curation score of the scored video segment.
     */
    public float getScore() {
        return score;
    }

    /**
     * Returns the startTime (in milliseconds) of the scored video segment.
     *
     * @return - Start time of the scored video segment.
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Get version
     * @return version string
     */
    public String getVersion(){
        // Fixed string, tied neither to SDK_VERSION nor to this instance.
        return "1c";
    }

    @Override
    public String toString() {
        // Labels use the proxy's naming; duration and score are quoted, startTime is not.
        String result = "VideoSegmentScoreProxy() = {\n";
        result += "   mStartTime = " + startTime + ";\n";
        result += "   mDuration = \"" + duration + "\";\n";
        result += "   mScore = \"" + score + "\";\n";
        result += "}";
        return result;
    }
}
