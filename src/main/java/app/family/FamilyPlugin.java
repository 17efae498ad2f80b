/*
 * Wires the family feature into the app as a SyncSource. Construction builds the local stores
 * (item metadata, members, invites, family info) and a FamilySyncSource2 over the metadata table,
 * while initialize prepares the cache directories and attaches a bus listener to the metadata
 * table. applyUpdate takes a FamilyState from outside and either clears the cached family data or
 * writes its info, invites and members into those stores. Widgets are created on demand from
 * classes set through the setters. Many SyncSource methods here return fixed values or null.
 */
package app.family;

import app.dialog.PlatformEnvironment;
import app.dialog.PlatformLocator;
import app.display.ScreenContainer;
import app.localization.MessageResolver;
import app.mediametadata.MetadataQuery;
import app.media3.MediaSourceProvider;
import app.plugins.SourceConfig;
import app.plugins.SyncSource;
import app.sapi.SyncAnchor;
import app.search.media.MediaQuerySource;
import app.sync.model.SyncSourceConfig;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.NoItemPlayer;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.source.KeyResolver;
import com.gallavio.client.source.MetadataBusProxy;
import com.gallavio.client.source.TableObserver;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sapisync.SyncTask;
import com.gallavio.util.FileConnection;
import com.gallavio.util.Logger;

import media.plugin.MediaTypePluginManager;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

public class FamilyPlugin implements SyncSource {

    private final Configuration configuration;
    private final SourceConfig configSettings;
    private final String type;
    private final app.sync.model.SyncSource thumbnailsSource;
    private final MessageResolver settings;
    /**
     * Holds the family info saved by addPendingInvite and is cleared by clearCaches.
     */
    private final FamilyMetadataTable pendingInvites = new FamilyMetadataTable();
    /**
     * Set through the setter methods; until a class is set, the matching getter throws
     * IllegalStateException.
     */
    private Class primaryWidgetClass;
    private Class secondaryWidgetClass;
    private Class tertiaryWidgetClass;

    /**
     * Field initializers run before the constructor body, so metadata already exists when
     * createThumbnailsSource uses it.
     */
    private final FamilyItemsMetadata metadata = new FamilyItemsMetadata();

    private final FamilyMembers contacts = new FamilyMembers();

    private final FamilyInvites invites = new FamilyInvites();

    @Override
    public String getLabel() {
        return "family";
    }

    /**
     * configSettings must be assigned before createThumbnailsSource, which calls
     * configSettings.load on it.
     */
    public FamilyPlugin(Controller controller) {
        configuration = controller.getConfiguration();
        configSettings = new SourceConfig(this, controller.getCustomization(), configuration);
        thumbnailsSource = createThumbnailsSource(metadata, controller);
        // Uses the stored "type" value when present, otherwise the label "family"; getUri returns
        // it.
        type = controller.getStorage().getStringOrDefault("type", getLabel());
        settings = controller.getStorage();
    }

    /**
     * Builds a new widget each call through the class's no-argument constructor; a null class or a
     * failed instantiation both end in IllegalStateException.
     */
    private ScreenContainer createWidget(Class inputClass) {
        ScreenContainer widget = null;

        try {
            if (inputClass != null) {
                widget = (ScreenContainer) inputClass.newInstance();
            }
        } catch (Exception e) {
            // If logging with the cause itself throws, a shorter message is logged instead, so the
            // IllegalStateException below is still reached.
            try {
                Logger.errorWithCause("FamilyPlugin", this::cannotCreateWidgetMessage, e);
            } catch (Exception e1) {
                Logger.errorWith("FamilyPlugin", this::cannotInstantiateWidgetMessage);
            }
        }

        if (null == widget) {
            throw new IllegalStateException("Cannot create inputClass family widget");
        } else {
            return widget;
        }
    }

    /**
     * First checks whether the thumbnails directory has gone missing, then makes sure the
     * thumbnails and temp directories exist.
     */
    private void initPrivateDataDirectory() {
        Logger.traceWith("FamilyPlugin", this::initPrivateDataMessage);

        try {
            String thumbnailsURL = this.getThumbnailsDirectory();
            FileConnection thumbnailsFile = new FileConnection(thumbnailsURL);
            if (PlatformLocator.getPreferenceStoreService().isSdCardAvailable()) {
                if (!thumbnailsFile.exists()) {
                    this.resetThumbnailPaths();
                }
            } else {
                Logger.info("FamilyPlugin", this::sdCardUnavailableMessage);
            }
        } catch (Throwable e) {
            Logger.errorWithCause("FamilyPlugin", this::metadataIntegrityMessage, e);
        }

        // Directories are created only when absent; an IOException is logged at info level and
        // initialization carries on.
        try {
            FileConnection baseDirectory = new FileConnection(this.getThumbnailsDirectory());
            if (!baseDirectory.exists()) {
                Logger.info("FamilyPlugin", () -> {
                    return dataDirectoryMessage(baseDirectory);
                });
                baseDirectory.mkdir();
            }

            // getTitle returns the temp directory path under the cache path.
            FileConnection tmp = new FileConnection(this.getTitle());
            if (!tmp.exists()) {
                Logger.info("FamilyPlugin", () -> {
                    return tempDirectoryMessage(tmp);
                });
                tmp.mkdir();
            }
        } catch (IOException e) {
            Logger.infoWithCause("FamilyPlugin", () -> dataDirectoryRetryMessage(), e);
        }

    }

    private String cannotCreateWidgetMessage() {
        return "Cannot create inputClass family widget";
    }

    private String cannotInstantiateWidgetMessage() {
        return "Cannot instantiate inputClass family widget";
    }

    private String initPrivateDataMessage() {
        return "initPrivateDataDirectory";
    }

    private String sdCardUnavailableMessage() {
        return "SD Card is currently not available";
    }

    private String metadataIntegrityMessage() {
        return "Cannot check metadata integrity";
    }

    private static String dataDirectoryMessage(FileConnection baseDirectory) {
        return "Creating data directory " + baseDirectory.getPath();
    }

    private static String tempDirectoryMessage(FileConnection tmp) {
        return "Creating temp directory " + tmp.getPath();
    }

    private static String dataDirectoryRetryMessage() {
        return "Cannot create data or temp directory, will retry later";
    }

    /**
     * The config starts with fixed values, then configSettings.load applies stored settings to it.
     */
    private app.sync.model.SyncSource createThumbnailsSource(FamilyItemsMetadata metadata, Controller controller) {
        SyncSourceConfig config = new SyncSourceConfig("family", "application/*", "family");
        config.setEncoding("none");
        config.setMaxItems(204);
        config.setAnchor(new SyncAnchor());
        configSettings.load(config);
        return new FamilySyncSource2(config, metadata, getThumbnailsDirectory(), getTitle(), controller);
    }

    @Override
    public app.sync.model.SyncSource getSource() {
        return thumbnailsSource;
    }

    @Override
    public boolean isSyncing() {
        return false;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public ScreenContainer getTemplate() {
        return null;
    }

    @Override
    public Map<String, String> getProperties() {
        return null;
    }

    /**
     * Each call creates a new widget instance.
     */
    public ScreenContainer getPrimaryWidget() {
        return createWidget(primaryWidgetClass);
    }

    /**
     * Query over items whose media_type is "file"; newNonFileQuery covers the others and newQuery
     * applies no media_type filter.
     */
    public FamilyOrderedView newMetadataQuery() {
        return new FileMediaTypeFilter(metadata, contacts);
    }

    public FamilyOrderedView newNonFileQuery() {
        return new NonFileMediaTypeFilter(metadata, contacts);
    }

    public FamilyOrderedView newQuery() {
        return new FamilyOrderedView(metadata, contacts);
    }

    public ScreenContainer getSecondaryWidget() {
        return createWidget(secondaryWidgetClass);
    }


    public ScreenContainer getTertiaryWidget() {
        return createWidget(tertiaryWidgetClass);
    }


    public FamilyInvites getInvites() {
        return invites;
    }

    public FamilyItemsMetadata getMetadata(){
        return metadata;
    }

    /**
     * Cache path plus the label, e.g. <cache>/family; getThumbnailsDirectory adds ".thumbnails"
     * below it.
     */
    protected String getBaseDirectory() {
        return PlatformEnvironment.getCachePath() + FileConnection.getFileSeparator() + this.getLabel();
    }

    @Override
    public String getUri() {
        return type;
    }

    public FamilyMembers getOwnerLookup() {
        return contacts;
    }

    public FamilyMetadataTable getPendingInvites() {
        return pendingInvites;
    }

    protected String getThumbnailsDirectory() {
        return getBaseDirectory() + FileConnection.getFileSeparator() + ".thumbnails";
    }

    /**
     * Expected after construction: directories are prepared before the metadata listener starts
     * forwarding table changes.
     */
    public void initialize() {
        initPrivateDataDirectory();
        Table metadataTable = getMetadata().getTable();
        metadataTable.addListener(new MetadataBusProxy(this, metadataTable));
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Grid;
    }

    @Override
    public ScreenContainer getMediaCache() {
        return null;
    }

    @Override
    public int getPriority() {
        return Integer.MAX_VALUE;
    }

    /**
     * Returns null unless the sync source also implements MediaSourceProvider.
     */
    @Override
    public KeyResolver getCache() {
        return thumbnailsSource instanceof MediaSourceProvider ? (MediaSourceProvider)thumbnailsSource : null;
    }

    @Override
    public SourceConfig getConfig() {
        return configSettings;
    }

    @Override
    public int getId() {
        return 1024;
    }

    @Override
    public MediaQuerySource getItemsSortedBy(ThumbnailsGridViewController.ViewOrder order) {
        return null;
    }

    @Override
    public String[] getFields() {
        return null;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isSyncable() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public MediaQuerySource getItems() {
        return null;
    }

    @Override
    public ScreenContainer getTemplateData() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * Full reset: the sync anchor and last sync end time are reset, all item metadata is removed,
     * then the invite and member caches are cleared.
     */
    public void resetData() {
        getSource().getAnchor().reset();
        getConfig().setLastSyncEndTime(0L);
        metadata.clear();
        clearCaches();
    }

    @Override
    public String getTitle() {
        return PlatformEnvironment.getCachePath() + FileConnection.getFileSeparator() + ".tmp" + FileConnection.getFileSeparator() + getLabel();
    }

    /**
     * Clears members, invites and family info but not item metadata, which resetData also clears.
     */
    public void clearCaches() {
        pendingInvites.reset();
        contacts.reset();
        invites.resetTable();
    }

    /**
     * Casts the source to FamilySyncSource2, the type createThumbnailsSource builds.
     */
    @Override
    public ItemPreviewDownloader createSyncEngine(Record item) {
        FamilySyncSource2 retriever = (FamilySyncSource2) getSource();
        return retriever.createItemFetcher(item);
    }

    protected void resetThumbnailPaths() {
        Logger.traceWith("FamilyPlugin", this::resetThumbnailsPathMessage);
        final Table table = metadata.getTable();
        Cursor2 cursor = null;

        try {
            table.open();
            // Reads only the key and the two path columns through an unfiltered family query.
            cursor = this.newQuery().queryAll(new String[]{"", "thumbnail_path", "preview_path"});

            while (cursor.hasMoreElements()) {
                Record row = cursor.nextElement();
                String thumbnailPath = row.getStringField(row.getColumnIndex("thumbnail_path"));
                String previewPath = row.getStringField(row.getColumnIndex("preview_path"));
                Record update = null;
                if (thumbnailPath != null && thumbnailPath.startsWith("file://")) {
                    // A record keyed to the row's key carries only the changed fields, so other
                    // columns keep their values.
                    update = table.newRecordForKey(row.getKey());
                    update.setStringField(update.getColumnIndex("thumbnail_path"), "");
                }

                if (previewPath != null && previewPath.startsWith("file://")) {
                    // Reuses the record made for the thumbnail so a row with both paths gets one
                    // update.
                    if (update == null) {
                        update = table.newRecordForKey(row.getKey());
                    }

                    update.setStringField(update.getColumnIndex("preview_path"), "");
                }

                if (update != null) {
                    table.updateRecord(update);
                }
            }
        } catch (Exception e) {
            Logger.errorWithCause("FamilyPlugin", this::resetThumbnailsPathErrorMessage, e);
        } finally {
            // Close errors are ignored so they cannot hide the outcome of the loop.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }

        }

    }

    private String resetThumbnailsPathMessage() {
        return "resetMetadataThumbnailsPath";
    }

    private String resetThumbnailsPathErrorMessage() {
        return "cannot reset metadata thumbnails path";
    }

    @Override
    public TableObserver getContentResolver() {
        return null;
    }

    public void setPrimaryWidgetClass(Class inputClass) {
        this.primaryWidgetClass = inputClass;
    }

    @Override
    public MediaQuerySource getItemsInOrder(ThumbnailsGridViewController.ViewOrder order) {
        return null;
    }

    public void setSecondaryWidgetClass(Class inputClass) {
        this.secondaryWidgetClass = inputClass;
    }

    @Override
    public Vector<String> getKeys() {
        Vector<String> v = new Vector<>(1);
        v.add("family");
        return v;
    }

    public void setTertiaryWidgetClass(Class inputClass) {
        this.tertiaryWidgetClass = inputClass;
    }

    @Override
    public int getCountFor(int index) {
        return 0;
    }

    @Override
    public Table getTable() {
        return metadata.getTable();
    }

    public void addInvites(Vector<FamilyState.PendingInvite> items) {
        invites.setInvites(items);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    public void addPendingItems(Vector<FamilyState.FamilyMember> items) {
        contacts.setMembers(items);
    }

    @Override
    public ItemPlayer getItemPlayer() {
        return new NoItemPlayer(this, configuration);
    }

    /**
     * A state with no members clears the cached family data; otherwise info, invites and members
     * are written in turn, each store replacing its contents.
     */
    public void applyUpdate(FamilyState familyState) {
        if (familyState.hasNoMembers()) {
            clearCaches();
        } else {
            addPendingInvite(familyState.getInfo());
            addInvites(familyState.getInvites());
            addPendingItems(familyState.getMembers());
        }

    }

    /**
     * Returns null unless the sync source also implements MediaSourceProvider; settings come from
     * the global Controller configuration.
     */
    @Override
    public SyncTask getSyncParams() {
        return this.thumbnailsSource instanceof MediaSourceProvider
                ? ((MediaSourceProvider)this.thumbnailsSource).createSyncTask(new SapiSyncSettings(Controller.getInstance().getConfiguration()))
                : null;
    }

    /**
     * Wraps the single info in a vector because saveAll takes a collection.
     */
    public void addPendingInvite(FamilyState.FamilyInfo info) {
        Vector<FamilyState.FamilyInfo> pendingInfo = new Vector<>();
        pendingInfo.add(info);
        pendingInvites.saveAll(pendingInfo);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * The plugin for the item's media type supplies the base rows, and the wrapper adds owner and
     * posting date.
     */
    @Override
    public MetadataQuery getAdapter(Record item) {
        return new FamilyOwnerInfoProvider(MediaTypePluginManager.getPluginFor(item), getOwnerLookup());
    }
}
