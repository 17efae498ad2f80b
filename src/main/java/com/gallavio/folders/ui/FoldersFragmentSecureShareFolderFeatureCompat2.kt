/*
 * A supplier that returns whatever ServiceProvider.createCouponRepository builds, typed as
 * SecureShareFolderFeatureCompat.
 */
package com.gallavio.folders.ui

import app.factory.ServiceProvider
import secureshare.SecureShareFolderFeatureCompat

internal object FoldersFragmentSecureShareFolderFeatureCompat2 : () -> SecureShareFolderFeatureCompat {
    override fun invoke(): SecureShareFolderFeatureCompat = ServiceProvider.createCouponRepository()
}
