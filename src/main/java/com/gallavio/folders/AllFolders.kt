/*
 * Stateless singleton FoldersViewAction with one shared instance and no fields.
 */
package com.gallavio.folders

object AllFolders : FoldersViewAction()
