/*
 * Maps MIME types and file extensions to a media category (audio 0, video 1, image 2) and a
 * numeric format code. A static initializer fills mimeInfos, keyed by lowercase MIME strings, and
 * lookups lowercase their input to match. getExtensionType reads only the three extension arrays,
 * never the MIME table.
 */
package app.media4;

import java.util.HashMap;

public final class MediaFormats {

    /**
     * getExtensionType checks these arrays in the order video, audio, image, so if an extension
     * were in more than one array, the earlier array would win.
     */
    private static String[] audioExtensions = {
        "aac",
        "wma",
        "m4a",
        "mp3",
        "wav",
        "ra",
        "aif",
        "aiff"
    };

    private static String[] videoExtensions = {
        "3gp",
        "3gpp",
        "m4v",
        "mp4",
        "wmv",
        "asf",   //.wmv, .asf
        "avi",
        "divx",
        "mkv",
        "mov",
        "flv",
        "rm",
        "rv",
        "rmvb"
    };

    private static String[] imageExtensions = {
        "png",
        "bmp", "bm",
        "jpeg", "jpg", "jpe",
        "webp",
        "jp2",
        "tif", "tiff",
        "gif",
        "pict",
        "heif", "heic"
    };



    /**
     * One entry per registered MIME type. A codeId of -1 gives the same result from
     * getMediaTypeCode as an unregistered type.
     */
    private static class MimeInfo {
        public String[] extensions;
        public String primaryExtension;
        public int mediaType;
        public int codeId;
    }


    private static HashMap<String, MimeInfo> mimeInfos;

    /**
     * A null primary falls back to the first extension, or to null when the array is empty.
     * Registering the same content type again replaces the earlier entry.
     */
    private static void register(String contentType, int mediaType, int code, String[] extensions, String primaryExtension) {
        MimeInfo info = new MimeInfo();
        info.extensions = extensions;
        if (primaryExtension == null) {
            primaryExtension = extensions.length > 0 ? extensions[0] : null;
        }
        info.primaryExtension = primaryExtension;
        info.mediaType = mediaType;
        info.codeId = code;
        // Keys are stored as given. They are all lowercase here, which findMimeInfo's lowercasing
        // depends on.
        mimeInfos.put(contentType, info);
    }

    private static HashMap<String, Integer> containerCodecIds;
    private static HashMap<String, Integer> videoCodecIds;
    private static HashMap<String, Integer> audioCodecIds;

    static {
        mimeInfos = new HashMap<String, MimeInfo>();
        //type, extensions ( 1st item is primary)
        register("audio/mpeg", 0, 7, new String[]{"mp3"}, null);
        register("audio/mpeg3", 0, 7, new String[]{"mp3"}, null);
        register("audio/x-mpeg-3", 0, 7, new String[]{"mp3"}, null);
        register("audio/x-pn-realaudio", 0, 9, new String[]{"ra"}, null);
        register("audio/aiff", 0, -1, new String[]{"aiff", "aif"}, "aiff");
        register("audio/x-aiff", 0, -1, new String[]{"aiff", "aif"}, "aiff");

        register("image/png", 2, 16, new String[]{"png"}, null);
        // The explicit primary "jpg" overrides the array's first element "jpeg".
        register("image/jpeg", 2, 14, new String[]{"jpeg", "jpg", "jpe"}, "jpg");
        register("image/pjpeg", 2, 14, new String[]{"jpeg", "jpg", "jpe"}, "jpg");
        register("image/jpeg2000", 2, 19, new String[]{"jp2", "jp2"}, "jp2");
        register("image/gif", 2, 15, new String[]{"gif"}, null);
        register("image/bmp", 2, 18, new String[]{"bmp", "bm"}, "bmp");
        register("image/x-windows-bmp", 2, 18, new String[]{"bmp", "bm"}, "bmp");
        register("image/tiff", 2, 17, new String[]{"tif", "tiff"}, "tiff");
        register("image/heif", 2, 20, new String[]{"heif", "heic"}, "heif");
        register("image/heic", 2, 20, new String[]{"heic"}, "heic");

        // These entries have no extensions, so getPrimaryExtension returns null for them, and
        // their code is -1.
        register("video/mpeg", 1, -1, new String[]{}, null);
        register("video/mp4", 1, 1, new String[]{"mp4"}, null);
        register("video/ogg", 1, -1, new String[]{}, null);
        register("video/quicktime", 1, 2, new String[]{"mov"}, null);
        register("video/webm", 1, 12, new String[]{"webm"}, null);
        register("video/x-matroska", 1, 5, new String[]{"mkv"}, null);
        register("video/x-ms-wmv", 1, 10, new String[]{"wmv"}, null);
        register("video/flv", 1, 6, new String[]{"flv"}, null);
        register("video/x-flv", 1, 6, new String[]{"flv"}, null);
        register("application/vnd.rn-realmedia", 1, 9, new String[]{"rm", "rmvb", "rv"}, "rv");
        register("video/3gpp", 1, 1, new String[]{"3gp", "3gpp"}, "3gpp");
        register("video/3gpp2", 1, 1, new String[]{"3gp", "3gpp"}, "3gpp");
        register("application/x-troff-msvideo", 1, 4, new String[]{"avi"}, null);
        register("video/x-msvideo", 1, 4, new String[]{"avi"}, null);
        register("video/avi", 1, 4, new String[]{"avi"}, null);


        // Container ids use the same numbers as the codeId of matching MIME registrations, for
        // example mp4 1, jpg 14, png 16 and heif 20.
        containerCodecIds = new HashMap<String, Integer>(29);
        containerCodecIds.put("mp4", 1);
        containerCodecIds.put("mov", 2);
        containerCodecIds.put("dmf", 3);
        containerCodecIds.put("avi", 4);
        containerCodecIds.put("mkv", 5);
        containerCodecIds.put("flv", 6);
        containerCodecIds.put("mp3", 7);
        containerCodecIds.put("ts", 8);
        containerCodecIds.put("m2ts", 8);
        containerCodecIds.put("bmp", 18);
        containerCodecIds.put("rm", 9);
        containerCodecIds.put("rv", 9);
        containerCodecIds.put("rmvb", 9);
        containerCodecIds.put("wmv", 10);
        containerCodecIds.put("wma", 10);
        containerCodecIds.put("jpg", 14);
        containerCodecIds.put("jpeg", 14);
        containerCodecIds.put("jpe", 14);
        containerCodecIds.put("jif", 14);
        containerCodecIds.put("jfif", 14);
        containerCodecIds.put("jp2", 19);
        containerCodecIds.put("gif", 15);
        containerCodecIds.put("png", 16);
        containerCodecIds.put("mpegps", 11);
        containerCodecIds.put("mpegraw", 13);
        containerCodecIds.put("tif", 17);
        containerCodecIds.put("tiff", 17);
        containerCodecIds.put("heif", 20);
        containerCodecIds.put("heic", 20);
        // Video ids (1 to 4096) and audio ids (1 to 512) are distinct powers of two, so they can
        // be combined as bit flags.
        videoCodecIds = new HashMap<String, Integer>(13);
        videoCodecIds.put("h264", 1);
        videoCodecIds.put("mpeg4", 2);
        videoCodecIds.put("vp6", 4);
        videoCodecIds.put("vp8", 8);
        videoCodecIds.put("rv7", 16);
        videoCodecIds.put("rv8", 32);
        videoCodecIds.put("rv9", 64);
        videoCodecIds.put("wmv1", 128);
        videoCodecIds.put("wmv2", 256);
        videoCodecIds.put("wmv3", 512);
        videoCodecIds.put("vc1", 1024);
        videoCodecIds.put("mp43", 2048);
        videoCodecIds.put("div2", 4096);
        audioCodecIds = new HashMap<String, Integer>();
        audioCodecIds.put("aac", 1);
        audioCodecIds.put("mp3", 2);
        audioCodecIds.put("ac3", 4);
        audioCodecIds.put("raac", 8);
        audioCodecIds.put("cook", 16);
        audioCodecIds.put("sipr", 32);
        audioCodecIds.put("atrc", 64);
        audioCodecIds.put("ralf", 128);
        audioCodecIds.put("161", 256);
        audioCodecIds.put("162", 512);

    }

    /**
     * Null or empty gives 0, an unregistered type gives -1, and a registered type gives its
     * codeId. Because lookup lowercases, "IMAGE/JPEG" gives 14.
     */
    public static int getMediaTypeCode(String mimeType) {
        if (mimeType == null || mimeType.length() == 0) {
            return 0; //unknown type
        }
        MimeInfo info = findMimeInfo(mimeType);
        return info != null ? info.codeId : -1; //unsupported media type
    }

    public static int getExtensionType(String filename) {
        // Matching ignores case. A null extension matches nothing, because equalsIgnoreCase(null)
        // is false, so the result is -1.
        String ext = PathUtils.getExtension(filename);

        for (String videoExt : videoExtensions) {
            if (videoExt.equalsIgnoreCase(ext)) {
                return 1;
            }
        }
        for (String audioExt : audioExtensions) {
            if (audioExt.equalsIgnoreCase(ext)) {
                return 0;
            }
        }
        for (String imageExt : imageExtensions) {
            if (imageExt.equalsIgnoreCase(ext)) {
                return 2;
            }
        }

        return -1;
    }

    private static MimeInfo findMimeInfo(String mimeType) {
        return mimeType != null ? mimeInfos.get(mimeType.toLowerCase()) : null;
    }

    /**
     * Returns null for a null or unregistered type, or for a type registered without extensions.
     */
    public static String getPrimaryExtension(String mimeType) {
        MimeInfo info = findMimeInfo(mimeType);
        return info != null ? info.primaryExtension : null;
    }
}
