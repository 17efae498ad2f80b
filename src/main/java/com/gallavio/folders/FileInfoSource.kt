/*
 * Looks up ItemInfo for one file guid as a Maybe, which may complete empty.
 */
package com.gallavio.folders

import com.gallavio.client.controller.ItemInfo
import io.reactivex.rxjava3.core.Maybe

interface FileInfoSource {

    fun getFileInfo(fileGuid: String): Maybe<ItemInfo>
}
