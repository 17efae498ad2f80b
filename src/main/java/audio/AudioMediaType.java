/*
 * Describes the audio media plugin: its type and plugin names, a read-only capability set with no
 * sharing, editing or deleting, the controller that opens an item, and the source handler that
 * maps audio metadata into records. The supported file extensions come from the system's
 * SupportedTypes when those are available, and otherwise from a built-in list.
 */
package audio;

import com.gallavio.client.controller.OpenTrackScreenController;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.source.FolderSource;
import com.gallavio.client.source.SourceItemHandler;
import com.gallavio.systeminformation.model.SupportedTypes;
import com.gallavio.util.Storage;

import media.plugin.MediaTypePlugin;

/**
 * Audio management.
 */
public abstract class AudioMediaType extends MediaTypePlugin {

    /**
     * Fallback used only when getSupportedTypes returns null.
     */
    private static final String[] defaultExtensions = {"mp3", "aac", "m4a", "3gp", "wav"};

    @Override
    public String getType() {
        return "audio";
    }

    @Override
    public String getPluginName() {
        return "audios";
    }

    @Override
    public String getDescription() {
        return "music";
    }

    @Override
    public boolean canShare() {
        return false;
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public OpenItemScreenController getActionHandler() {
        return new OpenTrackScreenController();
    }

    @Override
    public SourceItemHandler createMediaSource(FolderSource folderSource, Storage storage) {
        return new AudioTupleFiller(folderSource, storage);
    }

    @Override
    public String[] getSupportedExtensions() {
        SupportedTypes supportedTypes = getSupportedTypes();
        // When SupportedTypes is present, its audio list replaces the defaults entirely; an empty
        // list yields an empty array, not the fallback.
        if(supportedTypes != null) {
            return supportedTypes.getAudio().toArray(new String[0]);
        } else {
            return defaultExtensions;
        }
    }

}
