/*
 * Opens the text-detection screen for one photo. It reads a photo URI string from a bundle extra,
 * finishes at once if the bundle or the URI is missing, and otherwise sends the layout's
 * NavHostFragment to the text-detection destination with the URI as the "photoUri" argument.
 */
package com.altarel.rtscannersdk.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import app.scanner.LayoutIds
import app.scanner.NavActions
import app.scanner.NavDestinations
import app.scanner.TextDetectionFragmentArgs

class TextDetectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.textDetectionActivity)

        val bundle = intent.getBundleExtra("com.altarel.text.detector.extra")
        val photoUri = bundle?.getString("com.altarel.text.detector.photo.uri")
        if (photoUri == null) {
            finish()
            return
        }
        val host = supportFragmentManager.findFragmentById(NavDestinations.navHostFragment) as NavHostFragment
        val args = TextDetectionFragmentArgs(photoUri)
        val argsBundle = Bundle()
        argsBundle.putString("photoUri", args.photoUri)
        // Only on a fresh start; after recreation the navigation controller restores its own back
        // stack, and navigating again would push a second copy.
        if (savedInstanceState == null) {
            host.navController.navigate(NavActions.toTextDetection, argsBundle)
        }
    }
}
