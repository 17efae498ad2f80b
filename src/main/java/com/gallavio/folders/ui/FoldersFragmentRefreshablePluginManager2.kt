/*
 * A supplier that returns the local database from ServiceProvider as a nullable SourceManager.
 */
package com.gallavio.folders.ui

import app.factory.ServiceProvider
import app.plugins.SourceManager

internal object FoldersFragmentRefreshablePluginManager2 : () -> SourceManager? {
    override fun invoke(): SourceManager? = ServiceProvider.getLocalDatabase()
}
