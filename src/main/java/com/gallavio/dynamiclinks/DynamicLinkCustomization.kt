/*
 * Supplies the link prefix and iOS identifiers needed to build a dynamic link.
 */
package com.gallavio.dynamiclinks

interface DynamicLinkCustomization {
    val urlPrefix: String
    val iosBundleId: String
    val iosAppStoreId: String
}
