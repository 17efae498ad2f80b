/*
 * FoldersViewAction carrying one folderName string, fixed when the instance is built.
 */
package com.gallavio.folders

internal class CreateFolder(val folderName: String) : FoldersViewAction()
