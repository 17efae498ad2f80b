package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;

import app.media4.LocalDevice;

/**
 * The app's own media folder, a local device the user does not see as a volume. Files downloaded
 * for the app (stickers, tracks) are kept here.
 */
public class AppSandboxDevice extends LocalDevice {

    public AppSandboxDevice(Context context) {
        this(context, 0x400, "sandbox", new File(context.getFilesDir(), "sandbox"));
    }

    protected AppSandboxDevice(Context context, int type, String storageId, File folder) {
        super(context, type, storageId, mkdirs(folder), false);
    }

    private static File mkdirs(File folder) {
        folder.mkdirs();
        return folder;
    }

    /**
     * Moves a downloaded file into this device's folder under its own name and adds the item to
     * the library there.
     */
    public void importFile(MediaItem item, File file) throws IOException {
        File target = new File(getFolder(), file.getName());
        item.setAssetUrl(URL.fromFile(target));
        importItem(item, file);
    }

    @Override
    public File getCacheDirectory(boolean createIfMissing) {
        File dir = new File(getFolder(), "cache");
        if (createIfMissing) {
            dir.mkdirs();
        }
        return dir.isDirectory() ? dir : null;
    }
}
