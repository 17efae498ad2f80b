package com.altarel.IMP.exception;

import android.content.Context;
import android.text.format.Formatter;

import com.altarel.IMP.ui.application.ApplicationState;

import java.io.IOException;

import app.media4.Toaster;

/**
 * Thrown when a file does not fit in the free space; carries the number of bytes missing.
 */
public class NotEnoughStorageException extends IOException {
    private final long missingBytes;

    public NotEnoughStorageException(long missingBytes) {
        super("not enough storage: " + missingBytes + " bytes missing");
        this.missingBytes = missingBytes;
    }

    public long getMissingBytes() {
        return missingBytes;
    }

    /**
     * Tells the user how much space is missing.
     */
    public void notifyUser() {
        Context context = ApplicationState.getInstance().getApplicationContext();
        Toaster.showOnce(context, Formatter.formatShortFileSize(context, missingBytes));
    }
}
