/*
 * Converts curation metadata between JSON and CurationInfo objects in both directions. Parsing
 * starts from a string or an already-built JsonObject and branches on the media type: photos carry
 * a signature, sharpness and face score, and other media carry per-segment scores. Serialising
 * goes the other way through toJson, which hands each segment to sceneScoreToJson, and
 * toJsonString wraps toJson. Each public entry point catches exceptions, logs them under one tag
 * with a message method reference, and returns an empty Optional instead of throwing.
 */
package app.media2;

import com.gallavio.util.Logger;
import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Signature;
import com.altarel.realtimes.VideoSegmentScore;

import json.JsonArray;
import json.JsonObject;

import java.util.Optional;

public class CurationInfoFactory {
    private static final String TAG_LOG = "CurationInfoFactory";

    private static String formatInfoErrorMessage() {
        return "Failed to format curation info";
    }

    private static String formatJsonErrorMessage() {
        return "Failed to format curation json";
    }

    private static String parseErrorMessage() {
        return "Failed to parse curation json";
    }

    private static String formatJsonObjectErrorMessage() {
        return "Failed to format curation json object";
    }

    /**
     * Malformed text fails in the JsonObject constructor and is logged here as a parse error.
     * Field-level failures are logged inside curationInfoFromJson, which then returns empty
     * itself.
     */
    public static Optional<CurationInfo> parseCurationInfo(String curationJsonString, String mediaType) {
        try {
            JsonObject curationJson = new JsonObject(curationJsonString);
            return curationInfoFromJson(curationJson, mediaType);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, CurationInfoFactory::parseErrorMessage, e);
            return Optional.empty();
        }
    }

    public static Optional<CurationInfo> curationInfoFromJson(JsonObject curationJson, String mediaType) {
        try {
            // Only the exact string "picture" selects the photo layout. Any other value, including
            // null or "video", is read as video data.
            if ("picture".equals(mediaType)) {
                com.altarel.realtimes.Signature signature = new Signature(curationJson.getString("signature"));
                // Numeric fields are read as strings and then parsed. A non-numeric or missing
                // value makes parseFloat throw, so the whole result becomes empty rather than
                // partly filled.
                float score = Float.parseFloat(curationJson.getString("score"));
                float sharpness = Float.parseFloat(curationJson.getString("sharpness"));
                float faceScore = Float.parseFloat(curationJson.getString("facesscore"));
                String version = curationJson.getString("version");
                boolean isNonPersonal = curationJson.getBoolean("isnonpersonal");
                return Optional.of(new CurationInfo(signature, score, sharpness, faceScore, version, isNonPersonal));
            } else {
                // A missing scenesscores array leaves segmentScores null, and that null is passed
                // on to CurationInfo. An empty array gives a zero-length array instead.
                VideoSegmentScore[] segmentScores = null;
                JsonArray jsSegmentScores = curationJson.optArray("scenesscores");
                if (jsSegmentScores != null) {
                    segmentScores = new VideoSegmentScore[jsSegmentScores.length()];
                    for (int i = 0; i < jsSegmentScores.length(); i++) {
                        JsonObject jsSegmentScore = jsSegmentScores.getObject(i);
                        // One segment with a bad starttime, duration or score aborts the entire
                        // parse, not just that segment.
                        long startTime = Long.parseLong(jsSegmentScore.getString("starttime"));
                        long duration = Long.parseLong(jsSegmentScore.getString("duration"));
                        float score = Float.parseFloat(jsSegmentScore.getString("score"));
                        segmentScores[i] = new VideoSegmentScore(startTime, duration, score);
                    }
                }

                float mainScore = Float.parseFloat(curationJson.getString("score"));
                String version = curationJson.getString("version");
                boolean isNonPersonal = curationJson.getBoolean("isnonpersonal");
                return Optional.of(new CurationInfo(mainScore, segmentScores, version, isNonPersonal));
            }
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, CurationInfoFactory::formatInfoErrorMessage, e);
            return Optional.empty();
        }
    }

    /**
     * A null input returns empty without logging, unlike the failures caught below. version,
     * isnonpersonal and score are written for every media type before the branch adds the
     * type-specific keys.
     */
    public static Optional<JsonObject> toJson(CurationInfo curationInfo, MediaType mediaType) {
        if (curationInfo == null) {
            return Optional.empty();
        }

        try {
            JsonObject curationJson = new JsonObject();
            curationJson.put("version", curationInfo.getVersion());
            curationJson.putBoolean("isnonpersonal", curationInfo.isNonPersonal());
            curationJson.put("score", curationInfo.getScore());

            // Here the type comes from the MediaType enum, whereas parsing keys on a string.
            // Anything other than PHOTO is written with scene scores.
            if (MediaType.PHOTO.equals(mediaType)) {
                curationJson.put("facesscore", curationInfo.getFacesScore());
                curationJson.put("sharpness", curationInfo.getSharpness());

                Signature signature = curationInfo.getSignature();
                // A null signature is left out, so the key is absent from the output.
                if (signature != null) {
                    curationJson.put("signature", signature.getCompactString());
                }

            } else {
                JsonArray segmentScoresJson = new JsonArray();
                // A segment that fails to serialise is logged inside sceneScoreToJson and skipped,
                // so the written array can be shorter than the input.
                for (VideoSegmentScore videoSegmentScore : curationInfo.getSceneScores()) {
                    sceneScoreToJson(videoSegmentScore).ifPresent(segmentScoresJson::put);
                }

                curationJson.put("scenesscores", segmentScoresJson);
            }

            return Optional.of(curationJson);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, CurationInfoFactory::formatJsonErrorMessage, e);
            return Optional.empty();
        }
    }


    /**
     * Each segment also records its own version, a field that curationInfoFromJson does not read
     * back.
     */
    public static Optional<JsonObject> sceneScoreToJson(VideoSegmentScore videoSegmentScore) {
        try {
            JsonObject jsSegmentScore = new JsonObject();

            jsSegmentScore.putLong("starttime", videoSegmentScore.getStartTime());
            jsSegmentScore.putLong("duration", videoSegmentScore.getDuration());
            jsSegmentScore.put("score", videoSegmentScore.getScore());
            jsSegmentScore.put("version", videoSegmentScore.getVersion());

            return Optional.of(jsSegmentScore);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, CurationInfoFactory::formatJsonObjectErrorMessage, e);
            return Optional.empty();
        }
    }

    /**
     * An empty result from toJson, whether from null input or a caught failure, yields an empty
     * Optional here too.
     */
    public static Optional<String> toJsonString(CurationInfo curationInfo, MediaType mediaType) {
        Optional<JsonObject> jsonOpt = toJson(curationInfo, mediaType);
        if (jsonOpt.isPresent()) {
            JsonObject json = jsonOpt.get();
            return Optional.of(json.toString());
        }
        return Optional.empty();
    }
}
