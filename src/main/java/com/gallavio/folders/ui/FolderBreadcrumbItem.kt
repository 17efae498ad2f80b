package com.gallavio.folders.ui

import com.gallavio.folders.FolderPath
import moe.feng.common.view.breadcrumbs.model.BreadcrumbItem

/**
 * The presentation model of the breadcrumb item.
 */
internal class FolderBreadcrumbItem(private val name: String, val path: FolderPath) :
    BreadcrumbItem(listOf(name))
