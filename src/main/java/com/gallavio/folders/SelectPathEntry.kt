/*
 * FoldersViewAction carrying one FolderPathEntry, fixed when the instance is built.
 */
package com.gallavio.folders

internal class SelectPathEntry(val folder: FolderPathEntry) : FoldersViewAction()
