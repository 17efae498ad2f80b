/*
 * Action that carries only the guid of a folder.
 */
package com.gallavio.folders

class FolderMenuOpened(val folderGuid: String) : FoldersViewAction()
