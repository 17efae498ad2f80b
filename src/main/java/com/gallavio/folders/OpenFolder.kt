/*
 * FoldersViewAction carrying one folderGuid string, fixed when the instance is built.
 */
package com.gallavio.folders

internal class OpenFolder(val folderGuid: String) : FoldersViewAction()
