/*
 * Lays out one padded column of texts and buttons whose labels are all looked up by key in the
 * given resolver. The screen keeps no state of its own: each click is handed back through a
 * callback, and the consent checkbox reads and writes the caller's MutableState. The caller
 * therefore reads the consent from that same state when the share callback fires.
 */
package com.gallavio.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.localization.MessageResolver

/**
 * The share-app screen: a back button, the invitation texts, the tracking consent checkbox (shown
 * only when tracking is enabled) with the terms link, and the share button.
 */
@Composable
fun ShareAppScreenCompose(
    isTrackingEnabled: Boolean,
    isCheckboxCheckedState: MutableState<Boolean>,
    termsAndConditionsUrl: String,
    onUrlClick: (String) -> Unit,
    onBackClick: () -> Unit,
    onShareClick: () -> Unit,
    localization: MessageResolver
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        TextButton(onClick = onBackClick) { Text(localization.getString("share_app_screen_back")) }
        Text(localization.getString("share_app_screen_title"))
        Text(localization.getString("share_app_screen_description"))
        // When tracking is disabled the row is not composed at all, so the state keeps whatever
        // value the caller gave it.
        if (isTrackingEnabled) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Writing the new value into the shared state triggers recomposition, which
                // redraws the box with that value; without the write a tap would not change the
                // box.
                Checkbox(checked = isCheckboxCheckedState.value, onCheckedChange = { isCheckboxCheckedState.value = it })
                Text(localization.getString("share_app_screen_checkbox"))
            }
        }
        // The terms button is shown whether or not tracking is enabled, and it passes the URL to
        // the caller instead of opening it here.
        TextButton(onClick = { onUrlClick(termsAndConditionsUrl) }) {
            Text(localization.getString("share_app_screen_terms"))
        }
        Button(onClick = onShareClick) { Text(localization.getString("share_app_screen_share")) }
    }
}
