/*
 * Builds, checks and prepares option maps for the story player. createOptions and buildOptions
 * produce a new HashMap of audio asset, artwork id, title, artist and genre after rejecting blank
 * required strings. validateOptions fills a default subscriber id into a caller's map, requires
 * every key the player lists as mandatory and persists the id. prepareSharedDirectory makes sure
 * the directory under a given key exists and can add a .nomedia marker.
 */
package app.media4;

import androidx.annotation.NonNull;

import com.altarel.realtimes.RealTimesException;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.util.IMPUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StoryOptions {

    /**
     * Create the StoryPlayer options from the incoming parameters, using the genre "Other".
     *
     * @param audioAsset the audio asset
     * @return StoryPlayer options
     */
    @NonNull
    public static Object createOptions(String audioAsset, int artworkId, @NonNull String title, @NonNull String artist) {
        String genre = "Other";
        @SuppressWarnings("UnnecessaryLocalVariable") Object options = buildOptions(audioAsset, artworkId, title, artist, genre);
        return options;
    }

    /**
     * Build the actual options map.
     */

    @NonNull
    public static Object buildOptions(@NonNull String audioAsset, int artworkId,
                                      @NonNull String title, @NonNull String artist, @NonNull String genre) {
        if (IMPUtil.isBlank(audioAsset)) {
            throw new IllegalArgumentException("audioAsset must not be null or empty");
        }

        if (IMPUtil.isBlank(title)) {
            throw new IllegalArgumentException("title must not be null or empty");
        }

        // Unlike the other strings, artist is only checked for null, so an empty artist is
        // accepted.
        if (artist == null) {
            throw new IllegalArgumentException("artist must not be null");
        }

        if (IMPUtil.isBlank(genre)) {
            throw new IllegalArgumentException("genre must not be null or empty");
        }

        Map<String, Object> options = new HashMap<String, Object>();

        options.put("audioAsset", audioAsset);
        // artworkId is stored boxed as an Integer.
        options.put("artworkId", artworkId);
        options.put("title", title);
        options.put("artist", artist);
        options.put("genre", genre);

        return options;
    }

    /**
     * The map must be mutable, because a missing or null subscriber id is replaced by the default
     * in place. keys is a live view of the map, so that inserted key also counts in the mandatory
     * check.
     */
    public static void validateOptions(Map<String, Object> options) throws RealTimesException {
        Set<String> keys = options.keySet();

        String subscriberId = (String) options.get("option_subscriber_id");

        if (subscriberId == null) {
            options.put("option_subscriber_id", "32768");
        }

        for (String s : StoryPlayer.MANDATORY_OPTIONS) {
            if (!keys.contains(s)) {
                throw new RealTimesException("Mandatory option not passed to StoryPlayer. Please refer to documentation");
            }
        }

        // The subscriber id must be a String, since it is cast before being stored.
        PreferenceStore.putString("SDK_Caller.subscriber.id", (String) options.get("option_subscriber_id"));
    }

    public static void prepareSharedDirectory(Map<String, Object> options, String key, boolean createNoMedia) throws RealTimesException {
        Set<String> keys = options.keySet();

        if (!keys.contains(key)) {
            throw new RealTimesException("Expecting a shared to be passed to the player");
        }

        // The value under the key must be a File.
        File file = (File) options.get(key);

        boolean exists = file.exists();

        if (exists && file.isFile()) {
            throw new RealTimesException("Shared directory location exists and it is a file");
        }

        if (!exists) {
            if (!file.mkdirs()) {
                throw new RealTimesException("Unable to create shared directory");
            }
        }

        // add a file '.nomedia' which will prevent media from index within the directory
        if (createNoMedia && !new File(file, ".nomedia").exists()) {
            try {
                // createNewFile returns false for an existing file, which is why existence is
                // checked before this block; false here is reported as not writable.
                if (!new File(file, ".nomedia").createNewFile()) {
                    throw new RealTimesException("Shared directory not writable");
                }
            } catch (IOException e) {
                // The IOException is kept as the cause of the thrown exception.
                RealTimesException e2 = new RealTimesException("Shared directory not writable");
                e2.initCause(e);
                throw e2;
            }
        }
    }
}
