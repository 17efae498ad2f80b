/*
 * Maps a source name, compared case-insensitively, to an int flag; null, empty and unknown names
 * give 0.
 */
package app.media4;

public final class SourceFlags {

    public static int sourceFlag(String sourceLC) {

        int sourceFlag = 0;

        if ((sourceLC != null) && (sourceLC.length() > 0)) {

            // Convert source to lower-case
            sourceLC = sourceLC.toLowerCase();

            // Each flag is a distinct power of two; e.g. "CAMERA_ROLL" lowercases to camera_roll
            // and gives 16.
            if (sourceLC.equals("facebook")) {
                sourceFlag = 2;
            } else if (sourceLC.equals("facebook_liked")) {
                sourceFlag = 32;
            } else if (sourceLC.equals("facebook_shared")) {
                sourceFlag = 64;
            } else if ((sourceLC.equals("ioscam")) || (sourceLC.equals("ios_camera")) || (sourceLC.equals("android_camera")) || (sourceLC.equals("camera_roll"))) {
                sourceFlag = 16;
            } else if (sourceLC.startsWith("realtimes") || sourceLC.startsWith("real_times")) {
                sourceFlag = 256;
            }
        }

        return sourceFlag;
    }
}
