/*
 * Saves the picture behind the current puzzle source to the device. The record from the source's
 * getTuple() is turned into a one-entry ItemCollection by the toBitmap extension. That collection
 * is handed to SaveToDeviceController together with position 0. If the source has no tuple, or the
 * record lacks any of the four required columns, the returned Completable finishes without saving.
 * The nested classes adapt plain strings to the collection interfaces, and every field they do not
 * read from the record is a fixed value.
 */
package com.gallavio.puzzle

import com.gallavio.client.collection.ItemCollection
import com.gallavio.client.collection.ItemInfo
import com.gallavio.client.collection.LoadCollectionResult
import com.gallavio.client.collection.SaveToDeviceController
import com.gallavio.client.collection.CollectionItem
import com.gallavio.client.collection.ViewTypes
import com.gallavio.client.storage.Record
import io.reactivex.rxjava3.core.Completable

class PuzzleBitmapInserter(private val bitmapSource: PuzzleSource) {

    /**
     * The entry is built when this method is called, not on subscription, so a later change of
     * source is not seen. Each subscription saves the same entry again, on the subscribing thread,
     * because no scheduler is set. listOf(0) picks the only position of the one-entry collection.
     */
    fun insertCurrent(): Completable {
        val bitmap = bitmapSource.getTuple()?.toBitmap()

        return if (bitmap != null) {
            Completable.fromCallable {
                SaveToDeviceController().saveToDevice(listOf(0), bitmap)
            }
        } else {
            Completable.complete()
        }
    }

    /**
     * Reads the name, guid, media type and remote URL columns as strings. It returns null as soon
     * as any one of them is null, so no partially filled entry is produced.
     */
    fun Record.toBitmap(): CollectionEntry? {
        val name = getStringField(getColumnIndex("name"))
        val gUid = getStringField(getColumnIndex("guid"))
        val subType = getStringField(getColumnIndex("media_type"))
        val rUrl = getStringField(getColumnIndex("item_remote_url"))

        return if (rUrl != null &&
            gUid != null &&
            subType != null &&
            name != null
        ) {
            CollectionEntry(
                ItemMetadata(name, rUrl, subType),
                GuidMetadataId(gUid)
            )
        } else {
            null
        }
    }

    /**
     * A collection that always holds one element: getItem and getItemData ignore the position and
     * return the same item and info. getItemsCount reports 1, so only position 0 is meant to be
     * used.
     */
    class CollectionEntry(
        private val metadataItem: CollectionItem,
        private val metadataId: ItemInfo
    ) : ItemCollection {
        override fun load(): LoadCollectionResult {
            return LoadCollectionResult()
        }

        override fun getItem(position: Int): CollectionItem {
            return metadataItem
        }

        override fun getItemKey(position: Int): String {
            return ""
        }

        override fun getItemData(position: Int): ItemInfo {
            return metadataId
        }

        override fun getItemViewType(position: Int): ViewTypes.ViewType = ViewTypes.ViewType.PICTURE

        override fun getItemsCount(): Int {
            return 1
        }

        override fun getItemGuid(position: Int): String {
            return ""
        }

        override fun getItemTag(position: Int): String {
            return ""
        }

        override fun getItemScore(position: Int): Double {
            return 1.0
        }
    }

    /**
     * Both the start and the end time come from parsing the guid as a decimal Long. For a guid
     * such as "1700" both return 1700, and String.toLong throws NumberFormatException when the
     * guid is not numeric.
     */
    class GuidMetadataId(private val guid: String) : ItemInfo {
        override fun getStartTime(): Long {
            return guid.toLong()
        }

        override fun getEndTime(): Long {
            return guid.toLong()
        }

        override fun getLabel(): String {
            return guid
        }
    }

    /**
     * Carries only the name, remote URL and media type. The creation date, modification date and
     * size are always 0.
     */
    class ItemMetadata(
        private val itemName: String,
        private val url: String,
        private val mediaType: String
    ) : CollectionItem {
        override fun getUrl(): String = url

        override fun getMediaType(): String = mediaType

        override fun getName(): String {
            return itemName
        }

        override fun getCreationDate(): Long {
            return 0
        }

        override fun getModificationDate(): Long {
            return 0
        }

        override fun getSize(): Long {
            return 0
        }

        override fun getUserId(): String {
            return ""
        }
    }
}
