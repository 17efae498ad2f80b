/*
 * Hosts the scanner screen; all of its content comes from LayoutIds.scannerActivity.
 */
package com.altarel.rtscannersdk.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.scanner.LayoutIds

class ScannerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.scannerActivity)
    }
}
