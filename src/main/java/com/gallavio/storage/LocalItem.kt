package com.gallavio.storage

import com.gallavio.client.storage.Record
import com.gallavio.client.storage.Table
import com.gallavio.util.getLongColumn
import com.gallavio.util.putLongColumn
import com.gallavio.util.putStringColumn
import java.util.TimeZone

/**
 * Base for items found on the device. populateTuple copies their values into a database record.
 */
abstract class LocalItem {

    /**
     * Release any resource. The method is called after the local item has been completely
     * handled (its tuple has been populated).
     */
    abstract fun release()
    /**
     * Create the Record corresponding to the local item.
     *
     * @param table the table the new record belongs to. Used to instantiate the
     * record.
     * @return the new record or null if no record can be created.
     */
    abstract fun createTuple(table: Table): Record?
    /**
     * @return the local item creation date (in milliseconds since the epoch).
     */
    abstract fun getCreationDate(): Long
    /**
     * @return the local item last modified date (in milliseconds since the
     * epoch).
     */
    abstract fun getLastModified(): Long
    /**
     * @return the mediaType of the local item.
     */
    abstract fun getMediaType(): String
    /**
     * @return the mime type of the local item.
     */
    abstract fun getMimeType(): String?
    /**
     * @return the display name of the local item.
     */
    abstract fun getName(): String
    /**
     * Gets the folder name from which this item was taken.
     * @return the folder name from which this item was taken
     */
    abstract fun getNativeFolderName(): String?
    /**
     * @return the size of the local item in bytes.
     */
    abstract fun getSize(): Long
    /**
     * Add local item specific column values.
     * @param tuple the tuple to which the values are added.
     * @param isNew whether the tuple is a new one (i.e. an item not yet in the
     * database) or an already existing tuple.
     */
    abstract fun populateExtra(tuple: Record, isNew: Boolean)

    /**
     * @return true if the size of the local item differs from the one stored
     * in the tuple, or if the tuple has no size (false otherwise)
     */
    open fun hasChanged(tuple: Record): Boolean {
        // Only the size is compared, so a change that keeps the same size is not detected. A tuple
        // with no size always counts as changed.
        val size = getSize()
        val oldSize = tuple.getLongColumn("size")
        return oldSize == null || size != oldSize
    }

    /**
     * Populate the given tuple from the given local item.
     * @param tuple the tuple to be filled with the item data.
     * @param isNew whether the local item is new (i.e. it has never been
     * inserted in the database) or it an already existing one.
     */
    fun populateTuple(tuple: Record, isNew: Boolean) {
        // release() runs in finally, so resources are freed even when a column write throws. The
        // item should not be used after populating.
        try {
            // These defaults are written only for a record not yet stored, so existing values are
            // not overwritten.
            if (isNew) {
                tuple.putStringColumn("media_type", getMediaType())
                tuple.putStringColumn("thumbnail_path", "")
                tuple.putStringColumn("preview_path", "")
                tuple.putStringColumn("item_remote_url", "")
                tuple.putStringColumn("item_path", "")
                // Stored in local time: in a zone at UTC+2 the offset of 7,200,000 ms is added to
                // the UTC value.
                tuple.putLongColumn("creation_date",
                    getCreationDate() + TimeZone.getDefault().getOffset(getCreationDate())
                )
                tuple.putLongColumn("uploaded",
                    System.currentTimeMillis()
                )
                tuple.putLongColumn("upload_content_status",
                    0L
                )
                tuple.putLongColumn("synchronized", 0L)
                tuple.putLongColumn("deleted", 0L)
                tuple.putLongColumn("parent_folder_id", -1L)
                getMimeType()?.let { mimeType ->
                    tuple.putStringColumn("mime", mimeType)
                }
            }
            // The folder name is written only when known. Otherwise any stored value is kept.
            getNativeFolderName()?.let { nativeFolderName ->
                tuple.putStringColumn("native_folder_name", nativeFolderName
                )
            }
            tuple.putStringColumn("name", getName())
            tuple.putLongColumn("size", getSize())
            //
            // The local time zone offset is added to the last modified date.
            //
            tuple.putLongColumn("last_modified",
                getLastModified() + TimeZone.getDefault().getOffset(getLastModified())
            )
            tuple.putLongColumn("modification_date",
                getLastModified() + TimeZone.getDefault().getOffset(getLastModified())
            )
            // Every populate marks the record dirty, whether it is new or not.
            tuple.putLongColumn("dirty_content", 1L)
            tuple.putLongColumn("dirty", 1L)
            tuple.putLongColumn("item_remote_dirty", 0L)
            // Called last so subclasses can overwrite the defaults above, such as the empty
            // item_path.
            populateExtra(tuple, isNew)
        } finally {
            release()
        }
    }
}
