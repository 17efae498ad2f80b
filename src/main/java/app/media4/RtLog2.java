/*
 * Provides tag-filtered logging with a minimum level per tag. A static block registers each known
 * tag with a display name and a default threshold, then tries to replace the thresholds with
 * values saved through PreferenceStore; until that succeeds, every isLoggable call tries again.
 * Each public logging method funnels into log, which drops messages below the tag's threshold and
 * dispatches by level to a print helper. That helper offers the message to an installed
 * RtCustomLog first and falls back to android.util.Log. Timing messages use the RT-TIME tag and
 * are also gated by a separate switch that starts off.
 */
package app.media4;

import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.util.RtCustomLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tag based logging; levels follow the android.util.Log priorities (2 = verbose ... 6 = error).
 */
public class RtLog2 {
    /**
     * Master switch checked in log after the per-tag filter; while it is false, nothing is
     * printed.
     */
    private static boolean enabled = true;
    /**
     * Becomes true once loadLevels has read the stored levels. Until then loadLevels keeps
     * retrying, and setLevel does not persist.
     */
    private static boolean levelsLoaded;
    /**
     * Optional sink that receives each message first; null means only android.util.Log is used.
     */
    private static RtCustomLog customLog;
    /**
     * Five names in the order of levels 2 to 6. LEVEL_COLORS holds one color int per entry, in the
     * same order.
     */
    public static final String[] LEVEL_NAMES = {"Verbose", "Debug", "Info", "Warning", "Error"};
    public static final int[] LEVEL_COLORS = {-16777216, -16642947, -15762158, -164061, -258789};
    /**
     * Pairs of display name and tag, in registration order.
     */
    private static ArrayList<Pair<String, String>> categories = new ArrayList<>();
    /**
     * Maps each tag to its minimum level; a message is logged when its level is at least this
     * value.
     */
    private static HashMap<String, Integer> levels = new HashMap<>();
    private static boolean timingEnabled;

    static {
        // Registration must come before loadLevels, which only reads stored values for tags
        // already in the map. RT-TIME defaults to 5, so logTime at level 6 passes while lower
        // timing levels are dropped.
        registerCategory("RT timings", "RT-TIME", 5);
        registerCategory("RTSDK-Player", "RTSDK-Player", 3);
        registerCategory("EnhancedStoryBuilder", "EnhancedStoryBuilder", 3);
        registerCategory("PhotoCollageViewer", "PhotoCollageViewer", 3);
        registerCategory("PhotoEditor", "PhotoEditor", 5);
        registerCategory("Photo access secure", "RP-URLTokenRetriever", 6);
        registerCategory("DM traces", "RP-DevicesManagement", 6);
        registerCategory("Cloud Device", "RP-CloudDevice", 4);
        registerCategory("Video Player", "RP-VideoPlayer", 6);
        registerCategory("Transfer Manager", "RP-Transfer", 6);
        registerCategory("Share Manager", "RP-Share", 6);
        registerCategory("Http Communication", "RP-Http", 6);
        registerCategory("Facebook", "RP-Facebook", 6);
        registerCategory("Google", "RP-Google", 6);
        registerCategory("Instagram", "RP-Instagram", 6);
        registerCategory("Twitter", "RP-Twitter", 6);
        registerCategory("Media Server", "RP-MediaServer", 6);
        registerCategory("Media Scanner", "RP-MediaScanner", 6);
        registerCategory("Chrome Cast", "RP-ChromeCast", 6);
        registerCategory("Media Library", "RP-MediaLibrary", 6);
        registerCategory("Application", "RP-Application", 4);
        registerCategory("Referral", "RP-Referral", 6);
        registerCategory("Transcoding", "RP-Transcode", 6);
        registerCategory("Photos", "RP-Photo", 6);
        registerCategory("Auto Uploads", "RP-AutoUpload", 6);
        registerCategory("Gallery", "RP-Gallery", 6);
        registerCategory("RealTimes", "RP-RealTimes", 6);
        registerCategory("RealTimes-Engine", "RP-RT-Engine", 6);
        registerCategory("RealTimes-Grouping", "RP-Grouping", 6);
        registerCategory("Image Manager", "RP-Images", 6);
        registerCategory("Cloud Library Update", "RP-CloudLibRefresh", 6);
        registerCategory("Other", "RP-Other", 6);
        registerCategory("Album", "Album Sharing", 6);
        registerCategory("Photo Curation", "RP-PhotoCuration", 6);
        registerCategory("Social", "RP-Social", 6);
        registerCategory("RTNotifications", "RP-RTNotifications", 6);
        registerCategory("Cloud Flow Check", "RP-CloudFlowCheck", 6);
        registerCategory("Remove Info", "RP-RemoveInfo", 6);
        registerCategory("Cloud devices pauses", "RP-CDPauseCycle", 6);
        registerCategory("Push Notifications", "RP-PushNotifications", 6);
        registerCategory("Cloud Featured Audio", "RP-RTACloud", 6);
        registerCategory("Purchase flow", "RP-PurchaseFlow", 6);
        registerCategory("User Info", "RP-UserInfo", 6);
        registerCategory("Carrier Info", "RP-CarrierInfo", 6);
        registerCategory("User Contacts", "RP-CONTACTS", 6);
        registerCategory("Dropbox", "RP-Dropbox", 6);
        registerCategory("Vivo", "RP-Vivo", 6);
        registerCategory("External Storage", "RP-ExternalStorage", 6);
        registerCategory("Collage", "RP-Collage", 6);
        registerCategory("Enhanced stories", "EnhancedStory", 3);
        registerCategory("RT Story thumb", "RT-Story-Thumb", 3);
        registerCategory("RT Story metadata", "RT-Story-metadata", 3);
        registerCategory("Mixpanel", "RP-Mixpanel", 6);
        registerCategory("Filters", "RT_FILTERS", 4);
        // May run before ApplicationState exists; in that case the defaults stay and isLoggable
        // retries the load later.
        loadLevels();
        timingEnabled = false;
    }

    public static void verbose(String tag, String message) {
        log(2, tag, message, null);
    }

    public static void warn(String tag, String message) {
        log(5, tag, message, null);
    }

    /**
     * The tag must be registered or set through setLevel, because for any other tag the lookup
     * returns null and unboxing throws NullPointerException. Unlike isLoggable, it neither loads
     * stored levels nor falls back to RP-Other.
     */
    public static int getLevel(String tag) {
        return levels.get(tag).intValue();
    }

    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Every public logging method ends up here. Levels 3 to 6 map to debug, info, warning and
     * error. Any other value, including 2 and out-of-range numbers, prints as verbose. A null
     * message becomes an empty string so the print helpers never receive null.
     */
    private static void log(int level, String tag, String message, Throwable cause) {
        if (!isLoggable(tag, level)) {
            return;
        }
        if (message == null) {
            message = "";
        }
        if (enabled) {
            if (cause != null) {
                if (level != 3) {
                    if (level != 4) {
                        if (level != 5) {
                            if (level != 6) {
                                printVerboseWithCause(tag, message, cause);
                            } else {
                                printErrorWithCause(tag, message, cause);
                            }
                        } else {
                            printWarningWithCause(tag, message, cause);
                        }
                    } else {
                        printInfoWithCause(tag, message, cause);
                    }
                } else {
                    printDebugWithCause(tag, message, cause);
                }
            } else if (level != 3) {
                if (level != 4) {
                    if (level != 5) {
                        if (level != 6) {
                            printVerbose(tag, message);
                        } else {
                            printError(tag, message);
                        }
                    } else {
                        printWarning(tag, message);
                    }
                } else {
                    printInfo(tag, message);
                }
            } else {
                printDebug(tag, message);
            }
        }
    }

    public static void setCustomLog(RtCustomLog customLog) {
        RtLog2.customLog = customLog;
    }

    /**
     * Logs at error level, so it clears the RT-TIME default threshold of 5.
     */
    public static void logTime(String what, long startTime) {
        logTimeAtLevel(what, startTime, 6);
    }

    public static void logTimeAtLevel(String what, long startTime, int level) {
        if (!timingEnabled) {
            return;
        }
        long elapsed = now() - startTime;
        // Without a positive start time, or when elapsed is negative, only the label is logged.
        // For example, startTime 1000 with now 1250 gives "* load in 250ms", while startTime 0
        // gives "* load".
        if (startTime > 0L && elapsed >= 0L) {
            log(level, "RT-TIME", "* " + what + " in " + elapsed + "ms", null);
        } else {
            log(level, "RT-TIME", "* " + what, null);
        }
    }

    public static void debug(String tag, String message) {
        log(3, tag, message, null);
    }

    /**
     * A repeated tag adds a second pair, and its later level replaces the earlier one.
     */
    private static void registerCategory(String displayName, String tag, int level) {
        categories.add(new Pair<>(displayName, tag));
        levels.put(tag, level);
    }

    public static void errorWithCause(String tag, String message, Throwable cause) {
        log(6, tag, message, cause);
    }

    public static void setTimingEnabled(boolean timingEnabled) {
        RtLog2.timingEnabled = timingEnabled;
    }

    /**
     * Attempts the deferred load first, and unknown tags use RP-Other's threshold. For example,
     * RP-Application defaults to 4, so info (4) passes and debug (3) is dropped.
     */
    public static boolean isLoggable(String tag, int level) {
        loadLevels();
        Integer tagLevel = levels.get(tag);
        return (tagLevel == null ? levels.get("RP-Other") : tagLevel).intValue() <= level;
    }

    // Reads the stored level of each tag once the application is available, clamped to 2..6
    private static void loadLevels() {
        if (!levelsLoaded) {
            try {
                if (ApplicationState.getInstance() != null) {
                    // Only values are replaced, never keys, so writing into the map while
                    // iterating its keySet is not a structural change and the loop continues. Each
                    // tag's stored long defaults to its registered level and is narrowed to int
                    // before clamping.
                    for (String tag : levels.keySet()) {
                        Integer level = (int) PreferenceStore.getLong2(tag, levels.get(tag).intValue());
                        if (level.intValue() < 2) {
                            level = 2;
                        }
                        if (level.intValue() > 6) {
                            level = 6;
                        }
                        levels.put(tag, level);
                    }
                    // Set only after every tag has been read; if ApplicationState is still
                    // missing, the flag stays false and the next isLoggable call tries again.
                    levelsLoaded = true;
                }
            } catch (Exception e) {
                // levels stay at their defaults and are read again on the next call
            }
        }
    }

    /**
     * The level is stored without clamping. Before loadLevels succeeds it lives only in memory,
     * and a later load replaces it with any value already saved for the tag.
     */
    public static void setLevel(String tag, int level) {
        levels.put(tag, level);
        if (levelsLoaded) {
            PreferenceStore.putLong(tag, level);
        }
    }

    public static void error(String tag, String message) {
        log(6, tag, message, null);
    }

    /**
     * Unlike errorWithCause, this also prints the stack trace to standard error, whether or not
     * the tag's level let the message through.
     */
    public static void errorWithStackTrace(String tag, String message, Throwable cause) {
        log(6, tag, message, cause);
        if (cause != null) {
            cause.printStackTrace();
        }
    }

    public static void info(String tag, String message) {
        log(4, tag, message, null);
    }

    /**
     * Log.d runs only when no custom log is set or the custom log returns false for the message.
     * The other print helpers below follow the same rule with their own level.
     */
    private static void printDebugWithCause(String tag, String message, Throwable cause) {
        RtCustomLog customLog = RtLog2.customLog;
        if (customLog == null || !customLog.d(tag, message, cause)) {
            Log.d(tag, message, cause);
        }
    }

    private static void printDebug(String tag, String message) {
        RtCustomLog customLog = RtLog2.customLog;
        if (customLog == null || !customLog.d(tag, message)) {
            Log.d(tag, message);
        }
    }

    private static void printErrorWithCause(String tag, String message, Throwable cause) {
        RtCustomLog customLog = RtLog2.customLog;
        if (customLog == null || !customLog.e(tag, message, cause)) {
            Log.e(tag, message, cause);
        }
    }

    private static void printError(String tag, String message) {
        RtCustomLog customLog = RtLog2.customLog;
        if (customLog == null || !customLog.e(tag, message)) {
            Log.e(tag, message);
        }
    }

    private static void printInfoWithCause(String tag, String message, Throwable cause) {
        RtCustomLog customLog = RtLog2.customLog;
        if (customLog == null || !customLog.i(tag, message, cause)) {
            Log.i(tag, message, cause);
        }
    }

    private static void printInfo(String tag, String message) {
        RtCustomLog customLog = RtLog2.customLog;
        if (customLog == null || !customLog.i(tag, message)) {
            Log.i(tag, message);
        }
    }

    /**
     * Reached for level 2 and for every level outside 3..6, so the custom log's v method receives
     * all of those.
     */
    private static void printVerboseWithCause(String tag, String message, Throwable cause) {
        RtCustomLog customLog = RtLog2.customLog;
        if (customLog == null || !customLog.v(tag, message, cause)) {
            Log.v(tag, message, cause);
        }
    }

    private static void printVerbose(String tag, String message) {
        RtCustomLog customLog = RtLog2.customLog;
        if (customLog == null || !customLog.v(tag, message)) {
            Log.v(tag, message);
        }
    }

    private static void printWarningWithCause(String tag, String message, Throwable cause) {
        RtCustomLog customLog = RtLog2.customLog;
        if (customLog == null || !customLog.w(tag, message, cause)) {
            Log.w(tag, message, cause);
        }
    }

    private static void printWarning(String tag, String message) {
        RtCustomLog customLog = RtLog2.customLog;
        if (customLog == null || !customLog.w(tag, message)) {
            Log.w(tag, message);
        }
    }
}
