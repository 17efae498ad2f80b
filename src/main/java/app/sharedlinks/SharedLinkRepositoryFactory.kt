/*
 * Builds a SharedLinkRepository from a link client and a media client, backed by
 * SharedLinkRepositoryImpl.
 */
package app.sharedlinks

import app.media.MediaApi
import data.dorlevan.MediaSharedLinkRepository

fun create(dorleVanClient: MediaSharedLinkRepository, mediaClient: MediaApi): SharedLinkRepository =
        SharedLinkRepositoryImpl(dorleVanClient, mediaClient)
