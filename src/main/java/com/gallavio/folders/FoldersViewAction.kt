/*
 * Sealed root of these actions, so a `when` over them can be exhaustive without an else branch.
 */
package com.gallavio.folders

sealed class FoldersViewAction
