/*
 * Open base class that holds the layout each signup view holder wraps.
 */
package com.gallavio.android.activities.signup

import android.view.ViewGroup

internal open class LayoutViewHolder(private val layout: ViewGroup)
