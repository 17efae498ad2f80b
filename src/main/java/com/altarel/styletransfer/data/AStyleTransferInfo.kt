/*
 * Groups a version number with model file paths and the list of styles.
 */
package com.altarel.styletransfer.data

internal data class AStyleTransferInfo (
        val version: Int,
        val modelsInfo: ModelsInfo,
        val stylesInfo: List<StyleInfo>
)
