/*
 * Count and total size of items for one media type.
 */
package com.gallavio.cloudstatus

data class CloudStatusMediaTypeInfo(
    val itemsNumber: Int,
    val itemsSize: Long
)
