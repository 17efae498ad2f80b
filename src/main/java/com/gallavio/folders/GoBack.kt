/*
 * Public FoldersViewAction singleton with no data, visible outside the module unlike the internal
 * actions.
 */
package com.gallavio.folders

object GoBack : FoldersViewAction()
