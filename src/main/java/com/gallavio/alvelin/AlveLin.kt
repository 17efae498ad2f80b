package com.gallavio.alvelin

import java.io.Serializable
import java.util.concurrent.TimeUnit

/**
 * A picture of the day, either local to the device or remote.
 */
data class AlveLin(
    val fileName: String?,
    val provider: MergedProvider,
    val filterName: String?,
    val creationDate: Long,
    val dateTaken: Long,
    val displayed: Boolean = false,
    val discarded: Boolean = false,
    val origin: String? = null
) : Serializable {

    /**
     * One day in milliseconds, which is 86,400,000.
     */
    val LOCAL_POTD_DURATION = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS)

    /**
     * A null id or filterName hashes to 0. With guid 7 and the rest null, the result is "7_0_0".
     */
    fun computeImageUniqueHash(): String {
        val guid = provider.guid?.hashCode() ?: 0
        val id = provider.id.hashCode()
        return "${guid}_$id" +
            "_${filterName.hashCode()}"
    }

    /**
     * Whether a POTD is local, which means that it has a local id on the device,
     * or remote.
     */
    fun isLocal() = provider.id != null

    fun isNew() = !displayed

    /**
     * A remote POTD is always stale. A local one becomes stale more than one day after
     * creationDate.
     */
    fun isStale(): Boolean = !isLocal() ||
            System.currentTimeMillis() > this.creationDate + LOCAL_POTD_DURATION
}
