package com.gallavio.client.engine;

import android.net.Uri;
import android.os.Build;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.util.FileConnection;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;

import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

public class ItemDownloadToGalleryTask extends ItemDownloadTask {

    private static final String TAG_LOG = "ItemDownloadToGalleryTask";

    protected final SyncSource account;

    public ItemDownloadToGalleryTask(String remoteUrl, String serverUid, Long itemId,
            String basePath, String tempPath, Table table, SyncSource account) {
        super(remoteUrl, serverUid, itemId, basePath, tempPath, table);

        this.account = account;
        // Events of this task go to the account's sync source.
        setListener(account.getSource());
    }

    @Override
    protected boolean shouldStopOnStorageLimit() {
        return false;
    }

    @Override
    protected void onCompleted() {
        super.onCompleted();
        // This runs after the parent's completion. finalPath is the path possibly changed by the
        // unique-name step.
        Controller.getInstance().getMessageHelper().scanFile(finalPath);
    }

    @Override
    protected DownloadTaskMessage createMessage(int resultCode) {
        return new DownloadToGalleryTaskMessage(resultCode, this);
    }

    @Override
    protected boolean finalizeDownload(Record itemTuple, String finalPath) {
        // On Android Q and above the media is saved through the AndroidQDownloadImporter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveToAndroidQGallery(itemTuple, finalPath);
        }else{
            return saveToLegacyPath(finalPath);
        }
    }

    /**
     * Renames iteratively the media for which the download has been executed, the media gets the suffix "-n" with n positive
     * integer. The process stops as soon as a free name is found.
     *
     * @return the path with the new name
     */
    private String renameToUnique(){
        // Then check if a file with the given name already exists
        FileConnection fc = null;
        try {
            // The counter starts at 0 and the suffix is always added to the original name. For
            // example, "a.jpg" is followed by "a-0.jpg" and then "a-1.jpg"; without a dot, "a"
            // becomes "a-0".
            int count = 0;
            fc = new FileConnection(finalPath);
            String fullMediaName = finalPath;
            // Check if there's already a file with this name
            while (fc.exists()) {
                Logger.infoWith(TAG_LOG, ()-> duplicateNameMessage());
                // There is a file with the same name: we need a different name
                int dotPosition = StringUtil.lastIndexOfChar(fullMediaName, '.');
                if (dotPosition != -1) {
                    //we separate the filename and the extension at the dot and just add the suffix at the end
                    //of the name
                    finalPath = fullMediaName.substring(0, dotPosition) + "-" + count +
                            fullMediaName.substring(dotPosition);
                } else {
                    finalPath = fullMediaName + "-" + count;
                }
                count++;
                fc = new FileConnection(finalPath);
            }
            Logger.debugWith(TAG_LOG, ()->fullNameMessage());
        } catch (Exception ex) {
            // On an I/O error the last candidate is returned, even though it may already exist.
            Logger.errorWithCause(TAG_LOG, ()-> existenceCheckFailedMessage(), ex);
        }
        // The field finalPath is also updated as a side effect.
        return finalPath;
    }

    //###################### LOG Messages #########################################
    private static String duplicateNameMessage(){
        return "A file with the same name already exists in the gallery, rename it";
    }

    private String fullNameMessage(){
        return "Item full name "+finalPath;
    }

    private static String existenceCheckFailedMessage(){
        return "Cannot check target file existence, proceed anyway";
    }

    private static String renameTempFailedMessage(){
        return "Exception in renaming temp file";
    }

    //############## Pre Android Q path (old gallery like)  ##########################
    /**
     * Renames the temporary file and update the metadata
     */
    private boolean saveToLegacyPath(String finalPath){
        boolean res = false;
        try {
            Record itemTuple = MediaMetadataUtils.findItemByKey(getItemId(), table);
            //if there is already a local path it won't check for duplicates
            if(!MediaMetadataUtils.hasLocalPath(itemTuple)) {
                this.finalPath = renameToUnique();
            }
            res = super.finalizeDownload(itemTuple, finalPath);
        } catch (Exception ex) {
            // Any exception yields false.
            Logger.errorWithCause(TAG_LOG, ()-> renameTempFailedMessage(), ex);
        }
        return res;
    }

    //############ Android Q path (new gallery like) ############################
    /***
     * The media is saved using the AndroidQDownloadImporter class
     *
     * @param tuple the item record
     * @param path the path of the downloaded temporary file
     * @return true if the media was saved and the metadata updated
     */
    private boolean saveToAndroidQGallery(Record tuple, String path){

        String mediaColumn = MediaMetadataUtils.getMediaTypeColumn(tuple);
        // The display name comes from the field finalPath, while path points to the downloaded
        // temp file that is copied.
        String name = new File(finalPath).getName();
        AndroidQDownloadImporter androidQDownloadImporter = new AndroidQDownloadImporter(mediaColumn,
                Controller.getInstance().getConfiguration().getContext());
        // uniqueFileName picks the name. String.replace then substitutes it for every occurrence
        // of the old name in finalPath.
        String uniqueName = androidQDownloadImporter.uniqueFileName(name);
        finalPath = finalPath.replace(name, uniqueName);
        File file = new File(path);
        Uri savedUri = androidQDownloadImporter.copyToDownloads(file, new File(finalPath).getName());
        // A null Uri means nothing was saved: the temp file is kept and false is returned.
        if (savedUri != null) {
            // Once the file is imported update the item metadata to store the path
            boolean success = updateMetadata(tuple, finalPath, savedUri.toString());
            // The temp file is deleted only after the metadata update succeeds, so a failed update
            // leaves it in place.
            if (success) {
                // Delete the file in the temporary folder
                file.delete();
            }
            return success;
        } else {
            return false;
        }
    }

}
