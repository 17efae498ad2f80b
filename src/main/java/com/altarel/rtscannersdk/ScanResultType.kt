/*
 * Output kinds of a scan; ScanResult requires NONE whenever there are no URIs.
 */
package com.altarel.rtscannersdk

enum class ScanResultType {
    NONE,
    JPG,
    PDF
}
