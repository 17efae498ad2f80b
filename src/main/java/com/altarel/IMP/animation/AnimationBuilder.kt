/*
 * Builds a looping frame animation from a list of image URIs, decoding each one with the given
 * ThumbnailLoader on a background dispatcher and adding it as a frame in list order. The work runs
 * in the fragment's lifecycleScope, so it stops with the fragment, and the finished drawable is
 * handed to completion on the main thread.
 */
package com.altarel.IMP.animation

import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.media4.ThumbnailLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AnimationBuilder {
    companion object {
        @JvmStatic
        fun buildAnimation(imageUrisForAnimation: List<Uri>, targetFps: Int, provider: ThumbnailLoader,
                           fragment: Fragment, completion: (animationDrawable: AnimationDrawable) -> Unit) {
            imageUrisForAnimation.map { }
            val animation = AnimationDrawable()
            animation.isOneShot = false
            // Integer milliseconds per frame: 24 fps gives 1000 / 24 = 41 ms. A targetFps of 0
            // throws ArithmeticException here, before anything is launched.
            val delay = (1000 / targetFps)
            // Frames are decoded off the main thread; the completion runs on the main thread
            fragment.lifecycleScope.launch(Dispatchers.Default) {
                for (uri in imageUrisForAnimation) {
                    val bmp: Bitmap = provider.decode(uri)
                    val bitmapDrawable =
                            BitmapDrawable(fragment.resources, bmp)
                    animation.addFrame(bitmapDrawable, delay)
                }
                // An empty URI list still reaches this point, so completion can receive an
                // animation with no frames.
                withContext(Dispatchers.Main) {
                    completion(animation)
                }
            }
        }
    }


}
