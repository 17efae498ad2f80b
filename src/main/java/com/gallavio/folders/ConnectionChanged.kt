/*
 * FoldersViewAction carrying one isConnected flag, fixed when the instance is built.
 */
package com.gallavio.folders

internal class ConnectionChanged(val isConnected: Boolean) : FoldersViewAction()
