/*
 * Shares puzzle challenges and resolves them back. share builds a path from the configured sync
 * URL and a key, turns it into a short link, and sends a localized message containing that link
 * through the chooser. getPuzzleChallengeLink takes the link produced for a guid and passes it
 * through u, handing each result to startRequest. getFirstItemSharedViaLink loads the items shared
 * under a key and keeps only the first.
 */
package com.gallavio.puzzle

import android.net.Uri
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.share.intent.impl.ShareLinkWithChooser
import com.gallavio.dynamiclinks.DynamicLinkHelper
import com.gallavio.media.model.Item
import io.reactivex.b0_2
import io.reactivex.l_2
import io.reactivex.p_2
import j9.LinkResult
import k7.ShareLink
import r9.DorleVanRepository
import y6.ControllerState

class PuzzleChallengeHelper(
        private val shareLinkWithChooser: ShareLinkWithChooser,
        private val localization: ControllerState,
        private val linkProvider: (itemGuid: String) -> ShareLink,
        private val dorleVanRepository: DorleVanRepository,
        private val configuration: Configuration,
        private val dynamicLinkHelper: DynamicLinkHelper
) {
    fun getFirstItemSharedViaLink(key: String): b0_2<Item> {
        return dorleVanRepository
                .getItemsSharedViaLink(key)
                .map { it.first() }
    }

    fun getPuzzleChallengeLink(guid: String): l_2<String> {
        return linkProvider(guid)
                .link
                .u {
                    startRequest(it)
                }
    }

    private fun buildShareMessage(puzzleChallengeUrl: String): String {
        return localization.getLanguage("puzzle_challenge_share_message")
                .replace("\${PUZZLE_CHALLENGE_URL}", puzzleChallengeUrl)
                .replace("\${APP_NAME}", localization.getLanguage("app_name"))
    }

    fun share(key: String) {
        val simulatedPath = "${configuration.syncUrl}/client-action/puzzle?key=$key"
        // The callback receives the short link and builds the share message from it.
        dynamicLinkHelper.createShortLink(simulatedPath) {
            shareLinkWithChooser.shareText(
                    buildShareMessage(puzzleChallengeUrl = it)
            )
        }
    }

    companion object {
        // Emits the path segments of the resolved link, or nothing when there is no link
        private fun startRequest(it: LinkResult): p_2<String> {
            return if (it.hasValue()) {
                val uri = Uri.parse(it.value() as String)
                l_2.y(uri.pathSegments.toList())
            } else {
                l_2.p()
            }
        }
    }

}
