/*
 * Stateless FoldersViewAction object, so every use is the same instance.
 */
package com.gallavio.folders

object EnterSearch : FoldersViewAction()
