/*
 * Runs a media-provider import for a source and picks the import key by platform level. On Android
 * 10 (Q) and later it uses the folder names from the controller's source factory, and before that
 * it uses the bucket ids. A size limiter is passed through unchanged.
 */
package com.gallavio.android.source.media;

import android.content.Context;
import android.os.Build;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSource;

import java.util.List;

public class MediaAccessChecker {

    private final BaseSource source;
    private final Context context;
    private final List<Integer> legacyPermissionCodes;
    private final List<String> permissionNames;

    public MediaAccessChecker(BaseSource source, Controller controller, Context context) {
        this(source, context, controller.getSourceFactory().getAllBucketIds(), controller.getSourceFactory().getWatchedFolderNames());
    }

    private MediaAccessChecker(
            BaseSource source,
            Context context,
            List<Integer> legacyPermissionCodes,
            List<String> permissionNames) {
        this.source = source;
        this.context = context;
        this.legacyPermissionCodes = legacyPermissionCodes;
        this.permissionNames = permissionNames;
    }

    /**
     * Returns the importer's own result rather than running a separate permission query. A new
     * MediaProviderImporter is built on each call, so nothing carries over between calls.
     */
    public boolean hasPermissions(SizeLimiter sizeLimiter) {
        MediaProviderImporter importer = new MediaProviderImporter(source, context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return importer.importFromPaths(permissionNames, sizeLimiter);
        }
        return importer.importFromIds(legacyPermissionCodes, sizeLimiter);
    }
}
