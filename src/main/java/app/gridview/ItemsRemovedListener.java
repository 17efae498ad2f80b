package app.gridview;

/**
 * A screen that reacts when the label it shows has lost all its items.
 */
public interface ItemsRemovedListener {

    void onAllItemsRemovedFromLabel();
}
