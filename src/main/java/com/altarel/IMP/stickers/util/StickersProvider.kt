/*
 * Exposes a static provider hook for sticker styles that never holds a provider. Setting a
 * provider does nothing, getProvider always returns null, and refreshStickers never invokes its
 * callback.
 */
package com.altarel.IMP.stickers.util

import androidx.lifecycle.LifecycleOwner
import com.altarel.IMP.stickers.CloudStickersManager
import com.altarel.realtimes.StickerGroup
import com.altarel.realtimes.sdksupport.StoryStyleCallback

class StickersProvider {
    companion object {

        @Suppress("unused")
        @JvmStatic
        fun setProvider(provider: StoryStyleCallback?) {
            initProvider(provider)
        }

        // The provider is not retained, so none is ever available
        @JvmStatic
        fun initProvider(provider: StoryStyleCallback?) {
        }

        @JvmStatic
        fun getProvider(): StoryStyleCallback? = null

        /**
         * Always false, since getProvider returns null.
         */
        @JvmStatic
        fun isAvailable() = getProvider() != null

        /**
         * The callback is never called, so callers waiting on it get no result.
         */
        @Suppress("unused")
        @JvmStatic
        fun refreshStickers(owner: LifecycleOwner, callback: (List<StickerGroup>, CloudStickersManager.State) -> Unit) {
            // Without a provider there is nothing to refresh
            getProvider()
        }
    }
}
