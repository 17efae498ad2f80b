/*
 * Intents for ImportViewModel; Import carries the URIs to import.
 */
package importer

import android.net.Uri

sealed class ImportIntent {
    data class Import(val uris: List<Uri>) : ImportIntent()
}
