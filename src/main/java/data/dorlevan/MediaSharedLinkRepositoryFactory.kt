/*
 * Builds the media link repository from an authenticated service creator and returns only the
 * interface.
 */
package data.dorlevan

import app.http.ServiceCreator

fun createRepository(
    authenticatedRestProvider: ServiceCreator
): MediaSharedLinkRepository {
    return MediaSharedLinkRepositoryImpl(
        authenticatedRestProvider = authenticatedRestProvider,
    )
}
