/*
 * Builds a fixed four-filter image chain: a convolution, a vignette, a ChangeItem and a channel
 * mix that uses the weights below.
 */
package com.gallavio.alvelin

import colorfilter.ChangeItem
import colorfilter.ChannelMixFilter
import filterchain.ImageFilterChain
import imagefilter.ConvolutionFilter
import imagefilter.VignetteFilter

class ImageFilterFactory {

    fun createFilterChain(): ImageFilterChain {
        val chain = ImageFilterChain()
        chain.add(ConvolutionFilter(buildSaturationMatrix(1f)))
        chain.add(VignetteFilter(0.75))
        chain.add(ChangeItem(0f))
        chain.add(ChannelMixFilter(255, channelWeights[0], channelWeights[1], channelWeights[2]))
        return chain
    }

    /**
     * Nine values with only the middle three nonzero; with s = 1 they read -1, 1, 1.
     */
    private fun buildSaturationMatrix(s: Float): FloatArray {
        return floatArrayOf(
                .0f, .0f, .0f,
                -s, 1f, s,
                .0f, .0f, .0f)
    }

    companion object {
        private val channelWeights = arrayOf(.438f, .258f, .078f)
    }
}
