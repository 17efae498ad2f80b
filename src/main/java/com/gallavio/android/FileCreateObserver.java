/*
 * Watches a directory for deletion events and calls a listener when the deleted entry's name
 * matches the given file name, ignoring case.
 */
package com.gallavio.android;

import android.os.FileObserver;

import com.gallavio.util.StringUtil;

public class FileCreateObserver extends FileObserver {
    private final String fileName;

    private FileCreateListener listener;

    public FileCreateObserver(String path, String fileName) {
        // Only DELETE events are requested from the observer.
        super(path, FileObserver.DELETE);

        this.fileName = fileName;
    }

    public void setListener(FileCreateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String path) {

        // Events with a blank path are ignored.
        if (StringUtil.isBlank(path)) {
            return;
        }

        // Check if the event concerns a file whose name is the one provided
        if (fileName.equalsIgnoreCase(path) && (event & FileObserver.DELETE) == FileObserver.DELETE) {

            // Call listener method
            if (listener != null) {
                // When no listener is set, the event is dropped.
                listener.onFileCreated();
            }
        }
    }

    public interface FileCreateListener {
        void onFileCreated();
    }
}
