/*
 * Pairs a loader kind with string arguments in a Serializable value; the only kind is link
 * loading.
 */
package com.gallavio.media.loader

import java.io.Serializable
import java.util.HashMap

data class ItemsLoaderInfo(
    val loaderType: LoaderType,
    val arguments: HashMap<String, String>
) : Serializable {
    
    enum class LoaderType {
        LoadItemsFromLink,
    }
}
