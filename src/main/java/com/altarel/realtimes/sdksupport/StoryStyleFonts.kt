package com.altarel.realtimes.sdksupport

import app.resources.FontIds

/**
 * All supported fonts for the story styles
 */

enum class StoryStyleFonts constructor(val fontId: Int) {
    /**
     * Each constant wraps a FontIds value; fontId is fixed per constant.
     */
    MONTSERRAT(FontIds.montserrat),
    MONTSERRAT_ALTERNATES(FontIds.montserrat_alternates),
    SACRAMENTO(FontIds.sacramento),
    VOLLKORN(FontIds.vollkorn),
    BANGERS(FontIds.bangers)
}
