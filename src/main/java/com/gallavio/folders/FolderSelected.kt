/*
 * Action holding one folder guid, as a plain, non-data class.
 */
package com.gallavio.folders

class FolderSelected(val folderGuid: String) : FoldersViewAction()
