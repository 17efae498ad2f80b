package ly.img.android.pesdk.ui.panels.item;

import java.util.Set;

/**
 * Stand-in for the AssetItem of the IMG.LY PhotoEditor SDK, which is not served: a list item that stands for
 * several assets (e.g. a toggle between crop aspects) and shows the one whose id was selected.
 */
public interface AssetItem<T> {
    /** The ids of all assets the item stands for. */
    Set<String> getIds();

    /** Shows the asset with this id; an id the item does not hold leaves it as it is. */
    void selectId(String id);

    default void setCurrentAssetId(String id) {
        selectId(id);
    }
}
