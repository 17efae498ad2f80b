/*
 * Names the predict and transfer model files, with a modification value.
 */
package com.altarel.styletransfer.data

internal data class ModelsInfo (
        val modDate: Int,
        val predictPath: String,
        val transferPath: String
)
