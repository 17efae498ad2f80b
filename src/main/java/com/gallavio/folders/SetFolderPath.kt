/*
 * FoldersViewAction carrying one FolderPath, fixed when the instance is built.
 */
package com.gallavio.folders

internal class SetFolderPath(val folderPath: FolderPath) : FoldersViewAction()
