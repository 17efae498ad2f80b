/*
 * FoldersViewAction pairing a Set of distinct file guids with a target FolderPath.
 */
package com.gallavio.folders

internal class MoveFiles(
        val fileGuids: Set<String>,
        val toFolderPath: FolderPath
) : FoldersViewAction()
