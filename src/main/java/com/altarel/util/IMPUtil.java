package com.altarel.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.ApplicationState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import app.media4.PreferenceStore;
import app.media4.RtLog2;

/**
 * Static utility functions used across the application.
 */
public final class IMPUtil {

    /**
     * Uncaught exceptions on a thread using this handler are discarded; the thread still ends, but
     * nothing is logged and the default handler is not reached.
     */
    final public static Thread.UncaughtExceptionHandler silentExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // do nothing
        }
    };

    public enum ParentPartnerId
    {
        Verizon,
        Gallavio,
        PublicSDK,
        VZMessaging;

        /**
         * Matches constant names case-insensitively, so "verizon" gives Verizon; null, empty or
         * unknown input gives null.
         */
        public static ParentPartnerId parse(String s) {
            if (IMPUtil.isNotEmpty(s)) {
                for (ParentPartnerId pp : values()) {
                    if (s.equalsIgnoreCase(pp.name())) {
                        return pp;
                    }
                }
            }

            return null;
        }
    }

	private static final Object lock = new Object();

	private static final Pattern phoneNumberPattern = Pattern.compile("(\\+[0-9]+[\\- \\.]*)?" + "(1?[ ]*\\([0-9]+\\)[\\- \\.]*)?" + "([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])");

	private static final Pattern emailPattern = Pattern.compile(".+@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    // Returns the next unique file index for the given file name prefix and suffix.
	public static int nextFileIndex(String filePrefix, String fileSuffix, File dir) {
        // listFiles yields null when dir is not a readable directory; that case returns 0, while
        // an empty directory returns 1.
        File[] entries = dir.listFiles();
        if (null == entries) {
            return (0);
        }

        if (null == fileSuffix) {
            fileSuffix = "";
        }

        int idx = 0;
        for (File file : entries) {
            String fileName = file.getName();

            // Only names with both the prefix and the suffix count. Digits right after the prefix
            // form the index, so a name with no digits there counts as 0.
            if (fileName.startsWith(filePrefix) && fileName.endsWith(fileSuffix)) {
                int digitIdx = filePrefix.length();
                int numVal = 0;

                // Example: prefix "clip", suffix ".mp4", files "clip7.mp4" and "clip12.mp4" give
                // 12, so 13 is returned. More than nine digits overflow int silently.
                while ((digitIdx < fileName.length()) && Character.isDigit(fileName.charAt(digitIdx))) {
                    numVal = (10 * numVal) + (fileName.charAt(digitIdx++) - '0');
                }

                idx = Math.max(idx, numVal);
            }
        }

        return (idx + 1);
    }
    
    // Returns the device-correct User Agent identifier
    public static String getUserAgent() {
        StringBuilder sb = new StringBuilder();
        // Result has the form "<fixed product token>Android/<release> <model>/<display>
        // (<manufacturer>)".
        String userAgent = "RealPlayer/1.0 Android/";
        sb.append(userAgent);
        sb.append(Build.VERSION.RELEASE);
        sb.append(" ");
        sb.append(Build.MODEL);
        sb.append("/");
        sb.append(Build.DISPLAY);
        sb.append(" (");
        sb.append(Build.MANUFACTURER);
        sb.append(")");
        return sb.toString();
    }
    
    // Formats a given duration (specified in milliseconds) to a decent and compact string suitable for UI usage.
    public static String formatDuration(long duration) {
        String resultValue = "0:00";
        // Zero or negative durations give "0:00". Sub-second remainders are dropped, so 999 ms
        // also gives "0:00".
        if (0 < duration) {
            long totalSeconds = duration / 1000;
            long seconds = totalSeconds % 60;
            long totalMinutes = totalSeconds / 60;
            long hours = totalMinutes / 60;
            long minutes = totalMinutes % 60;
            java.lang.StringBuilder formattedTime = new java.lang.StringBuilder();
            
            // Example: 3725000 ms gives "1:02:05", and 65000 ms gives "1:05". Minutes are
            // zero-padded only when an hour field precedes them.
            if (0 < hours) {
                formattedTime.append(hours).append(':');
            }
            
            // if there are hours, append '0' before minutes if necessary
            if (0 < hours && minutes < 10) {
                formattedTime.append('0');
            }
            formattedTime.append(minutes).append(':');
            
            // always append '0' before seconds if necessary
            if (seconds < 10) {
                formattedTime.append('0');
            }
            formattedTime.append(seconds);
            resultValue = formattedTime.toString();
        }
        
        return resultValue;
    }
    
    // Filters the image title to prevent auto-generated titles from being used as the caption
    public static String filterTitle(String title) {
        if (title != null && isAutoTitle(title)) {
            RtLog2.verbose("RP-Photo", "Ignoring the title: " + title + " since it fit our autogeneration criteria.");
            title = null;
        }
        return title;
    }
    
    // Notifies the media scanner Service (or whoever is listening) that a new file has been added, so it should be indexed.
    public static void scanMediaFile(File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        ApplicationState.getInstance().sendBroadcast(intent);
    }
    
    // Boolean audio strat time property of applications preferences
    public static void setAudioStratTimeEnabled(boolean enabled) {
        PreferenceStore.putBoolean("application.set.audio.strat.time", enabled);
    }
    
    /**
     * Checks whether an action has a matching activity.
     * 
     * This method uses <CODE>PackageManager</CODE> to query
     * which activities support the given action. If one or
     * more activities can be matched to the given action,
     * the method returns <CODE>true</CODE>, returns <CODE>false</CODE>
     * otherwise.
     * 
     * @param intent Where <code>Intent.setAction</action> is already called with proper
     *          action constant.
     * @return <CODE>true</CODE> if an action has a matching activity
     * @throws IllegalArgumentException if intent is null. 
     */
    public static boolean hasActivityFor(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("Intent can't be null!");
        }
        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, which are the ones
        // an implicit startActivity could launch.
        List<?> list = ApplicationState.getInstance()
                .getPackageManager().
                queryIntentActivities(
                        intent,
                        PackageManager.MATCH_DEFAULT_ONLY); 
        return (list.size() > 0);
    }
    
    public static boolean isExternalItem(MediaItem item) {
        // A null item or null id counts as not external. The "ext" prefix test is case-sensitive.
        String gpid = item != null ? item.getGlobalPersistentID() : null;
        return gpid != null && gpid.startsWith("ext");
    }
    
    public static boolean copyFile(String src, String dst) {
        byte[] buffer = new byte[1024];
        int bytesRead;
        InputStream input = null;
        OutputStream output = null;
        
        try {
            input = new FileInputStream(src);
            output = new FileOutputStream(dst);
            
            // read returns -1 at end of stream, which ends the loop.
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
            
            return true;
        }
        catch (IOException ex) {
            RtLog2.error("RP-Application", "Error copying file: " + ex.getMessage());
            return false;
        }
        finally {
            try {
                if (null != input) {
                    input.close();
                }
                
                if (null != output) {
                    output.close();
                }
            }
            catch (IOException ex) {
                // ignore
            }
        }
    }
    
    /**
     * An empty list returns true, and any null element makes the result false.
     */
    public static boolean allExternal(List<MediaItem> items) {
        for (MediaItem item : items) {
            if (!isExternalItem(item)) {
                return false;
            }
        }
        
        return true;
    }
	
	public static File getCacheSubdirectory(String dir) {
        // The directory and any missing parents are created under the app's files directory. The
        // mkdirs result is not checked.
        File filesDir = new File(ApplicationState.getInstance().getFilesDir(), dir);
        filesDir.mkdirs();
        return filesDir;
	}
	
	// compares this version to the "other" version
	// if v1 is smaller than v2, a negative value is returned
	// if v2 is smaller than v1, a positive value is returned
	// if v1 and v2 are equal, zero is returned
	public static Integer compareVersions(String v1, String v2) {
		 // Segments are split on dots and compared numerically only where they differ textually,
		 // so "1.10" vs "1.9" gives 1. A non-numeric differing segment throws
		 // NumberFormatException.
		 String[] tokensFirst = v1.split("\\.");
		 String[] tokensSecond = v2.split("\\.");
		 int idx = 0;	

		 for (idx = 0; idx < tokensFirst.length && idx < tokensSecond.length; idx++) {
			if (!tokensFirst[idx].equals(tokensSecond[idx])) {
				return Integer.signum(Integer.valueOf(tokensFirst[idx]).compareTo(Integer.valueOf(tokensSecond[idx])));
			}
		 }
		
		 // With an equal common prefix, the version with more segments is greater: "1.2" vs
		 // "1.2.0" gives -1.
		 return Integer.signum(tokensFirst.length - tokensSecond.length);
	}
    
    // Gets the device id
	public static String getDeviceId() {
	    // Device id is persisted between sessions
	    String deviceId = PreferenceStore.getString2("Device_Id", null);

	    // Acquire the device id
	    if (null == deviceId || deviceId.isEmpty()) {
	        // Try to use the serial number
	        deviceId = Build.SERIAL;

	        // When Build.SERIAL is empty, this reads the "ro.serialno" system property through
	        // reflection. Any reflection failure leaves deviceId null, so a UUID is generated.
	        if (null == deviceId || deviceId.isEmpty()) {
	            try {
	                final Class<?> c = Class.forName("android.os.SystemProperties");
	                final Method get = c.getMethod("get", String.class);
	                final String serial = (String) get.invoke(c, "ro.serialno");
	                deviceId = serial;
	            } catch (final Exception e) {
	                deviceId = null;
	            }
	        }

	        // If it is still null generate a unique id
	        if (null == deviceId || deviceId.isEmpty()) {
	            // Generate UUID
	            deviceId = UUID.randomUUID().toString().toUpperCase(Locale.US);
	        }

	        // Store the device id
	        if ((null == deviceId) || (deviceId.isEmpty())) {
	            RtLog2.error("RP-DevicesManagement", "could not generate a Device ID");
	        } else {
	            // Persisting the id makes later calls return the same value without recomputing
	            // it.
	            PreferenceStore.putString("Device_Id", deviceId);
	        }
	    }

	    RtLog2.debug("RP-DevicesManagement", "getInstanceId -- Device ID : " + deviceId);
	    return deviceId;
	}

	public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            // Children are removed first because File.delete fails on a non-empty directory.
            // Delete results are ignored.
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static String getLocaleTag() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Examples: en/US gives "en-US", and a language with no country gives "en". An empty
        // language with an empty country gives "".
        StringBuilder sb = new StringBuilder(6);
        if (null != language) {
            sb.append(language);
            if (null != country && country.length() > 0) {
                sb.append('-');
            }
            sb.append(country);
        }
        return sb.toString();
    }

    public static boolean isBlank(String str) {
		// Whitespace-only strings count as blank, because trim strips all characters up to and
		// including space.
		return str == null || str.trim().length() < 1;
	}

	// Boolean audio strat time property of applications preferences
	public static boolean isAudioStratTimeEnabled() {
	    // Defaults to true when the preference was never set.
	    return PreferenceStore.getBoolean2("application.set.audio.strat.time", true);
	}
    
    // Gets a value indicating whether the given string is not nil, and is not empty.
	public static boolean isNotEmpty(String testString) {
        return (testString != null && testString.length() > 0 );
    }

    // Case-insensitive patterns of auto-generated camera and phone file names;
    // a file name must be at least 7 characters long to be checked against them.
    private static Pattern autoTitlePatternCache = null;
    /**
     * Compiling inside the lock means the large pattern is built once, even with concurrent first
     * calls.
     */
    private static Pattern autoTitlePattern() {
        synchronized (lock) {
            if (autoTitlePatternCache == null) {
                autoTitlePatternCache = Pattern.compile("(20\\d{6}_.*)|(VID( 20\\d{2}-.*|_\\d{4}.*|0\\d{4}.*|EO\\d{4}.*))|(\\d{4}-\\d{2}-\\d{2} \\d{2}\\.\\d{2}\\.\\d{2})|(\\d{2}[a-c0-9]\\d{5})|(IM(G_|AG|GP|G\\d{1}|\\d{2})(\\d{4}|\\d.*))|(IMG-.*)|(D(SC(0|_|N|F|I)|C(P\\d{1}|FC)?)\\d{4}(L|M|S)?)|(screenshot_(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}.*|(\\d)*))|(image-.*)|(realtime_.*)|(SA(M_|\\d{2}|NY)\\d{4})|(P[a-c0-9]\\d{6})|(p(ic(t|_)|dr(m|_)|ANA)\\d{4})|(C(AM\\d{1}|IMG)\\d{4})|(E(X\\d{2}|PSN)\\d{4})|(G(EDC|OPR)\\d{4})|(HPIM\\d{4})|(KIMG\\d{4})|(KVID\\d{4})|(KI(F_|CX)\\d{4})|(L\\d{7})|(mvc[-0-9]\\d{4})|(R(IMG|\\d{3}|MOV)\\d{4})|(1\\d{2}(-|_)\\d{4}(_.*)?)|(S(DC\\d{1}|N\\d{2}|TH\\d{1}|V\\d{2})\\d{4})|(VCLP\\d{4})|(WP_\\d{8}_\\d{2}_\\d{2}_\\d{2})|(_(DSC|MG_)(\\d)*)", Pattern.CASE_INSENSITIVE);
            }
        }
        return autoTitlePatternCache;
    }

    // Gets a value indicating whether the given name conforms to one of patterns different phones generate for the photo file name.
	public static boolean isAutoTitle(String name) {
		try {
			// The whole name must match, ignoring case. For example, "IMG_1234" matches. Names
			// shorter than 7 characters are never treated as auto titles, and any exception yields
			// false.
			return name != null && name.length() >= 7 && autoTitlePattern().matcher(name).matches();
		} catch (Exception ex) {
            RtLog2.verbose("RP-Photo", "Pattern title crashed");
			return false;
		}
	}

	public static String normalizeForSearch(final String s) {
		String result = "";

		if (s != null) {
			// Lowercasing uses the default locale. Pure-ASCII input skips normalization entirely.
			final String search = s.toLowerCase();
			final int length = search.length();

			boolean asciiSearch = true;

			for (int i = 0; i < length; i++) {
				if (search.codePointAt(i) >= 128) {
					asciiSearch = false;
					break;
				}
			}
			// NFD splits accented letters into base letters plus combining marks, which are then
			// removed, so "Café" becomes "cafe".
			result = !asciiSearch ? Normalizer.normalize(search, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "") : search;
		}
		return result;
	}
    
    // Watermark flag of the application preferences
	public static boolean isWatermarkEnabled() {
		// Defaults to true when the preference was never set.
		return PreferenceStore.getBoolean2("useWatermark", true);
    }

	public static boolean isDebuggable() {
        ApplicationInfo appInfo = ApplicationState.getInstance().getApplicationInfo();
        return null != appInfo && (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static boolean isEnglishLocale() {
        String str = IMPUtil.getLocaleTag();
        // Requires a country part, so a bare "en" tag returns false.
        return str.contains("en-");
    }
}
