// Stands in for the IMG.LY SDK's AudioSource (ly.img.android.pesdk.backend.decoder), which is not served: a parcelable
// handle on the audio of a file or of a video source, read with MediaExtractor / MediaMetadataRetriever.
package ly.img.android.pesdk.backend.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteOrder;

import kotlin.Pair;
import ly.img.android.AppContext;

public class AudioSource implements Parcelable {
    /** Byte order of the 16 bit PCM that MediaCodec reads and writes. */
    public static final ByteOrder PCM_BYTE_ORDER = ByteOrder.nativeOrder();

    private final Uri uri;

    public AudioSource(Uri uri) {
        this.uri = uri;
    }

    public static AudioSource create(Uri uri) {
        return new AudioSource(uri);
    }

    /** The audio track of a video source. */
    public static AudioSource create(VideoSource videoSource) {
        return new AudioSource(videoSource.getUri());
    }

    public Uri getUri() {
        return uri;
    }

    /** The audio track's format; getNative() is the extractor's MediaFormat. */
    public static class FormatInfo {
        private final MediaFormat format;

        public FormatInfo(MediaFormat format) {
            this.format = format;
        }

        public MediaFormat getNative() {
            return format;
        }

        public long getDurationInNano() {
            return format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) * 1000 : 0L;
        }

        public int getDurationInSeconds() {
            return (int) (getDurationInNano() / 1_000_000_000L);
        }
    }

    public static class Metadata {
        private final String title;
        private final String artist;
        private final Bitmap cover;

        public Metadata(String title, String artist, Bitmap cover) {
            this.title = title;
            this.artist = artist;
            this.cover = cover;
        }

        public String getTitle() {
            return title;
        }

        public String getArtist() {
            return artist;
        }

        public Bitmap getCover() {
            return cover;
        }
    }

    /** An extractor on the source, selected on its first audio track, with that track's format; null without one. */
    public Pair<MediaExtractor, MediaFormat> openExtractor() {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(AppContext.getAppContext(), uri, null);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    return new Pair<>(extractor, format);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        extractor.release();
        return null;
    }

    public FormatInfo fetchFormatInfo() {
        Pair<MediaExtractor, MediaFormat> opened = openExtractor();
        if (opened == null) return null;
        opened.getFirst().release();
        return new FormatInfo(opened.getSecond());
    }

    public Metadata fetchMetadata() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(AppContext.getAppContext(), uri);
            byte[] art = retriever.getEmbeddedPicture();
            return new Metadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length));
        } catch (Exception e) {
            return new Metadata(null, null, null);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // released already
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioSource && ((AudioSource) o).uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
    }

    public static final Creator<AudioSource> CREATOR = new Creator<AudioSource>() {
        @Override
        public AudioSource createFromParcel(Parcel in) {
            return new AudioSource(in.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public AudioSource[] newArray(int size) {
            return new AudioSource[size];
        }
    };
}
