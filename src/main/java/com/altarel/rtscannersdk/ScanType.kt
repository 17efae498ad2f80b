/*
 * Scan modes that can be requested; ScanOptions defaults to DOCUMENT.
 */
package com.altarel.rtscannersdk

enum class ScanType {
    PHOTO,
    DOCUMENT
}
