/*
 * Shows the root warning; isEnabled decides whether RootDetectionController runs detection at all.
 */
package com.gallavio.client.controller

interface RootDetectionDialog {
    fun show()
    fun isEnabled(): Boolean
}
