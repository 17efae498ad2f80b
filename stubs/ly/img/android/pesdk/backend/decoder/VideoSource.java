// Stands in for the IMG.LY SDK's VideoSource (ly.img.android.pesdk.backend.decoder), which is not served: a handle on
// a video by Uri, its video track's format read with MediaExtractor, and the frame/time conversions the editor uses.
package ly.img.android.pesdk.backend.decoder;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import ly.img.android.AppContext;
import ly.img.android.pesdk.backend.model.ImageSize;

public class VideoSource {

    public enum SOURCE_TYPE { EMPTY, URI }

    private final Uri uri;
    private FormatInfo formatInfo;

    public VideoSource(Uri uri) {
        this.uri = uri;
    }

    public static VideoSource create(Uri uri) {
        return new VideoSource(uri);
    }

    public Uri getUri() {
        return uri;
    }

    public SOURCE_TYPE getSourceType() {
        return uri == null || Uri.EMPTY.equals(uri) ? SOURCE_TYPE.EMPTY : SOURCE_TYPE.URI;
    }

    public static class FormatInfo {
        private final MediaFormat format;

        public FormatInfo(MediaFormat format) {
            this.format = format;
        }

        public MediaFormat getNative() {
            return format;
        }

        private int integer(String key, int fallback) {
            return format.containsKey(key) ? format.getInteger(key) : fallback;
        }

        public int getWidth() {
            return integer(MediaFormat.KEY_WIDTH, 0);
        }

        public int getHeight() {
            return integer(MediaFormat.KEY_HEIGHT, 0);
        }

        /** 0, 90, 180 or 270. */
        public int getRotation() {
            return integer("rotation-degrees", 0);
        }

        public double getFrameRate() {
            return integer(MediaFormat.KEY_FRAME_RATE, 30);
        }

        public long getDurationInNano() {
            return format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) * 1000 : 0L;
        }

        /** Size as shown: width and height swapped for a rotation of 90 or 270. */
        public ImageSize getRotatedSize() {
            return getRotation() % 180 == 0 ? new ImageSize(getWidth(), getHeight()) : new ImageSize(getHeight(), getWidth());
        }
    }

    /** The video track's format, read once; null when the source has no video track. */
    public FormatInfo fetchFormatInfo() {
        if (formatInfo != null || getSourceType() == SOURCE_TYPE.EMPTY) return formatInfo;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(AppContext.getAppContext(), uri, null);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    formatInfo = new FormatInfo(format);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        return formatInfo;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VideoSource && java.util.Objects.equals(((VideoSource) o).uri, uri);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(uri);
    }

    /** Duration of frames frames at frameRate fps in nanoseconds. */
    public static long framesDurationInNano(int frames, double frameRate) {
        return Math.round(frames * 1_000_000_000.0 / frameRate);
    }

    /** The frame that durationInNano falls into. */
    public static int durationInNanoToFrame(long durationInNano, double frameRate) {
        return (int) (durationInNano * frameRate / 1_000_000_000.0);
    }

    /** durationInNano rounded to the nearest frame start. */
    public static long durationSnapToFrame(long durationInNano, double frameRate) {
        return framesDurationInNano((int) Math.round(durationInNano * frameRate / 1_000_000_000.0), frameRate);
    }
}
