package app.media4;

import com.altarel.IMP.medialibrary.MediaLibrary;

/**
 * Notified when a media library has been saved.
 */
public interface MediaLibrarySaveListener {
    /**
     * This method is called after a media library has been saved.
     *
     * @param mediaLibrary The library that has been saved.
     *
     * @param inError An error occurred in the save of the library.
     */
    public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception inError);
}
