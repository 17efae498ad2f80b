package com.gallavio.android.activities

import com.gallavio.client.controller.Controller
import com.gallavio.search.MusicSearchHintsRepository

/**
 * The music source (plugin 512) on its own screen: its tabs in the source pager, searched with the
 * music hints.
 */
class MusicScreen : SourcePagerScreen() {

    override fun getPluginId(): Int {
        return 512
    }

    override fun getSearchHintsRepository() = MusicSearchHintsRepository()

    override fun getScreenId(): Controller.ScreenID {
        return Controller.ScreenID.MUSIC_SCREEN
    }
}
