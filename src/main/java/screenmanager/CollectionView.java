package screenmanager;

/**
 * A screen that shows the items of a collection: redrawn when the collection changes, with its
 * empty view shown while the collection has no items.
 */
public interface CollectionView {

    void updateView();

    void updateEmptyView(boolean empty);
}
