/*
 * Fills the audio-specific fields of a storage record from an item's metadata table, after the
 * base mapper has handled the common fields. Title, track number, album, artist, genre and codec
 * are copied as strings, and duration is parsed into a long. If the item has no metadata table,
 * only the base mapping is applied.
 */
package audio;

import com.gallavio.client.source.FolderSource;
import com.gallavio.client.source.PayloadItem;
import com.gallavio.client.storage.Record;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Storage;

import media.plugin.MediaItemMapper;

import java.util.Hashtable;

public class AudioTupleFiller extends MediaItemMapper {

    private final String logTag = "AudioTupleFiller";

    public AudioTupleFiller(FolderSource source, Storage storage) {
        super(source, storage);
    }

    @Override
    public void handleItemChange(Record record, Record previousRecord, PayloadItem item) {
        // Runs first so that the base class sets its own fields before the audio fields are
        // written.
        super.handleItemChange(record, previousRecord, item);

        Hashtable<String, String> extendedPropertiesTable = item.getPayload().getMetadata();

        if(extendedPropertiesTable != null) {
            String track_title = extendedPropertiesTable.get("title");
            String track_number = extendedPropertiesTable.get("track_number");
            String track_album = extendedPropertiesTable.get("album");
            String track_artist = extendedPropertiesTable.get("artist");
            String track_genre = extendedPropertiesTable.get("genre");
            String track_codec = extendedPropertiesTable.get("codecname");
            String duration_str = extendedPropertiesTable.get("duration");
            // The value -1 marks a missing or unparsable duration: a null value or text such as
            // "3:45" makes parseLong throw, the error is logged, and -1 is stored.
            long duration = -1;
            try {
                duration = Long.parseLong(duration_str);
            } catch(Exception e) {
                // Copied into a final local so that the lambda can capture it.
                final String errMsg = duration_str;
                AppLogger.errorWithCause(logTag, () -> formatDurationError(errMsg), e);
            }

            // Missing keys yield null strings, which are written as they are; each field is
            // located by name through getFieldIndex.
            record.setStringField(record.getFieldIndex("trackTitle"), track_title);
            record.setStringField(record.getFieldIndex("trackNumber"), track_number);
            record.setLongField(record.getFieldIndex("trackDuration"), duration);
            record.setStringField(record.getFieldIndex("trackAlbum"), track_album);
            record.setStringField(record.getFieldIndex("trackArtist"), track_artist);
            record.setStringField(record.getFieldIndex("trackGenre"), track_genre);
            record.setStringField(record.getFieldIndex("trackCodec"), track_codec);
        }
    }

    private static String formatDurationError(final String duration) {
        return new StringBuilder().append("Invalid duration ").append(duration).toString();
    }

}
