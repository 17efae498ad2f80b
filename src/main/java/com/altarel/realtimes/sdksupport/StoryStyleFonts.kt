package com.altarel.realtimes.sdksupport

import app.resources.FontIds

/**
 * All supported fonts for the story styles
 */

enum class StoryStyleFonts constructor(val fontId: Int) {
    /**
     * Each constant wraps a FontIds value; fontId is fixed per constant.
     */
    MONTSERRAT(FontIds.MONTSERRAT),
    MONTSERRAT_ALTERNATES(FontIds.MONTSERRAT_ALTERNATES),
    SACRAMENTO(FontIds.SACRAMENTO),
    VOLLKORN(FontIds.VOLLKORN),
    BANGERS(FontIds.BANGERS)
}
