package com.gallavio.compose.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The app's Material theme for Compose screens (the app ships no font in res/font, so the theme's own). */
@Composable
fun MdcThemeWithCustomFont(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
