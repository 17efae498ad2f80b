/*
 * Shares a puzzle challenge as a localized text message. An analytics URL is turned into a dynamic
 * link, and that link is appended to a challenge URL built from the sync URL and the challenge
 * path.
 */
package com.gallavio.puzzle

import app.localization.MessageResolver
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.share.intent.impl.ShareLauncher
import com.gallavio.clientactions.ClientActionType
import com.gallavio.dynamiclinks.AnalyticsUrlProvider
import com.gallavio.dynamiclinks.DynamicLinkGenerator

class PuzzleLinkHelper(
    private val shareLinkWithChooser: ShareLauncher,
    private val localization: MessageResolver,
    private val configuration: Configuration,
    private val dynamicLinkHelper: DynamicLinkGenerator,
    private val analyticsLinkBuilder: AnalyticsUrlProvider
) {
    private fun buildShareMessage(puzzleChallengeUrl: String): String =
        localization.getString("puzzle_challenge_share_message")
            .replace("\${PUZZLE_CHALLENGE_URL}", puzzleChallengeUrl)

    fun shareChallenge(key: String) {
        val analyticsUrl = analyticsLinkBuilder.buildAnalyticsUrl(ExtraValue.DYNAMIC_LINK_SOURCE_PUZZLE)

        // Sharing happens only once this callback runs. When the callback gets an empty link, only
        // the key parameter is added.
        dynamicLinkHelper.generate(analyticsUrl) { link ->
            val url = (configuration.encodedSyncUrl + ClientActionType.PUZZLE_CHALLENGE.path).let { url ->
                when (link.isNotEmpty()) {
                    true -> "$url?key=$key&dl=$link"
                    else -> "$url?key=$key"
                }

            }

            shareLinkWithChooser.shareText(buildShareMessage(url))
        }
    }
}
