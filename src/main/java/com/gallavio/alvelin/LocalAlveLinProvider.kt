/*
 * Turns the local content source's image into an entry with a renamed file, the local id as
 * provider, a fixed filter and the current time as creation date. Any error from the source or
 * from mapping ends the stream empty instead of failing it.
 */
package com.gallavio.alvelin

import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtil
import io.reactivex.rxjava3.core.Maybe

class LocalAlveLinProvider constructor(
    private val localContentGenerator: LocalContentSource
) {

    fun getPicOfTheDays(): Maybe<AlveLin> {
        return localContentGenerator.getLocalContent()
            .map {
                val name = StringUtil.stripLastExtension(it.name)
                val extension = StringUtil.getFileExtension(it.name)
                AlveLin(
                    fileName = StringBuilder(name).apply {
                        append("_1")
                        if (extension?.isNotEmpty() == true) {
                            append('.')
                            append(extension)
                        }
                    }.toString(),
                    provider = Provider.Local(it.id).toMergedProvider(),
                    filterName = POTDEffect.THE_ONLY_FILTER_WE_LIKE.name,
                    creationDate = System.currentTimeMillis(),
                    dateTaken = it.dateTaken)
            }
            .doOnSuccess {
                AppLogger.debugWith("AlveLinGenerators") { "Local POTD generated" }
            }
            .onErrorComplete()
    }
}
