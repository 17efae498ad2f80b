/*
 * Builds the action items offered for choosing a type within a source: a favorites entry, a video
 * entry for one particular source id, and one entry per extensions filter of the source. Each item
 * carries an action that replaces the current screen with the filtered source view. That action
 * passes the source id plus one extra describing the filter. Subclasses supply only the icon id
 * for each built-in type.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.BaseSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public abstract class TypeSelectionViewController {

    public List<ActionItem> buildItems(BaseSource source) {
        List result = new ArrayList<>();

        // A null source yields an empty list; otherwise favorites always comes first, followed by
        // video when present and then the extension entries in the filters' iteration order.
        if (source == null) {
            return result;
        }

        result.add(favoriteItem(source));

        // Only the source whose id is 2048 gets the video entry.
        if (source.getId() == 2048) {
            result.add(videoItem(source));
        }

        result.addAll(extensionItems(source));

        return result;
    }

    private ActionItem favoriteItem(BaseSource baseSource) {
        // The label is looked up from localized strings by combining the shared prefix with the
        // type's suffix, here "favorite".
        String name = Controller
                .getInstance()
                .getStorage()
                .getStringForSuffix(
                        "search_suggestion_type",
                        Type.FAVORITE.string
                );

        ActionItem favoriteItem = new ActionItem(name, getTypeId(Type.FAVORITE));
        favoriteItem.setAction(() -> openFavorites(baseSource));

        return favoriteItem;
    }

    private ActionItem videoItem(BaseSource baseSource) {
        String name = Controller
                .getInstance()
                .getStorage()
                .getStringForSuffix(
                        "search_suggestion_type",
                        Type.VIDEO.string
                );

        ActionItem videoItem = new ActionItem(name, getTypeId(Type.VIDEO));
        videoItem.setAction(() -> openVideos(baseSource));

        return videoItem;
    }

    private Collection<ActionItem> extensionItems(BaseSource baseSource) {
        Collection<ActionItem> extensionItems = new ArrayList<>();

        Collection<ExtensionsFilter> filters = baseSource
                .getExtensionsFilters();

        // Each filter gives its own visible name and icon, and the lambda captures that filter so
        // the item opens that exact filter.
        for (ExtensionsFilter extensionsFilter : filters) {
            ActionItem extensionAction = new ActionItem(
                    extensionsFilter.getVisibleName(),
                    extensionsFilter.getIconId()
            );
            extensionAction.setAction(
                    () -> openExtension(baseSource, extensionsFilter)
            );

            extensionItems.add(extensionAction);
        }

        return extensionItems;
    }

    protected abstract int getTypeId(Type type);

    /**
     * All three open methods send the same screen id and differ only in the extra key: _favorite,
     * _extensions or _mediaType.
     */
    private static void openFavorites(BaseSource source) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("_sourceId", source.getId());
        extras.put("_favorite", true);

        Controller.getInstance().getConnectionProvider()
                .replaceScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, extras);
    }

    private static void openExtension(BaseSource source, ExtensionsFilter filter) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("_sourceId", source.getId());
        extras.put("_extensions", filter);

        Controller.getInstance().getConnectionProvider()
                .replaceScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, extras);
    }

    private static void openVideos(BaseSource source) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("_sourceId", source.getId());
        extras.put("_mediaType", "video");

        Controller.getInstance().getConnectionProvider()
                .replaceScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, extras);
    }

    public enum Type {
        VIDEO("video"), FAVORITE("favorite");

        final String string;

        Type(String string) {
            this.string = string;
        }
    }

}
