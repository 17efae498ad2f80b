/*
 * Action that pairs a file guid and media type with its new selected flag.
 */
package com.gallavio.folders

class FileSelectionChanged(
    val fileGuid: String,
    val mediaType: String,
    val selected: Boolean
) : FoldersViewAction()
