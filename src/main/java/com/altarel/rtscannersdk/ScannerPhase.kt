/*
 * Two scanner phases: showing the live preview, or saving.
 */
package com.altarel.rtscannersdk

enum class ScannerPhase { PREVIEWING, SAVING }
