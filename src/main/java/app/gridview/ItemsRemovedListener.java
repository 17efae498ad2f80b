package app.gridview;

/**
 * A screen that reacts when the label or artist it shows has lost all its items.
 */
public interface ItemsRemovedListener {

    void onAllItemsRemovedFromLabel();

    void onAllItemsRemovedFromArtist();
}
