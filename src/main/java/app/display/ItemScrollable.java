/*
 * Contract for a view that can scroll to the item with a given id.
 */
package app.display;

public interface ItemScrollable {
    void scrollToItem(long itemId);
}
