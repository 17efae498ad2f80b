/*
 * Base for media sources that keep a per-source metadata table, thumbnail and temp directories,
 * and label queries over that table. initialize hooks a bus proxy onto the table, creates the
 * directories, registers a blacklisted-item handler and opens the table. resetState empties those
 * directories and clears the table again. The table comes lazily from a table holder, which
 * createHandler also passes to the MediaSyncSource along with the same thumbnail and temp paths.
 * Thumbnail imports go by content URI or by file path depending on the Android version, and the
 * query methods build SQL selections over the item and label tables and wrap the resulting cursors
 * in CursorValueReader.
 */
package com.gallavio.android.source.media;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import storage.StorageHelper;

import com.gallavio.android.AppPaths;
import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.activities.SourceSelectionFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.BlackListedItemMessage;
import com.gallavio.client.engine.BlackListedItemHandler;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MediaChangeTracker;
import com.gallavio.client.source.MetadataBusProxy;
import com.gallavio.client.source.ScaleFactor;
import com.gallavio.client.source.ItemFilter;
import com.gallavio.client.source.MediaSyncSource;
import com.gallavio.client.source.TableObserver;
import com.gallavio.client.source.PostedItemDecorator;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.Record;
import com.gallavio.util.Storage;
import com.gallavio.util.MediaFolder;
import com.gallavio.util.FileConnection;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.AppLogger;

import extension.PluginExtension;

import app.source.AndroidSourcePlugin;

import app.display.ScreenContainer;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.sapi.SyncAnchor;

import org.joda.time.DateTime;

import app.bus.Bus;

import app.mediametadata.BaseMetadata;
import app.mediametadata.MediaMetadataUtils;
import app.mediametadata.MetadataQuery;

import sqlite.CursorValueReader;

import app.plugins.LocalPathRefresher;
import app.plugins.SourceConfig;
import app.sync.model.SyncSourceConfig;
import app.sync.model.SyncSource;
import app.factory.ServiceProvider;
import com.gallavio.storage.LocalInfoUpdater;
import app.dialog.PlatformLocator;
import media.plugin.MediaTypePluginManager;
import app.localization.MessageResolver;

/**
 * Subclasses supply getMediaType and may override the false or null defaults below. getKeys is
 * read as the list of media types the source covers, as in getSourceUris.
 */
public abstract class MediaSourcePlugin extends AndroidSourcePlugin implements ItemFilter, MetadataQuery {

    private static final String MODULE = "MediaSourcePlugin";

    /**
     * Created on first use by getTableHolder. getTable and createHandler both go through it, so
     * they work on the same holder instance.
     */
    private BaseMetadata tableHolder;
    /**
     * Built lazily under the private data path and passed to the sync handler in createHandler.
     */
    private StorageHelper storageHelper;

    // Keeps a reference to the handler registered on the bus
    private BlackListedItemHandler messageListener;

    public MediaSourcePlugin(int avatarId, String statsTag) {
        super(avatarId, statsTag);
    }

    @Override
    protected SyncSourceConfig createParams() {
        // The source name serves as both the name and the remote name, with a generic application
        // MIME type, no encoding, a maximum of 200 items and a fresh anchor.
        SyncSourceConfig ssc = new SyncSourceConfig(getName(), "application/*", getName());
        ssc.setEncoding("none");
        ssc.setMaxItems(200);
        ssc.setAnchor(new SyncAnchor());
        return ssc;
    }

    @Override
    protected SourceConfig createConfig(SyncSourceConfig sourceConfig) {
        MediaSourceConfig config = new MediaSourceConfig(this, customization, configuration);
        // The config reads its values from the sync config that createParams built.
        config.load(sourceConfig);
        return config;
    }

    @Override
    public ScreenContainer getItemInfo() {
        Bundle args = new Bundle();
        // The fragment finds this source again through the id in its arguments.
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getId());
        SourceSelectionFragment fragment = new SourceSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public ScreenContainer getMediaCache() {
        Bundle args = new Bundle();
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getId());
        // Only the default and shared label origins are passed to the labels view.
        args.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{
                Labels.Origin.DEFAULT.toString(),
                Labels.Origin.SHARED.toString()});
        LabelsFragment fragment = new LabelsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public PluginExtension getExtension() {
        return null;
    }

    @Override
    public void initialize(Controller c) {
        super.initialize(c);

        Table table = getTable();
        // Added first and before the table is opened, so the bus proxy is in place before any
        // table activity this method triggers.
        table.addListenerFirst(new MetadataBusProxy(this, table));

        // Directory failures are only logged inside initDataDirectories, so initialization
        // continues without them.
        initDataDirectories();

        // Kept in a field so the same handler instance stays referenced after registration on the
        // bus.
        messageListener = new BlackListedItemHandler(this, c);
        Bus.register(BlackListedItemMessage.class, messageListener);

        // Open the media table
        try {
            // An open failure is logged and swallowed, so initialize returns normally even when
            // the table could not be opened.
            table.open();
        } catch (Exception e) {
            AppLogger.errorWithCause(MODULE, MediaSourcePlugin::createMetadataTablesMessage, e);
        }
    }

    private static String createMetadataTablesMessage() {
        return "Failed to create metadata tables";
    }

    private static String initPrivateDataDirectoryMessage() {
        return "initPrivateDataDirectory";
    }

    private static String creatingDataDirectoryMessage(FileConnection dataDir) {
        return "Creating data directory " + dataDir.getPath();
    }

    private static String creatingTempDirectoryMessage(FileConnection cacheFile) {
        return "Creating temp directory " + cacheFile.getPath();
    }

    private static String dataDirRetryMessage() {
        return "Cannot create data or temp directory, will retry later";
    }

    /**
     * Create the data directories used for thumbnails and temporary files
     */
    public void initDataDirectories() {
        AppLogger.traceWith(MODULE, MediaSourcePlugin::initPrivateDataDirectoryMessage);

        try {
            // The thumbnails directory sits under the private data path and is created, with any
            // missing parents, only when absent.
            FileConnection dataDir = new FileConnection(getThumbnailsPath());
            if (!dataDir.exists()) {
                AppLogger.info(MODULE, () -> creatingDataDirectoryMessage(dataDir));
                dataDir.mkdirs();
            }
            dataDir.close();

            // getTitle returns the temp directory path under the cache, not a display title.
            FileConnection cacheFile = new FileConnection(getTitle());
            if (!cacheFile.exists()) {
                AppLogger.info(MODULE, () -> creatingTempDirectoryMessage(cacheFile));
                cacheFile.mkdirs();
            }
            cacheFile.close();
        } catch (IOException e) {
            // An IO failure skips the remaining steps. It is logged at info level and not
            // rethrown.
            AppLogger.infoWithCause(MODULE, MediaSourcePlugin::dataDirRetryMessage, e);
        }
    }

    @Override
    public void resetState() {
        // Runs the parent reset first, then empties both directories and clears the table. The
        // folders remain, but all stored files and rows are gone.
        super.resetState();

        removeStaleFiles(getThumbnailsPath());
        removeStaleFiles(getTitle());
        cleanTable(getTable());
    }

    private static String cannotRemoveFileMessage() {
        return "Cannot remove file ";
    }

    private static String cannotResetDirectoryMessage(String directory) {
        return "Cannot reset directory: " + directory;
    }

    // Creates the missing folders of the path and empties the last one if it already exists
    private void removeStaleFiles(String directory) {
        // Walks the path prefix by prefix. For "/data/x/.thumbnails" the split gives "", "data",
        // "x" and ".thumbnails", so the prefixes are "", "/data", "/data/x" and
        // "/data/x/.thumbnails". Missing prefixes are created, and only the full path is emptied,
        // and only if it already existed.
        try {
            String[] folderStructure = directory.split(FileConnection.getSeparator() + "");
            StringBuilder folderPath = new StringBuilder();
            for (int i = 0; i < folderStructure.length; i++) {
                String folder = folderStructure[i];
                if (i > 0) {
                    folderPath.append(FileConnection.getSeparator());
                }
                folderPath.append(folder);
                String path = folderPath.toString();
                // Skips the empty first prefix of an absolute path and any one-character prefix.
                if (path.length() > 1) {
                    FileConnection folderFc = new FileConnection(path);
                    if (!folderFc.exists()) {
                        // If it doesn't exist, create it
                        folderFc.mkdirs();
                    } else if (i == folderStructure.length - 1) {
                        // If it exists and it's the last directory, empty it
                        Enumeration list = folderFc.list(false);
                        // Direct entries are deleted one at a time. A failed delete is logged, and
                        // the loop moves on to the next entry.
                        while (list.hasMoreElements()) {
                            String nextElement = (String) list.nextElement();
                            FileConnection embedded = new FileConnection(path + FileConnection.getSeparator() + nextElement);
                            try {
                                try {
                                    embedded.delete();
                                } finally {
                                    embedded.close();
                                }
                            } catch (IOException ex) {
                                AppLogger.errorWithCause(MODULE, MediaSourcePlugin::cannotRemoveFileMessage, ex);
                            }
                        }
                    }
                    folderFc.close();
                }
            }
        } catch (IOException ex) {
            // Any other IO failure ends the walk for this directory.
            AppLogger.errorWithCause(MODULE, () -> cannotResetDirectoryMessage(directory), ex);
        }
    }

    private static String cannotResetTableMessage(Table table) {
        return "Cannot reset table: " + table.getName();
    }

    private void cleanTable(Table table) {
        try {
            // The table is opened before it is cleared, and a failure in either step is only
            // logged.
            table.open();
            table.clear();
        } catch (IOException ex) {
            AppLogger.errorWithCause(MODULE, () -> cannotResetTableMessage(table), ex);
        }
    }

    @Override
    public boolean isIncluded(Record record, ScaleFactor context) {
        // The record id names the target thumbnail file through the sync source, and the target
        // size comes from the shared media folder.
        long localId = record.getLong(record.getColumnIndex("id"));

        MediaSyncSource mediaSource = (MediaSyncSource) getSource();
        String path = mediaSource.thumbPreviewPath(String.valueOf(localId));

        MediaFolder folder = controller.getSharedState().getMediaFolder();
        context.setName(path);
        return importItem(record, context, path, folder);
    }

    @Override
    public boolean isExcluded(Record record, ScaleFactor context) {
        // Same flow as isIncluded, but it uses the small thumbnail path and the thumbnail folder's
        // size.
        long localId = record.getLong(record.getColumnIndex("id"));

        MediaSyncSource mediaSource = (MediaSyncSource) getSource();
        String path = mediaSource.thumbSmallPath(String.valueOf(localId));

        MediaFolder folder = controller.getSharedState().getThumbnailFolder();
        context.setName(path);
        return importItem(record, context, path, folder);
    }

    protected String getExistingPath(File dir) {
        // Returns the path only when the directory exists or could be created. A null dir or a
        // failed mkdirs gives null.
        if (dir != null && ensureDirectory(dir)) {
            return dir.getPath();
        }
        return null;
    }

    protected boolean importItem(Record record, ScaleFactor context, String path, MediaFolder folder) {
        String mediaType = record.getString(record.getColumnIndex("media_type"));
        boolean imported;
        // From Android Q on, the item is read through the URI stored in its item_uri column.
        // Earlier versions read the file path from the record.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = Uri.parse(record.getStringValue(record.getColumnIndex("item_uri")));
            imported = importFromUri(mediaType, uri, folder.getWidth(), folder.getHeight(), context);
        } else {
            String itemPath = MediaMetadataUtils.getItemPath(record);
            imported = importFromPath(mediaType, itemPath, folder.getWidth(), folder.getHeight(), context);
        }
        if (imported) {
            context.setName("file://" + path);
        }
        return imported;
    }

    protected boolean importFromPath(String mediaType, String mediaPath, int width, int height, ScaleFactor scaleFactor) {
        Storage fm = PlatformLocator.getFileManager();
        // The record's media type selects the loader plugin, and its boolean answer is the import
        // result.
        return MediaTypePluginManager.getPlugin(mediaType).canLoadThumbnailFromPath(fm, mediaPath, width, height, scaleFactor, getContext());
    }

    protected boolean importFromUri(String mediaType, Uri mediaUri, int width, int height, ScaleFactor scaleFactor) {
        Storage fm = PlatformLocator.getFileManager();
        return MediaTypePluginManager.getPlugin(mediaType).canLoadThumbnail(fm, mediaUri, width, height, scaleFactor);
    }

    @Override
    public TableObserver getContentResolver() {
        // A new observer is built on every call.
        return new LocalPathRefresher(this, controller, getContext());
    }

    @Override
    public ItemPreviewDownloader createSyncEngine(Record record) {
        // The cast expects the source to be a MediaSyncSource, the type that createHandler builds.
        MediaSyncSource mediaSource = (MediaSyncSource) getSource();
        return mediaSource.createItemTask(record);
    }

    @Override
    public String getTitle() {
        // Builds the temp directory path as the cache path, a ".tmp" folder and the source name,
        // e.g. "<cache>/.tmp/<name>". initDataDirectories creates this directory and resetState
        // empties it.
        return AppPaths.getCachePath(getContext())
                + FileConnection.getSeparator()
                + ".tmp"
                + FileConnection.getSeparator()
                + getName();
    }

    public abstract String getMediaType();

    /**
     * The media type of this source's items when an item names none; null when the source has no
     * default.
     */
    public String getDefaultMediaType() {
        return null;
    }

    /**
     * The column that this source's items are dated by; null when the source names none.
     */
    public String getDateColumn() {
        return null;
    }

    /**
     * Whether the user can select this source's items; sources say so themselves.
     */
    public boolean isSelectable() {
        return false;
    }

    /**
     * A media source is enabled while it is active.
     */
    public boolean isEnabled() {
        // isActive returns true in this class, so media sources are enabled unless a subclass
        // overrides either method.
        return isActive();
    }

    /**
     * Whether the user can refresh this source; sources say so themselves.
     */
    public boolean isRefreshable() {
        return false;
    }

    /**
     * Passed as is to MediaSyncSource in createHandler; null in this class.
     */
    public String getExtraWhere() {
        return null;
    }

    @Override
    public Table getTable() {
        return getTableHolder().getTable();
    }

    protected BaseMetadata createTableHolder() {
        return new BaseMetadata(getName());
    }

    public BaseMetadata getTableHolder() {
        // Lazy creation without locking. The holder comes from the overridable createTableHolder.
        if (tableHolder == null) {
            tableHolder = createTableHolder();
        }
        return tableHolder;
    }

    protected StorageHelper getStorageHelper() {
        if (storageHelper == null) {
            String storageDirectory = getPrivateDataPath();
            storageHelper = new StorageHelper(this, storageDirectory);
        }
        return storageHelper;
    }

    @Override
    protected SyncSource createHandler(SyncSourceConfig config) {
        // The change tracker and the handler share one table. The handler also receives the same
        // thumbnail and temp paths that initDataDirectories creates.
        MediaChangeTracker changeTracker = new MediaChangeTracker(getTable());

        return new MediaSyncSource(config,
                changeTracker,
                getThumbnailsPath(),
                getTitle(),
                getKeys(),
                getExtraWhere(),
                getTableHolder(), getSettings(),
                getStorageHelper(),
                new LocalInfoUpdater(ServiceProvider.createLocalTwinDetector(getContext(), this), this, 100),
                PlatformLocator.getStorageHelper(),
                controller);
    }

    @Override
    public MetadataQuery getAdapter(Record input) {
        return new PostedItemDecorator(this, controller.getTaskQueue().getFamilySource().getMetadata());
    }

    @Override
    public String getLabel2() {
        // Returns the first key, e.g. keys [image, video] give image. Null or empty keys give
        // null.
        if (getKeys() != null && !getKeys().isEmpty()) {
            return getKeys().firstElement();
        }
        return null;
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> result = new HashMap<String, String>();
        // Maps each exposed column name to its SQL expression, with the id column aliased as _id,
        // the name Android cursor-backed adapters look for.
        result.put("_id", "id AS _id");
        result.put("media_type", "media_type");
        return result;
    }

    @Override
    public String[] getFields() {
        // Lists the same two names that getProperties maps.
        return new String[] { "_id", "media_type" };
    }

    @Override
    public List<QueryRow> queryRelations(Record input, String filter, MessageResolver strings) {
        return TupleUtils.buildFileTuples(input, strings);
    }

    @Override
    public CursorValueReader queryOrdered(String[] columns, LinkedHashMap<String, Boolean> orderProperties, String filter,
            boolean tagged, long destinationSource) {
        AppLogger.debugWith(MODULE, this::loadLabelsMessage);
        Labels labels = controller.getLabels();
        Table labelFactory = labels.getTable();
        Table tagFactory = labels.getItemLabelTable();
        String labelTableName = labelFactory.getName();

        // The selection is built from this source's keys turned into label categories, plus the
        // tagged flag and the destination source.
        String selection = labels.buildLabelsQuery(columns, Labels.toCategory(getKeys()), tagged, destinationSource);

        // Open label tables
        Cursor labelItemTagCursor = null;
        try {
            labelFactory.open();
            tagFactory.open();

            String from = labelTableName + ", " + tagFactory.getName();
            // Joins the label table with the item-label table, groups by the item-label label_id,
            // orders by the given properties and applies the filter. The cursor is moved to its
            // first row before it is wrapped.
            labelItemTagCursor = (Cursor) labelFactory.searchRecordsAsObject(null, null, selection, null, from,
                    tagFactory.getName() + ".label_id", null, Labels.buildOrderBy(labelTableName, orderProperties), filter, true);
            labelItemTagCursor.moveToFirst();
        } catch (Exception e) {
            // Errors are logged, and a reader is still returned, so this method never throws to
            // its caller.
            AppLogger.errorWithCause(MODULE, () -> attachTableErrorForLabelItems(), e);
        }

        return new CursorValueReader(labelItemTagCursor, labelFactory.getSchema());
    }

    private static String attachTableErrorForLabelItems() {
        return "Failed to attach table";
    }

    private String loadLabelsMessage() {
        return "Loading labels for source " + getName();
    }

    // Queries the labels of this source using the given value as selection argument
    public CursorValueReader queryLabelRows(String name) {
        AppLogger.debugWith(MODULE, this::loadLabelsForSourceMessage);
        Labels labels = controller.getLabels();
        Table labelFactory = labels.getTable();
        Table tagFactory = labels.getItemLabelTable();
        String labelTableName = labelFactory.getName();

        // The tagged selection takes the given name as its only bound argument.
        String selection = labels.buildTaggedSelection();

        // Open label tables
        Cursor labelItemTagCursor = null;
        try {
            labelFactory.open();
            tagFactory.open();

            String from = labelTableName + ", " + tagFactory.getName();

            // Same join as queryOrdered, but with no grouping, ordering or filter.
            labelItemTagCursor = (Cursor) labelFactory.searchRecordsAsObject(null, null, selection, new String[] { name }, from, null, null, null, null, true);
            labelItemTagCursor.moveToFirst();
        } catch (Exception e) {
            AppLogger.errorWithCause(MODULE, () -> attachTableErrorForLabel(), e);
        }

        return new CursorValueReader(labelItemTagCursor, labelFactory.getSchema());
    }

    private static String attachTableErrorForLabel() {
        return "Failed to attach table";
    }

    private String loadLabelsForSourceMessage() {
        return "Loading labels for source " + getName();
    }

    @Override
    public CursorValueReader createCursor(DateTime datetime) {
        AppLogger.debugWith(MODULE, () -> creationDateLoadMessage(datetime));
        String userId = controller.getProfileHelper().getUserId();
        Table itemTable = getTable();
        // Query: (owner IS NULL OR owner = ?) and (created > start and created < end)
        String name = itemTable.getName();
        // Owner NULL or equal to the current user, and a creation date strictly inside the window
        // computed below.
        StringBuilder selection = new StringBuilder();
        selection.append("(").append(name).append(".").append("owner").append(" IS NULL ")
                .append(" OR ").append(name).append(".").append("owner").append(" = ? )")
                .append(" AND ").append(name).append(".").append("creation_date").append(" > ?")
                .append(" AND ").append(name).append(".").append("creation_date").append(" < ?");
        // Query: ... order by distance of the creation date from the given date
        StringBuilder order = new StringBuilder();
        // Rows nearest the given instant come first. The millis value is written directly into the
        // ORDER BY text.
        order.append(String.format(" abs(%s.%s" + " -" + datetime.getMillis() + ") ASC", name, "creation_date"));
        // The window is one day (86400000 ms) on each side. For millis 1000000000 the bounds are
        // 913600000 and 1086400000.
        String fromDate = Long.valueOf(datetime.getMillis() - 86400000L).toString();
        String toDate = Long.valueOf(datetime.getMillis() + 86400000L).toString();

        Cursor data = null;
        try {
            // Open the table
            itemTable.open();
            // Prepare result
            data = (Cursor) itemTable.searchRecordsAsObject(null, null, selection.toString(), new String[] { userId, fromDate, toDate }, name, null, null,
                    order.toString(), null, true);
        } catch (Exception e) {
            AppLogger.errorWithCause(MODULE, MediaSourcePlugin::attachTableErrorByDate, e);
        }

        return new CursorValueReader(data, itemTable.getSchema());
    }

    private static String attachTableErrorByDate() {
        return "Failed to attach table";
    }

    private static String creationDateLoadMessage(DateTime datetime) {
        return "Loading items with creation date around same day: " + datetime.getMillis();
    }

    public CursorValueReader getOtherUsersItemsByLabel(long labelId) {
        AppLogger.debugWith(MODULE, () -> otherUsersItemsMessage(labelId));
        String userId = controller.getProfileHelper().getUserId();
        String[] itemColumns = new String[] { "id" };
        Cursor labelItemTagCursor = null;
        try {
            Table itemTable = getTable();
            itemTable.open();
            Table tableTag = controller.getLabels().getItemLabelTable();
            tableTag.open();
            // Restricts items to those whose guid appears in the item-label table for the given
            // label id, bound as the second argument after the user id.
            String selection = "(" + itemTable.getName() + ".owner" + " <> NULL " + " OR " + itemTable.getName() + ".owner <>" + " ? ) AND "
                    + itemTable.getName() + ".guid IN" + " (SELECT " + tableTag.getName() + ".item_guid" + " FROM " + tableTag.getName() + " WHERE "
                    + tableTag.getName() + ".label_id" + " = ?) ";

            // Only the id column is projected, and the schema is narrowed to the same column so
            // the reader matches the cursor.
            String p[] = new String[] { itemTable.getName() + ".id" };
            labelItemTagCursor = (Cursor) itemTable.searchRecordsAsObject(p, null, selection, new String[] { userId, String.valueOf(labelId) }, itemTable.getName(),
                    null, null, null, null, true);
            return new CursorValueReader(labelItemTagCursor, itemTable.getSchema().projectColumns(itemColumns));
        } catch (Exception e) {
            AppLogger.errorWithCause(MODULE, () -> dbOtherUsersErrorMessage(), e);
            // Unlike the other query methods, a failure here returns null instead of a reader.
            return null;
        }
    }

    private static String dbOtherUsersErrorMessage() {
        return "Error querying the DB to get the items of the other users for a specific label";
    }

    private String otherUsersItemsMessage(long labelId) {
        return "Get items of other users for label " + labelId + " and source " + getName();
    }

    public String getPrivateDataPath() {
        // Resolves to "<cache>/<name>". The thumbnails directory sits below it in ".thumbnails",
        // while the temp directory is in a separate tree at "<cache>/.tmp/<name>".
        return AppPaths.getCachePath(getContext()) + FileConnection.getSeparator() + getName();
    }

    public String getThumbnailsPath() {
        return getPrivateDataPath() + FileConnection.getSeparator() + ".thumbnails";
    }

    public Vector<Uri> getSourceUris() {
        Vector<Uri> uris = new Vector<Uri>();
        Vector<String> sourceUris = getKeys();
        // Each key is treated as a media type. That type's plugin supplies a provider Uri as extra
        // data, and keys whose plugin gives null are skipped.
        for (String mediaType : sourceUris) {
            Uri providerUri = (Uri) MediaTypePluginManager.getPlugin(mediaType).getExtraData();
            if (providerUri != null) {
                uris.add(providerUri);
            }
        }
        return uris;
    }

    protected boolean ensureDirectory(File dir) {
        if (!dir.exists()) {
            // Returns the result of mkdirs, so false means the directory could not be created.
            return dir.mkdirs();
        } else {
            return true;
        }
    }

}
