/*
 * View action that carries a single folder name.
 */
package com.gallavio.folders

class NamedFolder(val folderName: String) : FoldersViewAction()
