/*
 * Action holding a single folder guid, compared by reference.
 */
package com.gallavio.folders

class FolderOpenRequested(val folderGuid: String) : FoldersViewAction()
