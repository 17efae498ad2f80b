package com.gallavio.client.ui.view;

import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.storage.Record;
import com.gallavio.label.model.Point;

import app.plugins.SyncSource;

/**
 * A cell of a thumbnail grid or list, as the controllers see it: it shows one item, is marked when
 * selected and reports clicks. Each load carries the ItemToken of the item it was started for, so
 * that a late result is dropped once the view shows another item.
 */
public interface ThumbnailView {

    /** Download state shown on a thumbnail. */
    enum DownloadMarkStatus { NONE, SCHEDULED_FOR_DOWNLOAD, DOWNLOADING }

    /** Click on a thumbnail. */
    interface OnClickListener {
        void onClick();
    }

    /** Long click on a thumbnail. */
    interface OnLongClickListener {
        void onLongClick();
    }

    /**
     * The item a view shows, valid until the view is given another item.
     */
    final class ItemToken {

        private final Long itemId;
        private volatile boolean valid = true;

        public ItemToken(Long itemId) {
            this.itemId = itemId;
        }

        public Long getItemId() {
            return itemId;
        }

        public void invalidate() {
            valid = false;
        }

        public boolean isValid() {
            return valid;
        }

        public boolean isActive() {
            return valid;
        }
    }

    /** The platform view behind this thumbnail. */
    Object getThumbnailView();

    void setThumbnailPath(String path, ItemToken token);

    void bindThumbnail(Record item, SyncSource transfer);

    void attachItemHandle(CollectionItem collectionItem, ItemToken token);

    boolean hasLocalFile(String path);

    /** The token of the given item; the previous one is invalidated when the item changes. */
    ItemToken getItemState(Long itemId);

    @Deprecated
    Long getItemId();

    @Deprecated
    Record getItem();

    void setThumbRange(Point topLeft, Point bottomRight);

    void setMarkStatus(DownloadMarkStatus markStatus);

    void setMarksEnabled(boolean enabled);

    boolean isMarked();

    void setItemSelected(boolean itemSelected);

    int getThumbWidth();

    int getThumbHeight();

    void setOnClickListener(OnClickListener clickListener);

    void setOnLongClickListener(OnLongClickListener longClickListener);
}
