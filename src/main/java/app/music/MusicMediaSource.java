/*
 * Plugs music into the media-source framework, supplying its own player, metadata holder, full
 * views, extension filters and list layout. The constructor registers one relation handler per
 * record origin in originHandlers. queryRelations reads a record's "origin" column and sends the
 * request to the matching handler, or falls back to the base implementation. initialize hands the
 * controller to the base class before loading this plugin's configuration.
 */
package app.music;

import dropbox.DropboxMusicInfoFactory;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.ArtistFullView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.music.MusicFullView;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.manualbackup.MediaStoreRepository;
import com.gallavio.util.StringUtil;

import app.display.ScreenContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.localization.MessageResolver;

import app.factory.ServiceProvider;

import media.plugin.MediaTypePluginManager;

import app.mediametadata.BaseMetadata;
import app.mediametadata.MetadataQuery;
import app.mediametadata.MusicMetadata;

import app.search.media.MediaQuerySource;
import app.search.media.TitleOrdering;

public class MusicMediaSource extends MediaSourcePlugin {

    /**
     * Keyed by the value stored in a record's "origin" column. Filled once in the constructor,
     * with the single key "dropbox", and only read afterwards by queryRelations.
     */
    private final Map<String, MetadataQuery> originHandlers = new HashMap<>();

    public MusicMediaSource() {
        super(512, "music");

        // The handler works over the storage table named "dropbox". That same string is the origin
        // key here and the only entry returned by getSupportedTypes.
        originHandlers.put("dropbox", new DropboxMusicInfoFactory(getStorageHelper().getTable("dropbox")));
    }

    @Override
    public String getName() {
        return "music";
    }

    @Override
    public ScreenContainer getTemplate() {
        return new ArtistFullView();
    }

    @Override
    protected ItemPlayer createItemPlayer() {
        return new LinkToBackgroundMediaPlayer(controller, this);
    }

    @Override
    protected BaseMetadata createTableHolder() {
        return new MusicMetadata();
    }

    @Override
    public Collection<ExtensionsFilter> getExtensionsFilters() {
        List<ExtensionsFilter> result = new ArrayList<>();

        // The cast assumes the controller's customization is an AndroidCustomization; any other
        // type throws ClassCastException here.
        AndroidCustomization customization = (AndroidCustomization) Controller.getInstance()
                .getCustomization();

        // AAC comes first and MP3 second. Each filter pairs a localized label, the shared
        // extension icon and that format's extension list from resources.
        result.add(new ExtensionsFilter(
                customization.getStringResource(R.string.filter_by_extension_aac),
                R.drawable.gallery_filter_extension,
                customization.getStringArrayResource(R.array.extensions_aac)));
        result.add(new ExtensionsFilter(
                customization.getStringResource(R.string.filter_by_extension_mp3),
                R.drawable.gallery_filter_extension,
                customization.getStringArrayResource(R.array.extensions_mp3)));

        return result;
    }

    @Override
    public String getMediaType() {
        // This is a filesystem path, not a type name. It is resolved through getExistingPath from
        // the cache directory of the plugin registered as "audio", the key also returned by
        // getKeys.
        return getExistingPath(MediaTypePluginManager.getPlugin("audio").getCacheDir());
    }

    @Override
    public MediaStoreRepository getManualBackup() {
        return ServiceProvider.createMusicMediaStore(getContext());
    }

    @Override
    public Vector<String> getSupportedTypes() {
        Vector<String> supportedTypes = new Vector<String>();

        supportedTypes.add("dropbox");

        return supportedTypes;
    }

    @Override
    public void initialize(Controller controller) {
        super.initialize(controller);

        // Config is loaded only after the base class has received the controller.
        getConfig().load();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public List<MetadataQuery.QueryRow> queryRelations(Record record, String relatedTable, MessageResolver resolver) {
        String origin = null;
        // Any exception from finding or reading the "origin" column is swallowed, leaving origin
        // null so the record takes the base-class path.
        try {
            origin = record.getStringField(record.getColumnIndex("origin"));
        } catch (Exception ignore) { }
        if (!StringUtil.isNotBlank(origin)) {
            return super.queryRelations(record, relatedTable, resolver);
        }
        // Example: origin "dropbox" goes to the handler built in the constructor. Origin "local"
        // has no entry, so q is null and the request falls through to the base implementation
        // below.
        MetadataQuery q = originHandlers.get(origin);
        if (q != null) {
            return q.queryRelations(record, relatedTable, resolver);
        }
        return super.queryRelations(record, relatedTable, resolver);
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    public MediaQuerySource getItems() {
        return new TitleOrdering(this, controller);
    }

    @Override
    public ScreenContainer getTemplateData() {
        return new MusicFullView();
    }

    @Override
    public Vector<String> getKeys() {
        Vector<String> keys = new Vector<String>();
        keys.add("audio");
        return keys;
    }

    @Override
    public boolean isReadOnly() { return false; }
}
