package app.media4

import com.altarel.realtimes.sdksupport.StoryStyleHolder

/** Stub that reports no session and a disabled state. */
object SdkBridge {
    fun getSession(): StoryStyleHolder? = null

    /**
     * Discards the payload; getSession still returns null afterwards.
     */
    fun setSession(payload: StoryStyleHolder?) {
    }

    fun isEnabled(): Boolean = false
}
