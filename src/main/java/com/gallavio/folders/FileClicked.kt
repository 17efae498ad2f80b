/*
 * Action with a file's guid, name and media type, compared by identity.
 */
package com.gallavio.folders

class FileClicked(
    val fileGuid: String,
    val fileName: String,
    val mediaType: String
) : FoldersViewAction()
