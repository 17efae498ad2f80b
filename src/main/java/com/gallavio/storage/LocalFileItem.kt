package com.gallavio.storage

import com.gallavio.client.storage.Record
import com.gallavio.client.storage.Table
import com.gallavio.util.putStringColumn
import app.mediametadata.MediaMetadataUtils
import app.dialog.PlatformLocator
import java.io.File

open class LocalFileItem(
    val file: File
) : LocalItem() {

    private val cachedName: String by lazy {
        file.name
    }
    private val cachedSize: Long by lazy {
        file.length()
    }
    private val cachedLastModified: Long by lazy {
        file.lastModified()
    }
    private val cachedCreationDate: Long by lazy {
        // Goes through getLastModified, so creation and last-modified dates share one cached
        // value.
        getLastModified()
    }
    private val cachedMimeType: String? by lazy {
        val parser = PlatformLocator.getNameParser()
        // A type the platform doesn't know (a snapshot backup's .smsbk) is sent as plain bytes.
        parser.stripExtension(parser.getNameFromUrl(file.name)) ?: "application/octet-stream"
    }
    private val cachedNativeFolderName: String? by lazy {
        // Null when the file has no parent, e.g. a bare relative name; populateTuple then skips
        // native_folder_name.
        file.parentFile?.name
    }
    private val mediaType: String = "file"

    override fun release() {
        // Nothing to release
    }

    override fun createTuple(table: Table): Record? =
        MediaMetadataUtils.findItemByFile(file, table)

    override fun getCreationDate(): Long = cachedCreationDate

    override fun getLastModified(): Long = cachedLastModified

    override fun getMediaType(): String = mediaType

    override fun getMimeType(): String? = cachedMimeType

    override fun getName(): String = cachedName

    override fun getNativeFolderName(): String? = cachedNativeFolderName

    override fun getSize(): Long = cachedSize

    override fun populateExtra(tuple: Record, isNew: Boolean) {
        tuple.putStringColumn("item_path", "file://" + file.path)
    }
}
