package app.source;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import app.dialog.PlatformLocator;
import com.gallavio.android.controller.ItemPlayer2;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.source.BaseSource;
import com.gallavio.util.Logger;

import java.io.File;
import java.util.Vector;

/**
 * Base for Android media sources. It has no supported types, no upload and no download, and an
 * item's visibility depends on whether it looks playable. setContext must be called before
 * initialize.
 */
public abstract class AndroidSourcePlugin extends BaseSource {
    private Context context;

    /**
     * Build a new source with the given id and name
     */
    public AndroidSourcePlugin(int sourceUri, String sourceName) {
        super(sourceUri, sourceName);
    }

    @Override
    protected ItemPlayer createItemPlayer() {
        return new ItemPlayer2(controller, this, -2);
    }

    // Supported types for this source (if enabled)
    @Override
    public Vector<String> getSupportedTypes() {
        Vector<String> types = new Vector<String>();
        return types;
    }

    @Override
    public boolean isReadOnly2() {
        return false;
    }

    @Override
    public boolean canUpload() {
        return false;
    }

    @Override
    public boolean canDownload() {
        return false;
    }

    /**
     * Checks run in order: enabled, non-null URL, type known to the default player, an activity
     * resolving ACTION_VIEW, then a file URL containing DCIM. Throws if no context is set and the
     * earlier checks did not decide.
     */
    private boolean isItemPlayable(String playUrl, String type) {
        // In case the source is not enabled we return immediately false
        if (!isActive()) {
            return false;
        }

        if (playUrl == null) {
            return false;
        }

        // The guard skips building the trace string when that level is not loggable.
        if(Logger.isLoggable(3)) {
            Logger.trace("AndroidSourcePlugin", "isItemPlayable " + playUrl + "," + type + "?");
        }

        // We know for sure those can be played by the default player :)
        if (PlatformLocator.getNameParser().isSafeName(type)) {
            Logger.debugWith("AndroidSourcePlugin", () -> describeDefaultPlayable());
            return true;
        }

        // Try to discover any player that might be able to play the item
        if (context == null) {
            throw new IllegalStateException("Context is null");
        }
        PackageManager pmanager = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = playUrl.startsWith("file://") ?
                Uri.fromFile(new File(playUrl.substring("file://".length()))) :
                Uri.parse(playUrl);
        intent.setDataAndType(uri, type);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // MATCH_DEFAULT_ONLY limits matches to activities accepting CATEGORY_DEFAULT, which are
        // the ones an implicit startActivity can launch.
        ResolveInfo info = pmanager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null) {
            Logger.debugWith("AndroidSourcePlugin", () -> describeResolvedPlayable(type, info));
            return true;
        }

        // We most probably return true for file everywhere under the DCIM folder
        if (playUrl.startsWith("file://") && playUrl.indexOf("DCIM") != -1) {
            Logger.debugWith("AndroidSourcePlugin", () -> describeDcimPlayable());
            return true;
        }

        // No, we don't know anything that can play this stuff
        Logger.debugWith("AndroidSourcePlugin", () -> describeNotPlayable());
        return false;
    }

    private static String describeDefaultPlayable() {
        return "Yes (by default)";
    }

    private static String describeResolvedPlayable(final String type, final ResolveInfo info) {
        return "Yes, " + type + " is best resolved by " + info.activityInfo.packageName;
    }

    private static String describeDcimPlayable() {
        return "Likely, the file is local and belongs to the DCIM folder";
    }

    private static String describeNotPlayable() {
        return "No";
    }

    @Override
    public boolean isVisible(FileLocation fileLoc) {
        // An item with a null location is never visible, and neither is any item while the source
        // is disabled.
        return isItemPlayable(fileLoc.getLocation(), fileLoc.getMimeType());
    }

    /**
     * @return the Context
     */
    protected Context getContext() {
        return context;
    }

    /**
     * Initialization; the context must have been set before
     */
    @Override
    public void initialize(Controller controller) {
        super.initialize(controller);

        // This is checked after super.initialize, so base initialization has already run when it
        // throws.
        if (context == null) {
            throw new IllegalStateException("Application context must be set first");
        }
    }

    /**
     * @param context the Context to set
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
