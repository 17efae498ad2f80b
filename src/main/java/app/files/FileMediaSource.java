package app.files;

import app.search.media.MediaQuerySource;

import android.os.Build;

import dropbox.DropboxFilesInfoFactory;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.file.FileFullView;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.source.ScaleFactor;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.StringUtil;

import app.display.ScreenContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.localization.MessageResolver;
import app.mediametadata.BaseMetadata;
import app.mediametadata.FilesMetadata;
import app.mediametadata.MetadataQuery;
import app.search.media.ModifiedDateOrdering;
import media.plugin.MediaTypePluginManager;

/**
 * MediaSourcePlugin implementation for the files source
 */
public class FileMediaSource extends MediaSourcePlugin {

    private final Map<String, MetadataQuery> sourcesByOrigin;

    /**
     * Only the "dropbox" origin gets a query, built from the storage helper registered under that
     * same name.
     */
    public FileMediaSource() {
        super(256, "files");
        sourcesByOrigin = new HashMap<>();
        String origin = "dropbox";
        sourcesByOrigin.put(origin, new DropboxFilesInfoFactory(getStorageHelper().get(origin)));
    }

    @Override
    public String getName() {
        return "docs";
    }

    @Override
    protected BaseMetadata createTableHolder() {
        return new FilesMetadata();
    }

    @Override
    public boolean isIncluded(Record record, ScaleFactor sf) {
        // Never includes a record, whatever the scale factor.
        return false;
    }

    @Override
    public boolean isExcluded(Record record, ScaleFactor sf) {
        // Never excludes a record either.
        return false;
    }

    /**
     * A new list is built on each call. Filters keep the order they are added, and each pairs a
     * localized label, an id and its extension array.
     */
    @Override
    public Collection<ExtensionsFilter> getExtensionsFilters() {
        List<ExtensionsFilter> extensionsFilterList = new ArrayList<>();
        AndroidCustomization customization = (AndroidCustomization) Controller.getInstance().getCustomization();
        extensionsFilterList.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_pdf),
                2131232647, customization.getStringArrayResource(R.array.extensions_pdf)));
        extensionsFilterList.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_document),
                2131232636, customization.getStringArrayResource(R.array.extensions_document)));
        extensionsFilterList.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_presentation),
                2131232648, customization.getStringArrayResource(R.array.extensions_presentation)));
        extensionsFilterList.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_spreadsheet),
                2131232638, customization.getStringArrayResource(R.array.extensions_spreadsheet)));
        extensionsFilterList.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_media),
                2131232641, customization.getStringArrayResource(R.array.extensions_media)));
        extensionsFilterList.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_text),
                2131232649, customization.getStringArrayResource(R.array.extensions_text)));
        extensionsFilterList.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_webpage),
                2131232651, customization.getStringArrayResource(R.array.extensions_webpage)));
        extensionsFilterList.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_archive),
                2131232634, customization.getStringArrayResource(R.array.extensions_archive)));
        return extensionsFilterList;
    }

    @Override
    public String getMediaType() {
        // Takes the path of the "file" plugin and resolves it through getExistingPath.
        return getExistingPath(MediaTypePluginManager.getPlugin("file").getCacheDir());
    }

    @Override
    public Vector<String> getSupportedTypes() {
        // "dropbox" is the only supported type, matching the one origin registered in the
        // constructor.
        Vector<String> supportedTypes = new Vector<>();
        supportedTypes.add("dropbox");

        return supportedTypes;
    }

    @Override
    public void initialize(Controller controller) {
        // Base initialization runs before the config is loaded.
        super.initialize(controller);
        getConfig().load();
    }

    @Override
    public List<MetadataQuery.QueryRow> queryRelations(Record item, String relationType, MessageResolver messageResolver) {
        String origin = null;
        // If reading the origin column fails, the exception is swallowed and origin stays null,
        // which leads to the superclass query.
        try {
            origin = item.getStringField(item.getColumnIndex("origin"));
        } catch (Exception e) {}

        // A blank origin, or one without a registered query, falls back to the default relations
        // query.
        if (StringUtil.isNotBlank(origin)) {
            MetadataQuery query = sourcesByOrigin.get(origin);
            if (query != null) {
                return query.queryRelations(item, relationType, messageResolver);
            }
        }
        return super.queryRelations(item, relationType, messageResolver);
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    public MediaQuerySource getItems() {
        return new ModifiedDateOrdering(this, controller);
    }

    @Override
    public ScreenContainer getTemplateData() {
        return new FileFullView();
    }

    @Override
    public Vector<String> getKeys() {
        Vector<String> typeKeys = new Vector<>();
        typeKeys.add("file");
        return typeKeys;
    }

    @Override
    public boolean isLegacyStorage() {
        // Reports legacy storage only on releases before API level 29.
        return Build.VERSION.SDK_INT < 29; // API level 29
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}
