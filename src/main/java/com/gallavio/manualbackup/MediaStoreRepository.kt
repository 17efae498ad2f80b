/*
 * Read access to the device media store, grouped into buckets, with permission and emptiness
 * checks.
 */
package com.gallavio.manualbackup

interface MediaStoreRepository {
    fun isPermissionGranted(): Boolean
    fun getBuckets(): List<MediaStoreBucket>
    fun getItemsInBucket(bucket: MediaStoreBucket): List<MediaStoreItem>
    fun getAllItems(): List<MediaStoreItem>
    fun isEmpty(): Boolean
}
