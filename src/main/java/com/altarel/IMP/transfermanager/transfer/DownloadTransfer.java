/*
 * Finishes a download once the payload sits in the partial file. It builds a library entry copied
 * from the source item and fills in artwork, codec and origin fields by request type. It then
 * imports the file into the target device and marks the transfer Completed through addToLibrary. A
 * failed import turns into a retry instead.
 */
package com.altarel.IMP.transfermanager.transfer;

import android.os.Build;

import com.altarel.IMP.device.AppSandboxDevice;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import app.media4.LocalDevice;
import app.media4.RtLog2;
import app.media4.SourceFlags;

public class DownloadTransfer extends PhotoDownload {
    @Override
    protected void handleArtworkFailure() {
        RtLog2.debug("RP-Transfer", "Transfer completed");
        File transferredFile = partialFile.toFile();
        MediaItem libraryItem = createLibraryItem(null);
        applyReleaseDate(libraryItem);

        // Photos take their artwork through applyArtwork; other types keep the target file name
        // and the artwork URL.
        if (requestType == RequestType.DOWNLOAD_PHOTO) {
            applyArtwork(libraryItem);
        } else {
            libraryItem.setFileName(targetFile.getFileName());
            libraryItem.setArtworkURL(artworkUrl);
        }

        // Cloud MP4 downloads get codec and container fields of 1, and on devices whose
        // manufacturer string contains the checked substring the file's edit list is rewritten
        // before import.
        if (requestType == RequestType.DOWNLOAD_CLOUD_MP4) {
            libraryItem.setVideoCodecs(1);
            libraryItem.setAudioCodecs(1);
            libraryItem.setContainerFileType(1);
            if (Build.MANUFACTURER.toLowerCase().contains("amazon")) {
                EditListFixer fixer = new EditListFixer();
                fixer.fixEditList(transferredFile);
            }
        }

        // Origin follows the source item's asset source when it has one, otherwise the value 8.
        if (mediaItem.getAssetSource() != null) {
            libraryItem.setAssetSource(mediaItem.getAssetSource());
            libraryItem.setLocalFileOrigin(SourceFlags.sourceFlag(mediaItem.getAssetSource()));
        } else {
            libraryItem.setLocalFileOrigin(8);
        }
        libraryItem.setShareState(0);
        libraryItem.setLastModificationDate(new Date());
        // Size is read from the partial file after any edit-list rewrite.
        libraryItem.setFileSize(transferredFile.length());

        try {
            // An import failure calls retry() and returns before addToLibrary sets Completed (4).
            if (targetDevice instanceof AppSandboxDevice) {
                ((AppSandboxDevice) targetDevice).importFile(libraryItem, transferredFile);
            } else {
                ((LocalDevice) targetDevice).importItem(libraryItem, transferredFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            retry();
            return;
        }

        // Null arguments skip the library reconcile, leaving only the manager removal and the
        // Completed state.
        addToLibrary(null, null);
    }

    public DownloadTransfer(Device targetDevice, MediaItem mediaItem) {
        super(targetDevice, mediaItem);
    }
}
