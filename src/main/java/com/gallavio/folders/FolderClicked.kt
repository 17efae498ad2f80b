/*
 * Action that carries a folder's guid and its display name.
 */
package com.gallavio.folders

class FolderClicked(val folderGuid: String, val folderName: String) : FoldersViewAction()
