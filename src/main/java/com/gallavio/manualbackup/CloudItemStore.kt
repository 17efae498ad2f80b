/*
 * Supplier of a HashSet of cloud items, built on BundleSupplier.
 */
package com.gallavio.manualbackup

import functional.BundleSupplier
import java.util.HashSet

interface CloudItemStore : BundleSupplier<HashSet<CloudItem>>
